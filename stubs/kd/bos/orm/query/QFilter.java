// Stand-in for the host platform's QFilter: a condition on a field, joined with and/or, that
// tests a record for real and prints itself as an expression.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[] { "and", other });
        return this;
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[] { "or", other });
        return this;
    }

    public static QFilter and(QFilter a, QFilter b) {
        return a.and(b);
    }

    public String getProperty() { return property; }

    /** True when the record meets this filter and those joined to it, left to right. */
    public boolean test(DynamicObject obj) {
        boolean r = testSelf(obj);
        for (Object[] n : nests) {
            boolean o = ((QFilter) n[1]).test(obj);
            r = "and".equals(n[0]) ? r && o : r || o;
        }
        return r;
    }

    private boolean testSelf(DynamicObject obj) {
        for (Object v : values(obj, property)) {
            if (match(v)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> values(Object obj, String path) {
        List<Object> out = new ArrayList<>();
        if (obj instanceof DynamicObjectCollection) {
            for (DynamicObject o : (DynamicObjectCollection) obj) out.addAll(values(o, path));
            return out;
        }
        if (!(obj instanceof DynamicObject)) {
            out.add(null);
            return out;
        }
        DynamicObject d = (DynamicObject) obj;
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object v = d.get(path);
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            return out;
        }
        return values(d.get(path.substring(0, dot)), path.substring(dot + 1));
    }

    private boolean match(Object v) {
        switch (cp) {
            case "is null": return v == null;
            case "is not null": return v != null;
            case "in":
            case "":
                if (value instanceof Collection) {
                    for (Object x : (Collection<?>) value) if (same(v, x)) return true;
                    return false;
                }
                return same(v, value);
            case "not in":
                return !new QFilter(property, "in", value).match(v);
            case "=": return same(v, value);
            case "!=":
            case "<>": return !same(v, value);
            default:
        }
        if (v == null || value == null) return false;
        int c = compare(v, value);
        switch (cp) {
            case "<": return c < 0;
            case "<=": return c <= 0;
            case ">": return c > 0;
            case ">=": return c >= 0;
            // In this stub the pattern is a Java regex with % turned into .*, so _ is no
            // single-character wildcard and characters such as . or ( act as regex syntax, unlike
            // SQL LIKE.
            case "like": return v.toString().matches(value.toString().replace("%", ".*"));
            default: throw new IllegalArgumentException("unknown compare type " + cp);
        }
    }

    static boolean same(Object a, Object b) {
        return a == null || b == null ? Objects.equals(a, b) : compare(a, b) == 0;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int compare(Object a, Object b) {
        if (a instanceof Date) a = ((Date) a).getTime();
        if (b instanceof Date) b = ((Date) b).getTime();
        if (a instanceof Boolean || b instanceof Boolean) return a.toString().compareToIgnoreCase(b.toString());
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.getClass() == b.getClass() && a instanceof Comparable ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

    public String toSerializedString() {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(); ObjectOutputStream o = new ObjectOutputStream(out)) {
            o.writeObject(this);
            o.flush();
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static QFilter fromSerializedString(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String literal(Object v) {
        if (v == null) return "null";
        if (v instanceof Date) return String.valueOf(((Date) v).getTime());
        return v instanceof Number || v instanceof Boolean ? v.toString() : "'" + v + "'";
    }

    /** The filter as an expression, e.g. (number = 'A' and qty > 1). */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ');
        if (cp.contains("null")) {
            sb.append(cp);
        } else if (value instanceof Collection) {
            sb.append(cp.isEmpty() ? "in" : cp).append(" (");
            int i = 0;
            for (Object x : (Collection<?>) value) sb.append(i++ > 0 ? "," : "").append(literal(x));
            sb.append(')');
        } else {
            sb.append(cp.isEmpty() ? "=" : cp).append(' ').append(literal(value));
        }
        for (Object[] n : nests) sb.append(' ').append(n[0]).append(' ').append(n[1]);
        return sb.append(')').toString();
    }
}
