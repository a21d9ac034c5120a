// Stand-in for the host platform's ObjectConverter: converts a value to a Java type.
package kd.bos.xdb.merge.resultset;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.algo.DataType;

public class ObjectConverter {
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> cls) {
        if (value == null || cls.isInstance(value)) return (T) value;
        DataType t = cls == String.class ? DataType.StringType : cls == Integer.class || cls == int.class ? DataType.IntegerType
                : cls == Long.class || cls == long.class ? DataType.LongType : cls == Boolean.class || cls == boolean.class ? DataType.BooleanType
                : cls == BigDecimal.class ? DataType.BigDecimalType : cls == Timestamp.class ? DataType.TimestampType
                : cls == Date.class ? DataType.DateType : cls == Double.class ? DataType.DoubleType : null;
        if (t == null) throw new IllegalArgumentException("cannot convert " + value + " to " + cls.getName());
        return (T) DataType.convertValue(t, value);
    }
}
