package kd.mmc.mrp.framework;

import java.util.Date;

import kd.mmc.mrp.integrate.KDCloudLogRecorder;

/**
 * 运行日志记录器: 一条运行日志, 其下按步骤和子步骤记录分录
 */
public interface IMRPExecuteLogRecorder {

    /**
     * 当前线程正在记录的步骤分录及其子步骤; 事件应答在其他线程处理时, 由发布线程的值临时替换
     */
    ThreadLocal<KDCloudLogRecorder.Wrapper> LOCAL = new ThreadLocal<>();

    /**
     * 保存运行日志; 重运行时清除原有的步骤分录
     */
    void initMRPRunLog();

    void updateRunLog(String key, Object value);

    void deleteRunLog();

    Date getLogStartDate();

    /**
     * 新建步骤分录, 并设为当前步骤
     */
    void createStepLog(int stepIdx, String stepDesc);

    /**
     * 当前步骤的序号
     */
    int getLogIdx();

    void updateStepLog(String key, Object value);

    /**
     * 当前步骤的执行结果
     */
    String getLogEntryStatus();

    /**
     * 排队写入运行日志; isClear 为 true 时结束当前步骤
     */
    void saveStepLog(boolean isClear);

    /**
     * 在当前步骤下新建子步骤分录
     */
    void createSubStepLog(int stepIdx, String stepDesc, int parentStepLevel);

    /**
     * stepIdx 为子步骤在当前步骤下的创建位置
     */
    void updateSubStepLog(int stepIdx, String key, Object value);
}
