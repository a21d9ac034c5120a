// Stand-in for the host platform's org service: the org tree of bos_org records (field parent).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {
    /**
     * The view argument is ignored in this stub, so every view walks the one parent tree of
     * bos_org; the platform resolves orgs within the named view.
     */
    public static List<Long> getAllSuperiorOrgs(String view, Long orgId) {
        List<Long> out = new ArrayList<>();
        DynamicObject org = ORM.table("bos_org").get(orgId);
        while (org != null && org.get("parent") != null && !out.contains(org.getLong("parent"))) {
            out.add(org.getLong("parent"));
            org = ORM.table("bos_org").get(org.getLong("parent"));
        }
        return out;
    }

    public static List<Long> getAllSubordinateOrgs(String view, List<Long> orgIds, boolean includeSelf) {
        List<Long> out = new ArrayList<>(includeSelf ? orgIds : List.of());
        List<Long> level = orgIds;
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject o : ORM.create().find("bos_org", new QFilter[] { new QFilter("parent", "in", level) })) {
                if (!out.contains(o.getLong("id"))) {
                    next.add(o.getLong("id"));
                }
            }
            out.addAll(next);
            level = next;
        }
        return out;
    }
}
