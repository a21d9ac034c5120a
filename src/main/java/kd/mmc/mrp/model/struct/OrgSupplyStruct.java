/*
 * Serializable holder of one supply organization's settings: a ratio and a BillSupplyStrategy that
 * can only be set, plus a material-id set that callers fill through the reference getMaterialIds
 * returns.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;

/**
 * 供应组织设置: 供应规则、供应比例及指定由该组织供应的物料ID.
 */
public class OrgSupplyStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    private BigDecimal ratio;

    private BillSupplyStrategy strategy;

    /**
     * Starts empty and has no setter, so it is never null.
     */
    private Set<String> materialIds = new HashSet<>();

    public void setRatio(BigDecimal ratio) {
        this.ratio = ratio;
    }

    public void setStrategy(BillSupplyStrategy strategy) {
        this.strategy = strategy;
    }

    public Set<String> getMaterialIds() {
        return materialIds;
    }
}
