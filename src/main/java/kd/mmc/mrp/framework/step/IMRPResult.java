package kd.mmc.mrp.framework.step;

/**
 * 子步骤的执行结果
 */
public interface IMRPResult {

    /**
     * 处理的数据量
     */
    int getDataAmount();
}
