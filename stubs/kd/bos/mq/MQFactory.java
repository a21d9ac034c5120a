// Stand-in for the host platform's MQFactory: publishers over the in-memory queues of
// DynamicQueueManagerFactory (no broker).
package kd.bos.mq;

import kd.bos.mq.support.dynamic.DynamicQueueManagerFactory;

/**
 * publish runs the consumers before it returns, unlike a broker; with no consumers, messages wait.
 */
public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queueName) {
        return new MessagePublisher() {
            private boolean closed;

            @Override
            public void publish(Object message) {
                if (closed) {
                    throw new IllegalStateException("publisher closed: " + queueName);
                }
                DynamicQueueManagerFactory.get(region).deliver(queueName, message);
            }

            @Override
            public void close() {
                closed = true;
            }
        };
    }
}
