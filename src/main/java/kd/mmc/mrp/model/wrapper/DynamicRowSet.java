/*
 * Holds an array of column names and rows grouped under string keys, each key mapping to a list of
 * Object arrays, with plain accessors and no checks.
 */
package kd.mmc.mrp.model.wrapper;

import java.util.ArrayList;
import java.util.HashMap;

public class DynamicRowSet {

    private String[] metas;

    private HashMap<String, ArrayList<Object[]>> rows;

    public String[] getMetas() {
        return metas;
    }

    public void setMetas(String[] metas) {
        this.metas = metas;
    }

    public HashMap<String, ArrayList<Object[]>> getRows() {
        return rows;
    }

    public void setRows(HashMap<String, ArrayList<Object[]>> rows) {
        this.rows = rows;
    }


}
