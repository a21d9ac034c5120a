/*
 * Read-only Map view of one row array keyed by column name, through a column-to-index map shared
 * across rows. Lookups go straight to the array, and AbstractMap supplies the remaining methods,
 * so put throws UnsupportedOperationException.
 */
package kd.mmc.mrp.model.table;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 行数据的只读Map视图: 按列名读取行数组, 不复制数据
 */
class MapWrapper extends AbstractMap<String, Object> {

    private final Map<String, Integer> columns;

    private final Object[] values;

    MapWrapper(Map<String, Integer> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    @Override
    public Object get(Object key) {
        Integer idx = columns.get(key);
        // Unknown columns and null cells both give null; containsKey tells the two apart.
        return idx == null ? null : values[idx];
    }

    @Override
    public boolean containsKey(Object key) {
        return columns.containsKey(key);
    }

    @Override
    public Set<Map.Entry<String, Object>> entrySet() {
        // Built anew on each call in the column map's iteration order; the entries hold the cell
        // values as they were at that moment.
        Set<Map.Entry<String, Object>> entries = new LinkedHashSet<>(columns.size());
        for (Map.Entry<String, Integer> col : columns.entrySet()) {
            entries.add(new SimpleImmutableEntry<>(col.getKey(), values[col.getValue()]));
        }
        return entries;
    }
}
