/*
 * Maps the saved, submitted, audited and dropped states of a plan order to the stored codes "A" to
 * "D".
 */
package kd.mmc.mrp.model.enums.status;

public enum PlanOrderStatus {
    SAVED("A"),
    SUBMITED("B"),
    AUDITED("C"),
    DROPPED("D");

    private final String value;

    PlanOrderStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
