/*
 * Maps the two ways of resolving out-of-range bills, ignore or record an exception tag, to the
 * codes "A" and "B".
 */
package kd.mmc.mrp.model.enums.strategy;

public enum OORBillResolveStrategy {
    IGNORE("A"),
    RECORDEXCEPTIONTAG("B");

    private final String value;

    OORBillResolveStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive match on the code; an unknown code or null gives null.
     */
    public static OORBillResolveStrategy parse(String value) {
        for (OORBillResolveStrategy e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
