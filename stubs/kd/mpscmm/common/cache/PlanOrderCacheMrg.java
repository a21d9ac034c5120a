// Stand-in for the sibling planning application's PlanOrderCacheMrg: plan-order caches kept in
// this process per type; clearCache drops one type's entries.
package kd.mpscmm.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlanOrderCacheMrg {
    private static final Map<String, Map<String, String>> CACHES = new ConcurrentHashMap<>();

    public static String getType4PlanOrderDropStatus() {
        return "planorder_dropstatus";
    }

    public static Map<String, String> getCache(String type) {
        return CACHES.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
    }

    public static void clearCache(String type) {
        getCache(type).clear();
    }
}
