package kd.mmc.mrp.framework.mq;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * 计算事件的发布与应答等待; 事件按发布线程登记, wait4Response 只等待当前线程发布的事件
 */
public interface IMRPEventManager {

    void publishCalcEvent(MRPEvent event);

    /**
     * 阻塞到当前线程发布的事件全部应答、失败或超时
     */
    void wait4Response();

    /**
     * @return 发布该事件的线程尚未应答的事件数
     */
    int getRemainEvtCount(String eventId);

    /**
     * @return 当前线程的应答处理器
     */
    OnResponse getOnResponse();
}
