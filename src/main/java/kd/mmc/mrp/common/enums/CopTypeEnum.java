/*
 * Maps the one-letter codes C and B to co-product and by-product. fromValue reverses the mapping
 * and returns null for any other code, including null.
 */
package kd.mmc.mrp.common.enums;

public enum CopTypeEnum {
    COPRODUCT("C"),
    BYPRODUCT("B");

    private final String value;

    CopTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static CopTypeEnum fromValue(String value) {
        for (CopTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
