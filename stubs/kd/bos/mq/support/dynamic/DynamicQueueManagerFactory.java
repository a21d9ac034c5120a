// Stand-in for the host platform's DynamicQueueManagerFactory: in-memory queues per region; a
// message is handed to a new instance of each consumer class of its queue, on the caller's thread.
// Messages for a queue without consumers are kept until a consumer is added or the queue deleted.
package kd.bos.mq.support.dynamic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;

public class DynamicQueueManagerFactory {
    private static final Map<String, DynamicQueueManager> REGIONS = new ConcurrentHashMap<>();

    public static DynamicQueueManager get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new Memory());
    }

    private static class Memory implements DynamicQueueManager {
        private final Map<String, QueueDef> queues = new ConcurrentHashMap<>();
        private final Map<String, List<Object>> pending = new ConcurrentHashMap<>();

        @Override
        public void add(QueueDef def, boolean start) {
            queues.put(def.getName(), def);
            List<Object> waiting = pending.remove(def.getName());
            if (start && waiting != null) {
                waiting.forEach(m -> deliver(def.getName(), m));
            }
        }

        @Override
        public boolean deleteQueue(String queueName) {
            pending.remove(queueName);
            return queues.remove(queueName) != null;
        }

        @Override
        public QueueDef getQueueDef(String queueName) {
            return queues.get(queueName);
        }

        @Override
        public void deliver(String queueName, Object message) {
            QueueDef def = queues.get(queueName);
            if (def == null || def.getConsumers().isEmpty()) {
                pending.computeIfAbsent(queueName, k -> new ArrayList<>()).add(message);
                return;
            }
            for (ConsumerDef c : def.getConsumers()) {
                try {
                    MessageConsumer consumer = (MessageConsumer) Class.forName(c.getClassName()).getDeclaredConstructor().newInstance();
                    consumer.onMessage(message, UUID.randomUUID().toString());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
