/*
 * Maps the saved, submitted and audited states of a collaborate plan bill to the stored codes "A"
 * to "C".
 */
package kd.mmc.mrp.model.enums.status;

public enum CollaboratePlanBillStatus {
    SAVED("A"),
    SUBMITED("B"),
    AUDITED("C");

    private final String value;

    CollaboratePlanBillStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
