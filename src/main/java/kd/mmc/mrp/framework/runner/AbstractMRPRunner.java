/*
 * Template for an MRP runner: the final run method fixes the order of work, and subclasses supply
 * step preparation, controller-queue setup and the calculation itself. run keeps the context in a
 * field and takes the plan's data mutex. It then sets up MQ only when MRPUtil reports MQ mode,
 * registers the runner with MRPCalcManager by context id, and prepares and runs the steps. Static
 * helpers release a plan's mutex from outside a runner and mark that plan's running calculations
 * as manually terminated.
 */
package kd.mmc.mrp.framework.runner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.MRPCalcStateManager;
import kd.mmc.mrp.utils.MRPUtil;

import org.apache.log4j.Logger;

public abstract class AbstractMRPRunner implements IMRPRunner {

    private static Logger logger = Logger.getLogger(AbstractMRPRunner.class);
    protected IMRPEnvProvider ctx;
    private static String ipAddress;

    public static final String RESPONSE_DATA_COUNT = "RESPONSE_DATA_COUNT";

    public static final String DETAIL_COUNT = "DETAIL_COUNT";
    public static final String DEPENDENT_COUNT = "DEPENDENT_COUNT";
    public static final String REQUIRE_COUNT = "REQUIRE_COUNT";
    public static final String SUPPLY_COUNT = "SUPPLY_COUNT";

    /**
     * 获取互斥锁后准备计算步骤并执行计算，出现异常时释放互斥锁
     */
    @Override
    public final void run(IMRPEnvProvider ctx) {
        logger.warn(String.format("runlog: %s, ctxid: %s, mrprunner-main-inst, ip: %s",
                ctx.getRunLogNumber(), ctx.getMRPContextId(), getIP()));
        // ctx must be set before requireMutex, which reads the plan id and plan entity from it.
        this.ctx = ctx;
        this.requireMutex();
        // Any error or exception after the mutex is taken releases the mutex and is rethrown
        // unchanged. A normal return leaves the mutex held.
        try {
            if (MRPUtil.isByMQ()) {
                this.initMRPControllerMQ();
            }
            MRPCalcManager.registRunner(ctx.getMRPContextId(), this);
            java.util.List<IMRPStep> steps = this.prepareCalcSteps();
            this.calc(steps);
        } catch (Throwable e) {
            releaseMutex();
            throw e;
        }
    }

    /**
     * 获取本机ip地址，首次获取后缓存
     *
     * @return 本机ip地址
     */
    public static String getIP() {
        // The address is looked up on first use and then kept in a static field shared by all
        // runners in the JVM.
        if (ipAddress != null) {
            return ipAddress;
        }
        ipAddress = NetAddressUtils.getLocalIpAddress();
        return ipAddress;
    }

    protected abstract java.util.List<IMRPStep> prepareCalcSteps();

    public abstract void initMRPControllerMQ();

    protected abstract void calc(java.util.List<IMRPStep> steps);

    protected void requireMutex() {
        String planId = ctx.getPlanId();
        // The lock is taken on the plan id for the entity named in the run log model, in group
        // mmc.mrp with the edit action. On refusal the run log is deleted and an MRPBizException
        // carrying the run log number is thrown, so run never reaches its try block.
        if (!MutexFactory.createDataMutex().require(planId, "mmc.mrp", this.getPlanEntity(), "edit", true)) {
            ctx.createLogRecorder().deleteRunLog();
            throw new MRPBizException(Errors.getFailedRequestMutex(), ctx.getRunLogNumber());
        }
        // The context is published only once the lock is held, and releaseMutex removes it again.
        MRPCalcManager.setContext(ctx);
    }

    /**
     * <pre>
     * 释放方案的互斥锁，并将运行中的计算日志标记为手工终止
     * 默认实体：mrp_planprogram
     *
     * 这里会有时序的问题
     * 有可能出现运行实例状态未来得及修改，其他线程有就进入此方法
     * 从而导致运行实例状态误操作为计算终止的问题
     * </pre>
     *
     * @param planId 方案id
     */
    public static void clearMutexByPlanId(String planId) {
        clearMutexByPlanId(planId, "mrp_planprogram");
    }

    public static void clearMutexByPlanId(String planId, String entityName) {
        // Null or empty plan ids are ignored. Otherwise planId must parse as a long for the log
        // query below.
        if (StringUtils.isEmpty(planId)) {
            return;
        }

        MutexFactory.createDataMutex().release(planId, entityName, "edit");

        DynamicObjectCollection logs = ORM.create().query(
                "mrp_caculate_log",
                "id, mrpid",
                new QFilter[]{new QFilter("plangram", "=", Long.valueOf(planId)),
                        new QFilter("calculatestatus", "=", MRPExecuteStatus.RUNNING.getValue())});
        // Each running log's mrpid is marked manually terminated. With no running logs the loop
        // does nothing.
        for (DynamicObject log : logs) {
            String ctxId = log.getString("mrpid");
            MRPCalcStateManager.setManuTerminated(ctxId);
        }
    }

    /**
     * Needs ctx, which run sets. The context is unregistered first, then the lock is released for
     * the same plan id and entity used in requireMutex.
     */
    public void releaseMutex() {
        MRPCalcManager.removeContext(ctx.getMRPContextId());
        String planId = ctx.getPlanId();
        String planEntity = this.getPlanEntity();
        MutexFactory.createDataMutex().release(planId, planEntity, "edit");
    }

    private String getPlanEntity() {
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        return runLogModel.getPlanEntity();
    }
}
