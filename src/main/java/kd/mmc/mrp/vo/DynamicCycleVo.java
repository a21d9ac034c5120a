/*
 * Pairs a fixed RSMapping, the first requirement of a dynamic merge cycle, with a mutable count of
 * the requirement dates merged so far.
 */
package kd.mmc.mrp.vo;

import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;

/**
 * 动态合并周期: 首个需求映射及已合并的需求日期数.
 */
public class DynamicCycleVo {
    private final RSMapping rsMapping;
    /**
     * The only field that changes; callers raise the count through setCount.
     */
    private int count;

    public DynamicCycleVo(RSMapping rsMapping, int count) {
        this.rsMapping = rsMapping;
        this.count = count;
    }

    public RSMapping getRsMapping() {
        return rsMapping;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
