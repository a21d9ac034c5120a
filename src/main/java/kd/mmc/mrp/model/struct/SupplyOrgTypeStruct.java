/*
 * Serializable supply organization type: a default flag and a map from supply-organization id to
 * OrgSupplyStruct that starts empty and is filled through getMap.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 供应组织类型: 是否默认类型, 以及按供应组织ID存放的供应组织设置.
 */
public class SupplyOrgTypeStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed and starts as FALSE; setIsDefault accepts null.
     */
    private Boolean isDefault = Boolean.FALSE;

    private Map<String, OrgSupplyStruct> map = new HashMap<>();

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public Map<String, OrgSupplyStruct> getMap() {
        return map;
    }
}
