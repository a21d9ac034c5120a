/*
 * Maps fixed and dynamic lead types to the stored codes "A" and "B".
 */
package kd.mmc.mrp.model.enums.select;

public enum LeadType {
    FIXED("A"),
    DYNAMIC("B");

    private final String value;

    LeadType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
