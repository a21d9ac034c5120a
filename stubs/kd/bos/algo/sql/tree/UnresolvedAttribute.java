// Stand-in for the host platform's field reference node, e.g. entryentity.material.number.
package kd.bos.algo.sql.tree;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.Row;

public class UnresolvedAttribute extends Expr {
    public UnresolvedAttribute(String name) {
        super("attr", name);
    }

    public List<String> getNameParts() {
        return Arrays.asList(((String) value).split("\\."));
    }

    @Override
    public Object eval(Row row) {
        return row.get((String) value);
    }
}
