/*
 * Maps whether a priority level applies to requirements or to supplies to the stored codes "A" and
 * "B".
 */
package kd.mmc.mrp.model.enums.strategy;

public enum PriorityLevelApplyType {
    REQUIRE("A"),
    SUPPLY("B");

    private final String value;

    PriorityLevelApplyType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive match on the code; an unknown code or null gives null.
     */
    public static PriorityLevelApplyType parse(String value) {
        for (PriorityLevelApplyType e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
