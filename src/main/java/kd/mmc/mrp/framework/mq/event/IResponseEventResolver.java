/*
 * Callback that handles a reply on the node that published the event.
 */
package kd.mmc.mrp.framework.mq.event;

/**
 * 在发布节点处理事件的应答
 */
public interface IResponseEventResolver {

    void resolve(MRPEvent event);
}
