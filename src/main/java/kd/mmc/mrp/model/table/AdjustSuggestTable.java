/*
 * Mutable result of an adjustment check: whether to adjust, an integer flag and the suggested plan
 * date.
 */
package kd.mmc.mrp.model.table;

import java.sql.Timestamp;

/**
 * 调整建议: 是否调整、调整标识(BillAdjustStrategy 的值)及建议的计划日期.
 */
public class AdjustSuggestTable {

    private boolean adjust;
    /**
     * Defaults to 0; no setter checks it against the BillAdjustStrategy values.
     */
    private int adjustFlag;
    /**
     * Null until it is set.
     */
    private Timestamp adjustPlanDate;

    public boolean isAdjust() {
        return adjust;
    }

    public void setAdjust(boolean adjust) {
        this.adjust = adjust;
    }

    public int getAdjustFlag() {
        return adjustFlag;
    }

    public void setAdjustFlag(int adjustFlag) {
        this.adjustFlag = adjustFlag;
    }

    public Timestamp getAdjustPlanDate() {
        return adjustPlanDate;
    }

    public void setAdjustPlanDate(Timestamp adjustPlanDate) {
        this.adjustPlanDate = adjustPlanDate;
    }
}
