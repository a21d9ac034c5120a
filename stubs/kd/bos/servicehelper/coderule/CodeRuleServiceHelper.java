// Stand-in for the host platform's coding rule service: entity number, org and a running number.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicInteger> SEQ = new ConcurrentHashMap<>();

    /** Entities that have no coding rule: like the platform, getNumber gives them no number. */
    public static final Set<String> NO_RULE = ConcurrentHashMap.newKeySet();

    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        if (NO_RULE.contains(entity)) {
            return null;
        }
        int n = SEQ.computeIfAbsent(entity + "/" + orgId, k -> new AtomicInteger()).incrementAndGet();
        return String.format("%s-%s-%05d", entity.toUpperCase(), orgId, n);
    }
}
