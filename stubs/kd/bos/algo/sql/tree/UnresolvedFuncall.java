// Stand-in for the host platform's function call node; resolve fails for an unknown function.
package kd.bos.algo.sql.tree;

import kd.bos.algo.Row;
import kd.bos.algo.dataset.schema.RegisterSchema;

public class UnresolvedFuncall extends Expr {
    public UnresolvedFuncall(String name, Expr... args) {
        super("call", name, args);
    }

    public Expr resolve(RegisterSchema schema) {
        if (!schema.hasFunction((String) value)) {
            throw new IllegalArgumentException("Unknown function: " + value);
        }
        return this;
    }

    @Override
    public Object eval(Row row) {
        resolve(new RegisterSchema());
        Object a = children.isEmpty() ? null : children.get(0).eval(row);
        switch (((String) value).toUpperCase()) {
            case "ISNULL":
            case "COALESCE": return a != null ? a : children.get(1).eval(row);
            case "IF": return truth(a) ? children.get(1).eval(row) : children.get(2).eval(row);
            case "UPPER": return a == null ? null : a.toString().toUpperCase();
            case "LOWER": return a == null ? null : a.toString().toLowerCase();
            case "ABS": return num(a).abs();
            case "CONCAT": {
                StringBuilder sb = new StringBuilder();
                for (Expr c : children) sb.append(c.eval(row));
                return sb.toString();
            }
            default: throw new UnsupportedOperationException((String) value);
        }
    }
}
