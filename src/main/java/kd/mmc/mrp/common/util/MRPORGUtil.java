/*
 * Asks OrgUnitServiceHelper for orgId's subordinate orgs under ctrlStrategy, passing true, and
 * keeps only those that are also in requireOrgs. An empty set means there is no overlap.
 */
package kd.mmc.mrp.common.util;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * BOM的共享组织: 创建组织及其下级组织中属于需求组织的, 可共用该BOM.
 */
public class MRPORGUtil {

    public Set<Long> getRelationOrg(Long orgId, Long bomId, String billType, String ctrlStrategy, Set<Long> requireOrgs) {
        Set<Long> orgs = new HashSet<>();
        List<Long> subs = OrgUnitServiceHelper.getAllSubordinateOrgs(ctrlStrategy, java.util.Collections.singletonList(orgId), true);
        for (Long org : subs) {
            if (requireOrgs.contains(org)) {
                orgs.add(org);
            }
        }
        return orgs;
    }
}
