/*
 * Maps plan orders created by calculation or by hand to the stored codes "A" and "B".
 */
package kd.mmc.mrp.model.enums.select;

public enum PlanOrderGenType {
    CALCCREATE("A"),
    MANUALCREATE("B");

    private final String value;

    PlanOrderGenType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
