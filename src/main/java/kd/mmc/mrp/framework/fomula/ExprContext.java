/*
 * Row used to evaluate formulas: named parameters are registered with addPreDefinedParam, and the
 * tree reads "param.field" paths through get(String). A path is split at its first dot and the
 * HASH marker is turned back into "#". The field is then looked up in a DynamicObject, a RowData
 * converted to a map, or a Map. Positional access is not supported.
 */
package kd.mmc.mrp.framework.fomula;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.model.table.RowData;

/**
 * 公式的执行上下文: 预定义参数(如 requireData, supplyData), 公式中以 @参数名.字段名 引用.
 */
public class ExprContext implements Row {

    private final Map<String, Object> params = new HashMap<>();

    public void addPreDefinedParam(String name, Object value) {
        params.put(name, value);
    }

    @Override
    public Object get(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object get(String path) {
        // Limit 2 keeps later dots in the field, e.g. "requireData.qty__HASH__1" gives
        // ["requireData", "qty#1"].
        String[] parts = path.replace(Expr.HASH, "#").split("\\.", 2);
        Object param = params.get(parts[0]);
        // A bare name, or an unknown or null parameter, returns the parameter itself, which may be
        // null.
        if (parts.length == 1 || param == null) {
            return param;
        }
        String field = parts[1];
        if (param instanceof RowData) {
            param = ((RowData) param).toMap();
        }
        if (param instanceof DynamicObject) {
            return ((DynamicObject) param).get(field);
        }
        if (param instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) param;
            // An exact key match wins; otherwise the first key equal ignoring case, in the map's
            // iteration order, is used.
            if (map.containsKey(field)) {
                return map.get(field);
            }
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (field.equalsIgnoreCase(String.valueOf(e.getKey()))) {
                    return e.getValue();
                }
            }
        }
        // Other parameter types and missing fields give null.
        return null;
    }
}
