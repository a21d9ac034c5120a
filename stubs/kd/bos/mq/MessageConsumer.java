// Stand-in for the host platform's MessageConsumer: receives the messages of its queue.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId);
}
