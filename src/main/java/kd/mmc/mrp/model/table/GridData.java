/*
 * Serializable row-oriented table in which each Object[] in datas is one row indexed by column
 * position.
 */
package kd.mmc.mrp.model.table;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 表格数据: 按行存放, 每行为一个按列位置取值的数组.
 */
public class GridData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty; setDatas replaces the list by reference and does not reject null.
     */
    private ArrayList<Object[]> datas = new ArrayList<>();

    public ArrayList<Object[]> getDatas() {
        return datas;
    }

    public void setDatas(ArrayList<Object[]> datas) {
        this.datas = datas;
    }
}
