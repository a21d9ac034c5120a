/*
 * Maps the none, part and whole bill split strategies to the stored codes "A" to "C".
 */
package kd.mmc.mrp.model.enums.strategy;

public enum BillSplitStrategy {
    NONE("A"),
    PART("B"),
    WHOLE("C");

    private final String value;

    BillSplitStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive match on the code; an unknown code or null gives null.
     */
    public static BillSplitStrategy parseString(String value) {
        for (BillSplitStrategy e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
