/*
 * Receives replies on the control queue and passes each one to the event manager registered on
 * this node under the event's context id.
 */
package kd.mmc.mrp.framework.mq;

import kd.bos.mq.MessageConsumer;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;

/**
 * 控制队列的消费者: 把计算节点的应答交给本节点登记在该上下文下的事件管理者
 */
public class MRPControllerConsumer implements MessageConsumer {

    @Override
    public void onMessage(Object message, String messageId) {
        // Assumes every message on this queue is an MRPEvent.
        MRPEvent event = (MRPEvent) message;
        MRPMQManager manager = MRPCalcManager.getEventManager(event.getMrpContextId());
        // A reply for a context with no manager registered on this node is dropped.
        if (manager != null) {
            manager.onMessage(event);
        }
    }
}
