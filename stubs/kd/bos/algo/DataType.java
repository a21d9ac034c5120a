// Stand-in for the host platform's DataType: value types and conversion between them.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public class DataType {
    public static final DataType StringType = new DataType(String.class);
    public static final DataType IntegerType = new DataType(Integer.class);
    public static final DataType LongType = new DataType(Long.class);
    public static final DataType BooleanType = new DataType(Boolean.class);
    public static final DataType BigDecimalType = new DataType(BigDecimal.class);
    public static final DataType DoubleType = new DataType(Double.class);
    public static final DataType DateType = new DataType(Date.class);
    public static final DataType TimestampType = new DataType(Timestamp.class);

    private final Class<?> javaType;

    private DataType(Class<?> javaType) {
        this.javaType = javaType;
    }

    public static Object convertValue(DataType type, Object v) {
        if (v == null || type.javaType.isInstance(v)) {
            return v;
        }
        String s = v instanceof Date ? String.valueOf(((Date) v).getTime()) : v.toString().trim();
        Class<?> t = type.javaType;
        if (t == String.class) return v.toString();
        if (t == Boolean.class) return v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(s) || Boolean.parseBoolean(s);
        if (t == Date.class || t == Timestamp.class) {
            long ms = v instanceof Number ? ((Number) v).longValue() : new BigDecimal(s).longValue();
            return t == Date.class ? new Date(ms) : new Timestamp(ms);
        }
        if (s.isEmpty()) return null;
        BigDecimal d = v instanceof Boolean ? ((Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO) : new BigDecimal(s);
        if (t == Integer.class) return d.intValue();
        if (t == Long.class) return d.longValue();
        if (t == Double.class) return d.doubleValue();
        return d;
    }
}
