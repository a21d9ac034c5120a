/*
 * A sub-step with a log name that returns the data amount it processed.
 */
package kd.mmc.mrp.framework.step;

/**
 * 步骤的子步骤, 在步骤主体之后按顺序执行
 */
public interface IMRPSubStep {

    /**
     * 子步骤日志的名称
     */
    String getDesc();

    IMRPResult execute();
}
