// Stand-in for the host platform's QueueManager: real queue names are region-qualified.
package kd.bos.mq.support;

import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.dynamic.DynamicQueueManagerFactory;

/**
 * Definitions live in in-memory per-region managers, not platform configuration.
 */
public class QueueManager {
    public static String getRealQueueName(String region, String queueName) {
        return region + "." + queueName;
    }

    public static QueueDef getQueueDefWithRealQueueName(String region, String queueName) {
        return DynamicQueueManagerFactory.get(region).getQueueDef(queueName);
    }

    public static void add(String region, QueueDef def, boolean start) {
        DynamicQueueManagerFactory.get(region).add(def, start);
    }
}
