package kd.mmc.mrp.framework;

/**
 * 分发计算事件
 */
public interface IDispatchEvent {

    /**
     * 分发事件并等待应答
     * @return 应答的数据量
     */
    int dispatchEvent();
}
