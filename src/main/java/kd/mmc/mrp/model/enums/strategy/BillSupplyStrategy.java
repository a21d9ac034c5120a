/*
 * Maps the ratio and priority bill supply strategies to the stored codes "A" and "B".
 */
package kd.mmc.mrp.model.enums.strategy;

public enum BillSupplyStrategy {
    RATIO("A"),
    PRIORITY("B");

    private final String value;

    BillSupplyStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive match on the code; an unknown code or null gives null.
     */
    public static BillSupplyStrategy parseString(String value) {
        for (BillSupplyStrategy e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
