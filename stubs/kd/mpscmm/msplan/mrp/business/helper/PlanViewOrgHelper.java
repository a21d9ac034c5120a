// Stand-in for the host platform's PlanViewOrgHelper: only what this module calls. An entity's
// org control view is kept as a bos_entityctrlview record (fields entitytype, view).
package kd.mpscmm.msplan.mrp.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class PlanViewOrgHelper {
    /** The control view of the entity, null when none is registered. */
    public static String getCtrlViewByEntityType(String entityType) {
        DynamicObject ctrl = ORM.create().queryOne("bos_entityctrlview", "view", new QFilter[] { new QFilter("entitytype", "=", entityType) });
        return ctrl == null ? null : ctrl.getString("view");
    }
}
