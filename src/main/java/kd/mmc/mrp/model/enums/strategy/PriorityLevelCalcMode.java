/*
 * Maps the dynamic and static priority level calculation modes to the stored codes "A" and "B".
 */
package kd.mmc.mrp.model.enums.strategy;

public enum PriorityLevelCalcMode {
    DYNAMIC("A"),
    STATIC("B");

    private final String value;

    PriorityLevelCalcMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive match on the code; an unknown code or null gives null.
     */
    public static PriorityLevelCalcMode parse(String value) {
        for (PriorityLevelCalcMode e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
