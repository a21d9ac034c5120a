/*
 * Callback for one event reply; setLogWrapper supplies the log entry the next response writes to.
 */
package kd.mmc.mrp.framework.mq;

import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.KDCloudLogRecorder;

/**
 * 计算事件应答的处理
 */
public interface OnResponse {

    void response(MRPEvent event);

    /**
     * 下一次 response 使用的日志分录, 即事件发布时发布线程的当前步骤
     */
    void setLogWrapper(KDCloudLogRecorder.Wrapper wrapper);
}
