/*
 * Mutable bean of four integer adjustment settings: periods by which a bill may be moved earlier
 * or later, and the delay and advance tolerances. All default to 0, and no setter checks the
 * range, so callers must supply meaningful values.
 */
package kd.mmc.mrp.model.table;

/**
 * 调整参数: 提前调整期间、延后调整期间、延后容差及提前容差.
 */
public class AdjustParameter {

    private int advanceAdjust;
    private int delayAdjust;
    private int tolerOfDelay;
    private int tolerOfForward;

    public int getAdvanceAdjust() {
        return advanceAdjust;
    }

    public void setAdvanceAdjust(int advanceAdjust) {
        this.advanceAdjust = advanceAdjust;
    }

    public int getDelayAdjust() {
        return delayAdjust;
    }

    public void setDelayAdjust(int delayAdjust) {
        this.delayAdjust = delayAdjust;
    }

    public int getTolerOfDelay() {
        return tolerOfDelay;
    }

    public void setTolerOfDelay(int tolerOfDelay) {
        this.tolerOfDelay = tolerOfDelay;
    }

    public int getTolerOfForward() {
        return tolerOfForward;
    }

    public void setTolerOfForward(int tolerOfForward) {
        this.tolerOfForward = tolerOfForward;
    }
}
