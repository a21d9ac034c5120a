// Stand-in for the host platform's InvLevel: only what this module calls. An inventory-level
// bill's dimensions and the entry rows in force; an entry covers its bd_material, or without one
// the materials of its bd_materialgroup (bd_materialgroupdetail records: material, group).
package kd.mpscmm.msplan.business.inventory;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class InvLevel {
    private final InventoryDimension invDim;
    private final List<InvLevelEntry> entries;

    InvLevel(InventoryDimension invDim, List<InvLevelEntry> entries) {
        this.invDim = invDim;
        this.entries = entries;
    }

    public InventoryDimension getInvDim() {
        return invDim;
    }

    public List<InvLevelEntry> getAllBaseEntry() {
        return entries;
    }

    public Set<Object> getEntryMaterials(InvLevelEntry entry) {
        Set<Object> materials = new LinkedHashSet<>();
        Long material = entry.getDimensionValue("bd_material");
        Long group = entry.getDimensionValue("bd_materialgroup");
        if (material != null) {
            materials.add(material);
        } else if (group != null) {
            for (DynamicObject detail : ORM.create().find("bd_materialgroupdetail", new QFilter[] { new QFilter("group", "=", group) })) {
                materials.add(detail.getLong("material"));
            }
        }
        return materials;
    }

    public Set<Object> getAllMaterials() {
        Set<Object> materials = new LinkedHashSet<>();
        for (InvLevelEntry entry : entries) {
            materials.addAll(getEntryMaterials(entry));
        }
        return materials;
    }

    /**
     * The entry for the org and material whose extension dimension values equal the given ones
     * (a missing value counts as 0); an entry naming the material wins over a group entry.
     */
    public InvLevelEntry getEntry(Object org, Object material, HashMap<String, Long> extendVals) {
        InvLevelEntry groupEntry = null;
        next: for (InvLevelEntry entry : entries) {
            if (!Objects.equals(entry.getDimensionValue("bos_org"), org) || !getEntryMaterials(entry).contains(material)) {
                continue;
            }
            for (Map.Entry<String, Long> val : extendVals.entrySet()) {
                Long own = entry.getDimensionValue(val.getKey());
                if ((own == null ? 0L : own) != (val.getValue() == null ? 0L : val.getValue())) {
                    continue next;
                }
            }
            if (entry.getDimensionValue("bd_material") != null) {
                return entry;
            }
            if (groupEntry == null) {
                groupEntry = entry;
            }
        }
        return groupEntry;
    }
}
