/*
 * Holds one warehouse's supply setting as plain serializable fields, set one at a time with no
 * checks.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 仓库供应设置: 仓库、仓位(为空表示不限仓位)、供应优先级及是否废品仓.
 */
public class InvWareHouseStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set.
     */
    private BigDecimal priority;

    private String warehouseId;

    private String locationId;

    /**
     * False unless setWasteWH is called.
     */
    private boolean wasteWH;

    public BigDecimal getPriority() {
        return priority;
    }

    public void setPriority(BigDecimal priority) {
        this.priority = priority;
    }

    public String getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setWasteWH(boolean wasteWH) {
        this.wasteWH = wasteWH;
    }
}
