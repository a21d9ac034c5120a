/*
 * Deletes RabbitMQ control queues left behind by MRP calculation runs, either inline or as a
 * one-off task on the thread pool. clearUnRelatedQueues stores the day span in a field before
 * dispatching, so run and newClearMethod read it from there. newClearMethod queries the
 * calculation log twice. The first query finds finished or stopped runs started in the two days
 * before today. The second finds runs still marked running that started between two days and the
 * day span earlier. For each row, mqDelete builds a queue name from its node and context ids and
 * deletes that queue.
 */
package kd.mmc.mrp.framework.mq.rabbit;

import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManagerFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.MRPUtil;

import org.apache.log4j.Logger;

/**
 * 处理rabbit mq
 */
public class RabbitMQEnvProvider implements Runnable {
    private static Logger logger = Logger.getLogger(RabbitMQEnvProvider.class);
    private int mqClearDaySpan = 10;

    /**
     * 清理恶性积压的队列，条件：<br>
     * <div>1. 任务状态已完成、已中止、手工终止，开始时间在今天之前的两天内</div>
     * <div>2. 任务状态运行中，开始时间早于今天之前两天，且在清理天数范围内</div>
     *
     * @param daySpan 清理天数范围
     * @param inNewThread 是否在新线程中执行
     */
    public void clearUnRelatedQueues(int daySpan, boolean inNewThread) {
        // The span must be written before the task is queued, because run reads this field rather
        // than a parameter. The default span is 10.
        this.mqClearDaySpan = daySpan;
        if (inNewThread) {
            ThreadPools.executeOnceIncludeRequestContext("MRP-Ctrl-Queue-Clear", this);
        } else {
            this.newClearMethod();
        }
    }

    @Override
    public void run() {
        this.newClearMethod();
    }

    protected void newClearMethod() {
        ORM orm = ORM.create();
        SimpleDateFormat format = MRPUtil.createSimpleDateFormat();
        long today;
        long before;
        try {
            // Formatting and then parsing the current time drops whatever the MRPUtil format does
            // not keep, so today is truncated to that format's precision.
            today = format.parse(format.format(new Date())).getTime();
            // The long literal keeps the product in long arithmetic. With a span of 10, before =
            // today − 10 × 86,400,000 = today − 864,000,000 ms.
            before = today - mqClearDaySpan * (24 * 3600 * 1000L);
        } catch (Throwable throwable) {
            logger.error("mrprunner-clear-ctrl-queue-failed", throwable);
            return;
        }
        java.util.HashSet<String> status = new java.util.HashSet<>();
        status.add(MRPExecuteStatus.ERROR_STOP.getValue());
        status.add(MRPExecuteStatus.MANU_STOP.getValue());
        status.add(MRPExecuteStatus.FINISHED.getValue());
        Channel c = null;
        try {
            // First window: start date in [today − 2 days, today) and status error stop, manual
            // stop or finished.
            try (DataSet ds = orm.queryDataSet(RabbitMQEnvProvider.class.getName(),
                    "mrp_caculate_log", "mrpid,machineid",
                    new QFilter[]{
                            new QFilter("startdate", "<", new Date(today)),
                            new QFilter("startdate", ">=", new Date(today - 24 * 2 * 3600 * 1000L)),
                            new QFilter("calculatestatus", "in", status)})) {
                c = ChannelFactory.getChannel("mmc");
                while (ds.hasNext()) {
                    Row next = ds.next();
                    mqDelete(c, next);
                }
            }
        } catch (Throwable throwable) {
            logger.error("mrprunner-clear-ctrl-queue-failed", throwable);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException | TimeoutException e) {
                    logger.error("mrprunner-clear-ctrl-queue-failed", e);
                }
            }
        }
        // This query sits in its own try, so a failure in the first window still lets this second
        // window run.
        try {
            // Second window: runs still marked running whose start date is in [before, today − 2
            // days). With a span of 2 days or less this range is empty and nothing is deleted.
            try (DataSet ds = orm.queryDataSet(RabbitMQEnvProvider.class.getName(),
                    "mrp_caculate_log", "mrpid,machineid",
                    new QFilter[]{
                            new QFilter("startdate", "<", new Date(today - 24 * 2 * 3600 * 1000L)),
                            new QFilter("startdate", ">=", new Date(before)),
                            new QFilter("calculatestatus", "=", MRPExecuteStatus.RUNNING.getValue())})) {
                while (ds.hasNext()) {
                    Row next = ds.next();
                    mqDelete(c, next);
                }
            }
        } catch (Throwable throwable) {
            logger.error("mrprunner-clear-ctrl-queue-failed", throwable);
        }
    }

    /**
     * 删除mq队列
     */
    private void mqDelete(Channel c, Row next) {
        String ctxId = next.getString("mrpid");
        String nodeId = next.getString("machineid");
        // For machineid n1 and mrpid 42 the name is kd.mmc.mrp.calcnode.mrp_queue.n1.42. The real
        // name from QueueManager is only logged, while deleteQueue receives the plain name.
        String ctrlQueueName = "kd.mmc.mrp.calcnode.mrp_queue." + nodeId + "." + ctxId;
        String name = QueueManager.getRealQueueName("mmc", ctrlQueueName);
        logger.warn("mrprunner-clear-mq-queue-data, mrpctx: " + name);
        boolean isOk = DynamicQueueManagerFactory.get("mmc").deleteQueue(ctrlQueueName);
        logger.warn(String.format("mrprunner-mq-clear-result, qn: %s, isdeleted: %s", name, isOk));
    }
}
