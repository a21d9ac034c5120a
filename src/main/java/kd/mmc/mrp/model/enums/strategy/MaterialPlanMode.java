/*
 * Pairs each plan mode constant with a one-letter code returned by getValue; no lookup from a code
 * back to its constant is provided.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum MaterialPlanMode {

    /**
     * 固定订货点
     */
    REORDERPOINT("A"),
    /**
     * MRP
     */
    MRP("D"),
    /**
     * MPS
     */
    MPS("C"),
    /**
     * 制造商委供
     */
    MANUPURCHASE("B");

    private String value;

    MaterialPlanMode(String val) {
        value = val;
    }

    public String getValue(){
        return value;
    }
}
