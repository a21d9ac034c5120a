/*
 * Holds one inventory organization's supply setting as plain serializable state with no checks.
 * The warehouse list and the per-material map start empty and are handed out directly by their
 * getters, so callers fill them in place.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 库存组织的供应设置: 组织优先级与库存比例, 仓库设置, 物料级设置(按物料ID), 以及中心仓(首个优先级不大于0的仓库).
 */
public class InvSupplyStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; no range is enforced.
     */
    private BigDecimal priority;

    private BigDecimal ratio;

    private List<InvWareHouseStruct> invWareHouses = new ArrayList<>();

    /**
     * Keyed by string; putting a key again replaces its entry, as with any HashMap.
     */
    private Map<String, MaterialStruct> materials = new HashMap<>();

    /**
     * Set separately from centerWarehouseId and centerLocationId; the setters do not keep these
     * three consistent.
     */
    private boolean containsCenterWarehouse = false;

    private String centerWarehouseId;

    private String centerLocationId;

    public BigDecimal getPriority() {
        return priority;
    }

    public void setPriority(BigDecimal priority) {
        this.priority = priority;
    }

    /**
     * Accepts any value, including null.
     */
    public void setRatio(BigDecimal ratio) {
        this.ratio = ratio;
    }

    public List<InvWareHouseStruct> getInvWareHouses() {
        return invWareHouses;
    }

    public Map<String, MaterialStruct> getMaterials() {
        return materials;
    }

    public boolean isContainsCenterWarehouse() {
        return containsCenterWarehouse;
    }

    public void setContainsCenterWarehouse(boolean containsCenterWarehouse) {
        this.containsCenterWarehouse = containsCenterWarehouse;
    }

    public String getCenterWarehouseId() {
        return centerWarehouseId;
    }

    public void setCenterWarehouseId(String centerWarehouseId) {
        this.centerWarehouseId = centerWarehouseId;
    }

    public String getCenterLocationId() {
        return centerLocationId;
    }

    public void setCenterLocationId(String centerLocationId) {
        this.centerLocationId = centerLocationId;
    }
}
