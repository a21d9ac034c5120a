// Stand-in for the host platform's coding rule service: entity number, org and a running number.
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicInteger> SEQ = new ConcurrentHashMap<>();

    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        int n = SEQ.computeIfAbsent(entity + "/" + orgId, k -> new AtomicInteger()).incrementAndGet();
        return String.format("%s-%s-%05d", entity.toUpperCase(), orgId, n);
    }
}
