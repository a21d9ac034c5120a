/*
 * Maps whether a warehouse takes part in MRP to the stored codes "A" (yes) and "B" (no).
 */
package kd.mmc.mrp.model.enums;

public enum StockSetUpEnum {
    IS_MRP_WAREHOUSE("A"),
    IS_NOT_MRP_WAREHOUSE("B");

    private final String value;

    StockSetUpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
