/*
 * Maps the five material attributes, from purchased part to storage part, to the numeric codes
 * 10020 to 10060.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum MaterialAttribute {
    PURCHASEDPART(10020),
    FABRICATEDPART(10030),
    OTHER(10040),
    EXTERNALPROCESSINPART(10050),
    STORAGEPART(10060);

    private final int value;

    MaterialAttribute(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Overloads the built-in valueOf(String) with a lookup by code; an unmatched code such as
     * 10010 returns null instead of throwing.
     */
    public static MaterialAttribute valueOf(int value) {
        for (MaterialAttribute e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
