// Stand-in for the host platform's InvLevelEntry: only what this module calls. One entry row of
// an msplan_invlevel bill; a dimension's value is the row field named by the dimension's entity,
// e.g. bos_org, bd_material or bd_materialgroup.
package kd.mpscmm.msplan.business.inventory;

import kd.bos.dataentity.entity.DynamicObject;

public class InvLevelEntry {
    private final Long id;
    private final DynamicObject entry;

    InvLevelEntry(Long id, DynamicObject entry) {
        this.id = id;
        this.entry = entry;
    }

    /** The bill's id. */
    public Long getId() {
        return id;
    }

    public Long getEntryId() {
        return entry.getLong("id");
    }

    public int getSeq() {
        return entry.getInt("seq");
    }

    public DynamicObject getEntry() {
        return entry;
    }

    /** The id of the row's value for the dimension entity, null when the row has none. */
    public Long getDimensionValue(String entityName) {
        return entry.get(entityName) == null ? null : entry.getLong(entityName);
    }

    /** The plan type of the row's plantype code. */
    public InvLevelConst.PlanType getPlanType() {
        String code = entry.getString("plantype");
        for (InvLevelConst.PlanType type : InvLevelConst.PlanType.values()) {
            if (type.getValue().equals(code)) {
                return type;
            }
        }
        throw new IllegalStateException(String.format("msplan_invlevel %s, entry %s: unknown plan type %s", id, getEntryId(), code));
    }
}
