/*
 * Immutable date range holding the date its requirements merge to. The Date objects are stored as
 * passed, so mutating a caller's Date also changes this cycle.
 */
package kd.mmc.mrp.vo;

import java.util.Date;

/**
 * 特殊合并周期: 周期内的需求合并到合并日期.
 */
public class MergeCycleVo {
    private final Date startDate;
    private final Date endDate;
    private final Date mergeDate;

    public MergeCycleVo(Date startDate, Date endDate, Date mergeDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.mergeDate = mergeDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getMergeDate() {
        return mergeDate;
    }
}
