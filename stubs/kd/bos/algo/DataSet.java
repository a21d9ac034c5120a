// Stand-in for the host platform's DataSet: rows read one by one, with where/filter by expression.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.sql.Parser;
import kd.bos.algo.sql.tree.Expr;

public interface DataSet extends Iterator<Row>, Iterable<Row>, AutoCloseable {
    RowMeta getRowMeta();

    List<Object[]> rows();

    default boolean isEmpty() {
        return !hasNext();
    }

    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    /**
     * close does nothing in this stub, unlike the platform's DataSet, which frees its resources
     * when closed.
     */
    @Override
    default void close() {
    }

    default DataSet where(String expr) {
        Expr e = new Parser().parseExpr(expr);
        List<Object[]> kept = new ArrayList<>();
        while (hasNext()) {
            Row r = next();
            if (Boolean.TRUE.equals(e.eval(r))) {
                kept.add(((ListDataSet.ListRow) r).values);
            }
        }
        return new ListDataSet(getRowMeta(), kept);
    }

    default DataSet filter(String expr) {
        return where(expr);
    }

    static DataSet of(RowMeta meta, List<Object[]> rows) {
        return new ListDataSet(meta, rows);
    }
}
