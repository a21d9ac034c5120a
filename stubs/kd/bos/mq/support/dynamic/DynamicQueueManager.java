// Stand-in for the host platform's DynamicQueueManager: queues declared at run time.
package kd.bos.mq.support.dynamic;

import kd.bos.mq.config.QueueDef;

public interface DynamicQueueManager {
    void add(QueueDef def, boolean start);

    boolean deleteQueue(String queueName);

    QueueDef getQueueDef(String queueName);

    void deliver(String queueName, Object message);
}
