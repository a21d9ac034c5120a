// Stand-in for the host platform's DataSet implementation: rows held in a list.
package kd.bos.algo;

import java.util.List;

class ListDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int pos;

    ListDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() { return meta; }

    @Override
    public List<Object[]> rows() { return rows.subList(pos, rows.size()); }

    @Override
    public boolean hasNext() { return pos < rows.size(); }

    @Override
    public Row next() { return new ListRow(rows.get(pos++)); }

    class ListRow implements Row {
        final Object[] values;

        ListRow(Object[] values) { this.values = values; }

        @Override
        public Object get(int index) { return values[index]; }

        @Override
        public Object get(String field) {
            int i = meta.getFieldIndex(field);
            if (i < 0) {
                throw new IllegalArgumentException("no field " + field);
            }
            return values[i];
        }
    }
}
