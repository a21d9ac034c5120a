/*
 * Holds one priority type's relation list together with its priority data table, whose refresh is
 * delegated from here.
 */
package kd.mmc.mrp.model;

import java.io.Serializable;
import java.util.ArrayList;

import kd.mmc.mrp.model.table.DynamicPriorityLevelDataTable;

/**
 * 一个优先级类型的设置: 各因素的来源定义及其优先级数据表.
 */
public class PrioritySettingDatas implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is null after deserialization and must be set again before refresh is
     * called.
     */
    private transient DynamicPriorityLevelDataTable refTbl;

    private ArrayList<Object> relations;

    public void setRefTbl(DynamicPriorityLevelDataTable refTbl) {
        this.refTbl = refTbl;
    }

    public ArrayList<Object> getRelations() {
        return relations;
    }

    public void setRelations(ArrayList<Object> relations) {
        this.relations = relations;
    }

    /**
     * 因素都已加入后, 按其索引列重新读取优先级数据.
     */
    public void refresh() {
        refTbl.refresh();
    }
}
