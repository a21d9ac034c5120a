// Stand-in for the host platform's InventoryDimension: only what this module calls. The
// dimensions of an inventory level, as the base-data entity names listed in the entry rows
// (field entityname) of an msplan_invdimension record.
package kd.mpscmm.msplan.business.inventory;

import java.util.List;

public class InventoryDimension {
    private final List<String> entityNames;

    InventoryDimension(List<String> entityNames) {
        this.entityNames = entityNames;
    }

    public List<String> getEntityNames() {
        return entityNames;
    }
}
