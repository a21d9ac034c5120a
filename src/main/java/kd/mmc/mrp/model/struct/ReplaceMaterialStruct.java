/*
 * Serializable holder for one material in a replacement group: its id, auxiliary-property id,
 * priority and a map from the group's other materials to their requirement rows. Only setters
 * exist, and each stores its value as passed.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.util.HashMap;

import kd.mmc.mrp.model.table.RequireRowData;

/**
 * 替代组中的一项物料: 物料、辅助属性、替代优先级, 以及同组的其他物料(键为物料, 按辅助属性匹配时再接分隔符与辅助属性).
 */
public class ReplaceMaterialStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    private String material;

    private Long materialAuxproperty;

    private Integer priority;

    /**
     * Null until setRepMaterials is called; the map is stored by reference, so later edits to the
     * caller's map show here.
     */
    private HashMap<String, RequireRowData> repMaterials;

    public void setMaterial(String material) {
        this.material = material;
    }

    public void setMaterialAuxproperty(Long materialAuxproperty) {
        this.materialAuxproperty = materialAuxproperty;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public void setRepMaterials(HashMap<String, RequireRowData> repMaterials) {
        this.repMaterials = repMaterials;
    }
}
