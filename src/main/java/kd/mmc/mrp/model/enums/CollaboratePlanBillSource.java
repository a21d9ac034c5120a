/*
 * Maps calculated and manual plan bill sources to the stored codes "A" and "B".
 */
package kd.mmc.mrp.model.enums;

public enum CollaboratePlanBillSource {
    CALC("A"),
    MANUAL("B");

    private final String value;

    CollaboratePlanBillSource(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
