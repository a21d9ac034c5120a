// Stand-in for the host platform's InventoryUtil: only what this module calls. Reads an
// inventory level from the msplan_invlevel record (field invdim: its msplan_invdimension; entry
// rows in entryentity, in force from startdate to enddate where given).
package kd.mpscmm.msplan.business.inventory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class InventoryUtil {
    public static InvLevel getInvLevel(Long invLevelId, Date date) {
        return getInvLevel(invLevelId, date, null);
    }

    /**
     * @param type the plan type codes whose entries are kept, e.g. "A/B"; null keeps all
     * @return null when there is no such bill
     */
    public static InvLevel getInvLevel(Long invLevelId, Date date, String type) {
        DynamicObject bill = ORM.table("msplan_invlevel").get(invLevelId);
        if (bill == null) {
            return null;
        }
        List<String> dims = new ArrayList<>();
        DynamicObject dim = ORM.table("msplan_invdimension").get(bill.getLong("invdim"));
        if (dim != null) {
            for (DynamicObject row : dim.getDynamicObjectCollection("entryentity")) {
                dims.add(row.getString("entityname"));
            }
        }
        List<InvLevelEntry> entries = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            InvLevelEntry entry = new InvLevelEntry(invLevelId, row);
            Date start = row.getDate("startdate");
            Date end = row.getDate("enddate");
            boolean inForce = date == null || (start == null || !date.before(start)) && (end == null || !date.after(end));
            if (inForce && (type == null || type.contains(entry.getPlanType().getValue()))) {
                entries.add(entry);
            }
        }
        return new InvLevel(new InventoryDimension(dims), entries);
    }
}
