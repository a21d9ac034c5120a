/*
 * Defines four ordered steps (initialize, fetch resources, balance supply and demand, save
 * results) and runs them under a run log. calc marks the log running, starts a master-check
 * thread, and executes the steps in order. It records FINISHED, MANU_STOP or ERROR_STOP. In a
 * finally block it stops the checker, writes the end status and date, closes the current step,
 * removes the control queue, and releases the mutex, whether the run succeeds or fails.
 */
package kd.mmc.mrp.framework.runner;

import java.util.ArrayList;
import java.util.List;

import kd.mmc.mrp.calcnode.framework.thread.MRPCalcWorker;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.mq.MRPControllerConsumer;
import kd.mmc.mrp.framework.mq.MRPMQManager;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.framework.step.MRPStep;
import kd.mmc.mrp.integrate.DispatchMRPSavePlanOrderDataEvent;
import kd.mmc.mrp.integrate.DispatchMRPSaveProcessDataEvent;
import kd.mmc.mrp.integrate.DispatchMRPSaveReserveRelationDataEvent;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.MRPCalcStateManager;

/**
 * MRP运算的执行者: 初始化环境, 获取资源数据, 计算供需平衡, 保存计算结果.
 * 运行日志开始时置为运行中, 按结果置为完成/异常终止/手工终止; 结束时注销控制队列并释放互斥锁.
 */
public class MRPRunner extends AbstractMRPRunner {

    @Override
    protected List<IMRPStep> prepareCalcSteps() {
        List<IMRPStep> steps = new ArrayList<>();
        // initRuntimeEnv loads the system configuration itself, so preLoadSysConfiguration is not called again
        steps.add(new MRPStep(ctx, "初始化运行环境", "MRPRunner_0", () -> ctx.initRuntimeEnv() + ctx.initWorkCalendars()));
        steps.add(new MRPStep(ctx, "获取资源数据", "MRPRunner_1", () -> {
            IMRPExecuteLogRecorder lr = ctx.createLogRecorder();
            // BOM data is built first and is not counted; the + operands then run left to right:
            // material table, then require data, then supply data.
            ctx.createBOMDatas(lr);
            return ctx.createMaterialTableDatas() + ctx.createRequireDatas(lr) + ctx.createSupplyDatas(lr);
        }));
        steps.add(new MRPStep(ctx, "计算供需平衡", "MRPRunner_2", () -> MRPCalcWorker.calcBalance(ctx)));
        steps.add(new MRPStep(ctx, "保存计算结果", "MRPRunner_3", () -> {
            // Balance detail mappings are saved and the saver's result is cached before the calc
            // details are saved and the save events dispatched.
            MRPCalcWorker.cacheResults(ctx, ctx.createMappingSaver().saveMapping(ctx, ctx.calcBalanceDetails().getMappings()));
            ctx.saveCalcDetails();
            new DispatchMRPSaveProcessDataEvent(ctx, ctx.getDetailId(), "mrp_calcdetail").dispatchEvent();
            new DispatchMRPSaveReserveRelationDataEvent(ctx, MRPCalcWorker.RESERVE_ENTITY).dispatchEvent();
            // Only the plan order dispatch count becomes this step's data amount.
            return new DispatchMRPSavePlanOrderDataEvent(ctx, ((RequireDataModel) ctx.getService(RequireDataModel.class)).getOutputType()).dispatchEvent();
        }));
        return steps;
    }

    @Override
    public void initMRPControllerMQ() {
        ((MRPMQManager) ctx.getMQManager()).registControlQueue(ctx, MRPControllerConsumer.class);
    }

    @Override
    protected void calc(List<IMRPStep> steps) {
        IMRPExecuteLogRecorder lr = ctx.createLogRecorder();
        lr.updateRunLog("calculatestatus", MRPExecuteStatus.RUNNING.getValue());
        // The status is set to RUNNING before initMRPRunLog, so the saved log starts as running.
        lr.initMRPRunLog();
        // Only manual termination acts, by marking the MQ manager; the other callbacks do nothing.
        MRPCalcStateManager state = new MRPCalcStateManager(ctx.getMRPContextId(), new MRPCalcStateManager.CallBack() {
            public void workerTerminated() {
            }

            public void masterTerminated() {
            }

            public void masterLost() {
            }

            public void manuTerminated() {
                ((MRPMQManager) ctx.getMQManager()).markManuTerminated();
            }
        });
        state.startMasterCheckThread();
        // Starts as ERROR_STOP, so any exception other than a manual stop leaves the log in error
        // state.
        MRPExecuteStatus status = MRPExecuteStatus.ERROR_STOP;
        try {
            for (int i = 0; i < steps.size(); i++) {
                // Progress is an integer percentage; with four steps the values are 25, 50, 75,
                // 100.
                steps.get(i).createStepLog(i + 1, (i + 1) * 100 / steps.size());
                steps.get(i).execute();
            }
            status = MRPExecuteStatus.FINISHED;
        } catch (MRPManuStopException e) {
            status = MRPExecuteStatus.MANU_STOP;
            // The status is recorded, then the exception is rethrown to the caller.
            throw e;
        } finally {
            state.stopMasterWorker();
            lr.updateRunLog("calculatestatus", status.getValue());
            lr.updateRunLog("enddate", new java.util.Date());
            // true ends the current step's log entry.
            lr.saveStepLog(true);
            ((MRPMQManager) ctx.getMQManager()).destroyMRPControllerMQ(ctx.getMRPContextId());
            releaseMutex();
        }
    }
}
