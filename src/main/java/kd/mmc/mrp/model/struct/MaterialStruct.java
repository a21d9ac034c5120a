/*
 * Holds one material's inventory supply setting, set one field at a time with no checks.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 物料级库存供应设置: 指定仓库、仓位、优先级及库存比例.
 */
public class MaterialStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    private String warehouseId;

    private String locationId;

    /**
     * Priority and ratio are null until set and accept any BigDecimal.
     */
    private BigDecimal priority;

    private BigDecimal ratio;

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setPriority(BigDecimal priority) {
        this.priority = priority;
    }

    public void setRatio(BigDecimal ratio) {
        this.ratio = ratio;
    }
}
