/*
 * Numbers the bill adjust strategies 0 to 4: none, advance, delay, advance with occupy and delay
 * with occupy.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum BillAdjustStrategy {
    NONE(0),
    ADVANCE(1),
    DELAY(2),
    ADVANCE_OCCUPY(3),
    DELAY_OCCUPY(4);

    private final int value;

    BillAdjustStrategy(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
