/*
 * Base class for an MRP step that logs its own run. createStepLog must be called before execute,
 * because it creates the log recorder that execute writes to and adds one sub-step log line per
 * sub-step. execute runs innerExecute and then each sub-step in list order, and records the
 * outcome. In every case it then writes the data amount, elapsed minutes and progress, saves the
 * log and calls doFinally.
 */
package kd.mmc.mrp.framework.step;

import java.util.List;
import java.util.Locale;

import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.MRPUtil;

public abstract class AbstractMRPStep implements IMRPStep {
    /** 运行上下文 */
    protected IMRPEnvProvider ctx;
    /** 日志记录处理 */
    protected IMRPExecuteLogRecorder lr;
    /** 数据量 */
    protected int dataAmount = 0;
    /**
     * Position of this step, also used as the parent index for its sub-step log lines.
     */
    protected int stepIdx = 0;
    private int percent = 0;
    protected String stepDesc = null;

    protected AbstractMRPStep(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    @Override
    public IMRPEnvProvider getMRPContext() {
        return ctx;
    }

    @Override
    public final void createStepLog(int stepIdx, int percent) {
        this.stepIdx = stepIdx;
        this.percent = percent;
        lr = ctx.createLogRecorder();
        lr.createStepLog(stepIdx, getStepDesc());

        List<IMRPSubStep> subs = getSubSteps();
        if (subs != null) {
            for (int i = 0; i < subs.size(); i++) {
                IMRPSubStep sub = subs.get(i);
                lr.createSubStepLog(i, sub.getDesc(), stepIdx);
            }
        }
    }

    @Override
    public final void execute() {
        long start = System.currentTimeMillis();
        try {
            lr.updateStepLog("entryresult", MRPExecuteStatus.RUNNING.getAlias());
            try {
                executeWithSubs();
            } catch (Throwable e) {
                // MANU_STOP is recorded for a manual stop exception and ERROR_STOP for anything
                // else; the stack trace is logged and the throwable is rethrown.
                MRPExecuteStatus status = MRPExecuteStatus.ERROR_STOP;
                if (e instanceof MRPManuStopException) {
                    status = MRPExecuteStatus.MANU_STOP;
                }
                lr.updateStepLog("entryresult", status.getAlias());
                lr.updateStepLog("entrydetailmsg_tag", MRPUtil.getStackTrace(e));
                throw e;
            }
            // FINISHED is written only when the status is still empty or RUNNING, so a status set
            // during the work is kept.
            String status = lr.getLogEntryStatus();
            if(status == null || status.isEmpty() || status.equalsIgnoreCase(MRPExecuteStatus.RUNNING.getAlias())){
                lr.updateStepLog("entryresult", MRPExecuteStatus.FINISHED.getAlias());
            }
        } finally {
            lr.updateStepLog("entryprocessdata", dataAmount);
            // Example: 90000 ms gives 90000 / 1000 / 60 = 1.5 minutes.
            double minutes = ((System.currentTimeMillis() - start) / 1000.0 / 60.0);
            lr.updateStepLog("entryoperatmin", minutes);
            lr.updateRunLog("calculatepro", percent);
            lr.saveStepLog(true);
            doFinally();
        }
    }

    private void executeWithSubs() {
        innerExecute();

        List<IMRPSubStep> subs = getSubSteps();
        if (subs != null) {
            for (int i = 0; i < subs.size(); i++) {
                IMRPSubStep sub = subs.get(i);
                // Sub-step i's data amount goes to the log line created for index i in
                // createStepLog.
                IMRPResult result = sub.execute();
                lr.updateSubStepLog(i, "entryprocessdata", result.getDataAmount());
            }
        }
    }

    protected abstract void innerExecute();

    @Override
    public List<IMRPSubStep> getSubSteps() {
        return null;
    }

    @Override
    public void setStepDescByNodeName(String nodeName) {
        this.stepDesc = nodeName;
    }

    @Override
    public String getStepDesc() {
        // A name set through setStepDescByNodeName takes precedence over the Chinese locale
        // description.
        String fixedStepDesc = getStepDesc(Locale.CHINESE);
        return this.stepDesc == null ? fixedStepDesc : this.stepDesc;
    }
}
