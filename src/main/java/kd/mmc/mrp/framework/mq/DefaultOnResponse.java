/*
 * Handles replies to published MRP calculation events. For each reply it adds the reply's save and
 * detail figures to running counters. Then, while holding the event manager's lock, it reads how
 * many events remain for the publishing thread, writes the remaining count, a status and the
 * elapsed minutes into the sub-step log, and calls event.onResponse(). response installs the
 * wrapper last given to setLogWrapper as the thread-local log wrapper for the call and restores
 * the previous one afterwards. The counters can be read or reset by the public field-name
 * constants.
 */
package kd.mmc.mrp.framework.mq;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.KDCloudLogRecorder;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

public class DefaultOnResponse implements OnResponse, IStats {
    private static Log logger = LogFactory.getLog(DefaultOnResponse.class);
    private IMRPExecuteLogRecorder logRecorder;
    private IMRPEnvProvider ctx;
    /**
     * Log wrapper for the next response call; MRPMQManager.onMessage sets it to the wrapper
     * captured when the event was published.
     */
    private KDCloudLogRecorder.Wrapper wrapper;

    public DefaultOnResponse(IMRPEnvProvider ctx, IMRPExecuteLogRecorder logRecorder) {
        this.ctx = ctx;
        this.logRecorder = logRecorder;
    }

    @Override
    public int getStatsCount(String fieldName) {
        // Matches the name against the five constants; any other name, including null, returns -1
        // so it cannot be mistaken for a zero count.
        if (RESPONSE_DATA_COUNT.equals(fieldName)) {
            return response_data_count;
        } else if (DETAIL_COUNT.equals(fieldName)) {
            return detail_count;
        } else if (DEPENDENT_COUNT.equals(fieldName)) {
            return dependent_count;
        } else if (REQUIRE_COUNT.equals(fieldName)) {
            return require_count;
        } else if (SUPPLY_COUNT.equals(fieldName)) {
            return supply_count;
        } else {
            return -1;
        }
    }

    @Override
    public void resetStatsCount(String... fieldNames) {
        // Each listed name resets one counter; names that match no constant are ignored.
        for (String fieldName : fieldNames) {
            if (RESPONSE_DATA_COUNT.equals(fieldName)) {
                response_data_count = 0;
            } else if (DETAIL_COUNT.equals(fieldName)) {
                detail_count = 0;
            } else if (DEPENDENT_COUNT.equals(fieldName)) {
                dependent_count = 0;
            } else if (REQUIRE_COUNT.equals(fieldName)) {
                require_count = 0;
            } else if (SUPPLY_COUNT.equals(fieldName)) {
                supply_count = 0;
            }
        }
    }

    @Override
    public void response(MRPEvent event) {
        // The previous thread-local wrapper is kept so the finally block can restore it even if
        // handling throws.
        KDCloudLogRecorder.Wrapper old = IMRPExecuteLogRecorder.LOCAL.get();
        try {
            IMRPExecuteLogRecorder.LOCAL.set(wrapper);
            // Serialises counter updates and log writes when several consumer threads share one
            // responder.
            synchronized (this) {
                responseImpl(event);
            }
        } finally {
            IMRPExecuteLogRecorder.LOCAL.set(old);
        }
    }

    private void responseImpl(MRPEvent event) {
        boolean failed = event.isFailed();
        // A recorder carried by the event takes precedence over the one given at construction.
        IMRPExecuteLogRecorder recorder = (event.getRecorder() == null) ? this.logRecorder : event.getRecorder();
        int logIdx = event.getSubStepIdx();
        long start = event.getPublishTime();
        // A missing material id becomes the text "null"; it is used only in log output.
        String materialId = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("mrprunner-saveplanorders-response, mid: %s, savecount: %s, evtId: %s, class: %s",
                    materialId,
                    event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT),
                    event.getEventId(), event.getClass()));
        }
        if (event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT) != null) {
            // The save count is converted through its string form, so it may arrive as a number or
            // a numeric string; non-numeric text throws NumberFormatException.
            Integer count = Integer.valueOf(String.valueOf(
                    event.getParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT)));
            response_data_count += count;
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                // The model id only selects which log tag is written; both branches log the same
                // figures.
                if ("po".equals(String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MODEL_ID)))) {
                    logger.warn(String.format("ctxid: %s, mrprunner-pocount-sum mid: %s, count: %s, sum-sount: %s",
                            ctx.getMRPContextId(), materialId, count, response_data_count));
                } else {
                    logger.warn(String.format("ctxid: %s, mrprunner-detail-sum mid: %s, count: %s, sum-sount: %s",
                            ctx.getMRPContextId(), materialId, count, response_data_count));
                }
            }
        }
        if (event.getParam(MultiThreadCacheKey.KEY_DETAILS) != null) {
            // The details JSON is positional: [require, supply, detail, dependent]. For example,
            // "[3,5,7,1]" adds 3 to require_count, 5 to supply_count, 7 to detail_count and 1 to
            // dependent_count. An array shorter than four elements throws.
            int[] details = JSON.parseObject(String.valueOf(event.getParam(MultiThreadCacheKey.KEY_DETAILS)),
                    int[].class);
            require_count += details[0];
            supply_count += details[1];
            detail_count += details[2];
            dependent_count += details[3];
        }
        String eventId = event.getEventId();
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("ctxid: %s, mrprunner-ctrl-node-receive: %s", event.getMrpContextId(), eventId));
        }
        // The remaining-event count is read under the manager's lock. onMessage removes this event
        // before calling response, so a result of 0 means this reply was the last one. For
        // example, with three events published, the third reply sees 0 and logs FINISHED.
        synchronized (ctx.getMQManager()) {
            int remainEvtCnt = ctx.getMQManager().getRemainEvtCount(event.getEventId());
            boolean lastEvent = remainEvtCnt == 0;
            String msg;
            // A failed reply is logged as ERROR_STOP even when it is the last event.
            if (failed) {
                msg = MRPExecuteStatus.ERROR_STOP.getAlias();
                String exception = (String) event.getParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION);
                // The detail message is written to the step log only when the reply also carries
                // exception text.
                if (null != exception) {
                    String errMsg = (String) event.getParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION_DETAIL);
                    recorder.updateStepLog("entrydetailmsg_tag", errMsg);
                }
            } else {
                if (lastEvent) {
                    msg = MRPExecuteStatus.FINISHED.getAlias();
                } else {
                    msg = MRPExecuteStatus.RUNNING.getAlias();
                }
            }
            recorder.updateSubStepLog(logIdx, "entrydetailmsg",
                    String.format(ResManager.loadKDString("剩余计算事件：%s", "DefaultOnResponse_0", "mmc-mrp-mservice", new Object[0]), remainEvtCnt));
            recorder.updateSubStepLog(logIdx, "entryresult", msg);
            long now = System.currentTimeMillis();
            // Elapsed minutes since publishing; for example, 90000 ms gives 90000 / 1000 / 60 =
            // 1.5.
            double time = (now - start) / 1000.0 / 60.0;
            recorder.updateSubStepLog(logIdx, "entryoperatmin", time);
            recorder.saveStepLog(false);
            event.onResponse();
        }
    }


    /**
     * Running totals accumulated across responses until resetStatsCount clears them.
     */
    private int response_data_count;
    private int detail_count;
    private int dependent_count;
    private int require_count;
    private int supply_count;
    /**
     * Keys accepted by getStatsCount and resetStatsCount.
     */
    public final static String RESPONSE_DATA_COUNT = "RESPONSE_DATA_COUNT";
    public final static String DETAIL_COUNT = "DETAIL_COUNT";
    public final static String DEPENDENT_COUNT = "DEPENDENT_COUNT";
    public final static String REQUIRE_COUNT = "REQUIRE_COUNT";
    public final static String SUPPLY_COUNT = "SUPPLY_COUNT";

    @Override
    public void setLogWrapper(KDCloudLogRecorder.Wrapper wrapper) {
        this.wrapper = wrapper;
    }
}
