// Stand-in for the host platform's expression tree node: an operator or literal with children.
package kd.bos.algo.sql.tree;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.Row;

public class Expr {
    protected final String op;
    protected final Object value;
    protected final List<Expr> children = new ArrayList<>();

    public Expr(String op, Object value, Expr... children) {
        this.op = op;
        this.value = value;
        this.children.addAll(List.of(children));
    }

    public List<Expr> getChildren() { return children; }

    public Object eval(Row row) {
        switch (op) {
            case "lit": return value;
            case "and": return truth(children.get(0).eval(row)) && truth(children.get(1).eval(row));
            case "or": return truth(children.get(0).eval(row)) || truth(children.get(1).eval(row));
            case "not": return !truth(children.get(0).eval(row));
            case "isnull": return children.get(0).eval(row) == null;
            case "in": {
                Object l = children.get(0).eval(row);
                for (Expr c : children.subList(1, children.size())) {
                    if (compare(l, c.eval(row)) == 0) return true;
                }
                return false;
            }
            default:
        }
        Object l = children.get(0).eval(row), r = children.get(1).eval(row);
        switch (op) {
            case "=": return compare(l, r) == 0;
            case "<>": return compare(l, r) != 0;
            case "<": return compare(l, r) < 0;
            case ">": return compare(l, r) > 0;
            case "<=": return compare(l, r) <= 0;
            case ">=": return compare(l, r) >= 0;
            case "+": return l instanceof String || r instanceof String ? "" + l + r : num(l).add(num(r));
            case "-": return num(l).subtract(num(r));
            case "*": return num(l).multiply(num(r));
            case "/": return num(l).divide(num(r), 10, BigDecimal.ROUND_HALF_UP);
            default: throw new IllegalStateException("unknown operator " + op);
        }
    }

    static boolean truth(Object o) {
        return Boolean.TRUE.equals(o);
    }

    static BigDecimal num(Object o) {
        return o == null ? BigDecimal.ZERO : o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(o.toString());
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static int compare(Object l, Object r) {
        if (l == null || r == null) return Objects.equals(l, r) ? 0 : -2;
        if (l instanceof Number || r instanceof Number) {
            try {
                return num(l).compareTo(num(r));
            } catch (NumberFormatException e) {
                return l.toString().compareTo(r.toString());
            }
        }
        if (l.getClass() == r.getClass() && l instanceof Comparable) return ((Comparable) l).compareTo(r);
        return l.toString().compareTo(r.toString());
    }
}
