/*
 * Maps the saved, submitted and approved states of a plan model to the stored codes "A" to "C".
 */
package kd.mmc.mrp.model.enums.status;

public enum MRPPlanModelStatus {
    SAVED("A"),
    SUBMITED("B"),
    APPROVED("C");

    private final String value;

    MRPPlanModelStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
