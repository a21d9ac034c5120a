/*
 * Defines the column layout of reserve record rows and exposes it as a column-name-to-index map,
 * built once when the class loads.
 */
package kd.mmc.mrp.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 预留记录的工具方法.
 */
public class ReserveUtil {

    /**
     * 预留记录每行数组的列顺序: 需求单据ID、需求单据行ID、供应单据ID、供应单据行ID、预留基本数量、是否弱预留.
     */
    private static final String[] RESERVE_COLS = {"bill_id", "billentry_id", "bal_id", "bal_entryid", "base_qty", "isweak"};

    private static final Map<String, Integer> RESERVE_COL_INDEX;

    static {
        Map<String, Integer> index = new LinkedHashMap<>();
        for (int i = 0; i < RESERVE_COLS.length; i++) {
            // Positions follow the array order, so bill_id maps to 0 and isweak to 5; reordering
            // RESERVE_COLS shifts the index every reader uses.
            index.put(RESERVE_COLS[i], i);
        }
        // Wrapped as unmodifiable, so callers of getReserveColIndex cannot change the shared map.
        RESERVE_COL_INDEX = Collections.unmodifiableMap(index);
    }

    /**
     * 预留记录的列名到数组位置的映射, 供按列名读取预留记录行.
     */
    public static Map<String, Integer> getReserveColIndex() {
        return RESERVE_COL_INDEX;
    }
}
