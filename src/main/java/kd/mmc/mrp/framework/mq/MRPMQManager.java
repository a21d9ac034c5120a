/*
 * Tracks MRP calculation events per publishing thread and lets that thread block until replies
 * arrive. publishCalcEvent registers the event under the current thread id, together with its log
 * wrapper. It then either publishes the event to the shared queue or, when distribution mode is
 * off, runs it in-process through reflection. onMessage later removes the matching event, records
 * any failure, passes the reply to the thread's OnResponse and counts down the latch that
 * wait4Response sized to the outstanding events. The failure fields are shared by all threads;
 * markFailed, markManuTerminated and failed replies interrupt the recorded waiters, and throwError
 * turns the recorded state into an exception. Per-node control queues are created, published to
 * and deleted separately.
 */
package kd.mmc.mrp.framework.mq;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManager;
import kd.bos.mq.support.dynamic.DynamicQueueManagerFactory;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.integrate.KDCloudLogRecorder;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

import org.apache.log4j.Logger;

public class MRPMQManager implements IMRPEventManager {
    private static Logger logger = Logger.getLogger(MRPMQManager.class);
    private CalEnv ctx;
    /**
     * Threads to interrupt when a failure or manual stop is signalled; filled by wait4Response and
     * by local publishing, and left when wait4Response ends.
     */
    private final Set<Thread> waiters = ConcurrentHashMap.newKeySet();
    /**
     * Shared failure flag, read across threads without locking and reset by destroyEvent.
     */
    private volatile boolean failed = false;
    /**
     * Random id stamped on every published event; also used to deregister from MRPCalcManager once
     * no thread has pending events.
     */
    private String id;
    private volatile StackTraceElement[] errStack;
    private volatile String errMsg;
    /**
     * Publishing thread id mapped to (event id mapped to pending event); entries are removed as
     * replies arrive.
     */
    private final Map<Long, Map<String, MRPEvent>> calEvents;
    /**
     * Per-thread latch created in wait4Response and counted down by successful replies.
     */
    private Map<Long, CountDownLatch> thread2Latch = new ConcurrentHashMap<>();
    /**
     * Per-thread responders; a DefaultOnResponse is created on first use.
     */
    private Map<Long, OnResponse> resps = new ConcurrentHashMap<>();
    /**
     * Log wrapper captured on the publishing thread for each event and handed to the responder
     * when the reply arrives on another thread.
     */
    private Map<String, KDCloudLogRecorder.Wrapper> wrappers = new ConcurrentHashMap<>();
    /**
     * Event id mapped to publishing thread id, because replies are handled on consumer threads,
     * not the publisher's.
     */
    private Map<String, Long> evt2Thread = new ConcurrentHashMap<String, Long>();
    private MessagePublisher publisher;
    /**
     * One publisher per control queue name, created lazily.
     */
    private Map<String, MessagePublisher> controlPublisher;

    public MRPMQManager(CalEnv env, OnResponse resolver) {
        this.ctx = env;
        this.calEvents = new ConcurrentHashMap<>();
        this.id = UUID.randomUUID().toString();
        // Registers itself as the context's IMRPEventManager service.
        env.addService(IMRPEventManager.class, this);
        String mqName = "kd.mmc.mrp.calcnode.mrp_queue";
        this.publisher = MQFactory.get().createSimplePublisher("mmc", mqName);
        controlPublisher = new ConcurrentHashMap<>(2);
    }

    private MessagePublisher getMessagePublisher() {
        return this.publisher;
    }

    private String getManuStop() {
        return ResManager.loadKDString("手工关闭了。", "MRPMQManager_1", "mmc-mrp-mservice", new Object[0]);
    }

    private MessagePublisher getControlPublisher(MRPEvent event) {
        String queueName = getControllerQueueName(event);
        // computeIfAbsent opens at most one publisher per queue name.
        return this.controlPublisher.computeIfAbsent(queueName, k -> {
            return MQFactory.get().createSimplePublisher("mmc", queueName);
        });
    }


    /**
     * Skipped in lightweight deployment. The queue name joins this node's id and the context id in
     * the same pattern as getControllerQueueName, so control events addressed to this node reach a
     * consumer of the given class.
     */
    public void registControlQueue(IMRPEnvProvider ctx,
                                   Class<? extends MessageConsumer> clazz) {
        if (Instance.isLightWeightDeploy()) {
            return;
        }
        String mrpContextId = ctx.getMRPContextId();
        List<ConsumerDef> consumers = new ArrayList<>();
        ConsumerDef consumer = new ConsumerDef();
        consumer.setClassName(clazz.getName());
        consumers.add(consumer);
        QueueDef queueDef = new QueueDef();
        queueDef.setAppid("mrp");
        String ctrlQueueName = "kd.mmc.mrp.calcnode.mrp_queue." + MRPRuntimeConsts.NODE_ID + "." + mrpContextId;
        queueDef.setName(ctrlQueueName);
        queueDef.setConsumers(consumers);
        DynamicQueueManager queueManager = DynamicQueueManagerFactory.get("mmc");
        queueManager.add(queueDef, true);
    }

    /**
     * Deletes this node's control queue for the context, logs whether deletion succeeded, then
     * closes all publishers.
     */
    public void destroyMRPControllerMQ(String mrpContextId) {
        if (Instance.isLightWeightDeploy()) {
            return;
        }
        logger.warn("mrprunner-clear-mq-queue-data, mrpctx: " + mrpContextId);
        String queueName = "kd.mmc.mrp.calcnode.mrp_queue." + MRPRuntimeConsts.NODE_ID + "." + mrpContextId;
        QueueManager.getRealQueueName("mmc", queueName);
        DynamicQueueManager queueManager = DynamicQueueManagerFactory.get("mmc");
        boolean isOk = queueManager.deleteQueue(queueName);
        logger.warn(String.format("mrprunner-clear-mq-queue-data, mrpctx: %s, deleteQueue isOk: %s",
                mrpContextId, isOk));
        destroyPublisher(mrpContextId);
    }

    /**
     * After this call, publishCalcEvent in distribution mode publishes nothing, because the shared
     * publisher is null.
     */
    public void destroyPublisher(String mrpContextId) {
        if (this.publisher != null) {
            this.publisher.close();
            this.publisher = null;
        }
        if (this.controlPublisher != null) {
            for (MessagePublisher value : this.controlPublisher.values()) {
                value.close();
            }
            this.controlPublisher.clear();
        }
    }

    private String getControllerQueueName(MRPEvent event) {
        return "kd.mmc.mrp.calcnode.mrp_queue." + event.getNodeId() + "." + event.getMrpContextId();
    }

    /**
     * Returns at once if the current thread has no registered events.
     */
    public void wait4Response() {
        Long tId = Thread.currentThread().getId();
        Map<String, MRPEvent> events = this.calEvents.get(tId);
        if (events == null) {
            return;
        }
        // Fails fast, before waiting, if a failure was already recorded.
        if (isFailed()) {
            throwError(new RuntimeException(this.errMsg));
        }
        CountDownLatch latch = null;
        // Holding the events map while sizing the latch keeps onMessage from removing an event in
        // between. Replies that arrived earlier have already left the map, so they are not
        // counted.
        synchronized (events) {
            if (events.size() > 0) {
                MRPEvent next = events.values().iterator().next();
                String nodeId = next.getNodeId();
                logger.info(String.format("PUB:MRPMQManager:nodeId:%s;wait:%d;eventName:%s;context:%s", nodeId, events.size(), next.getClass().getSimpleName(), next.getMrpContextId()));
            }
            latch = new CountDownLatch(events.size());
            this.thread2Latch.put(tId, latch);
        }
        try {
            // MQ_TIMEOUT is read as a Long number of seconds.
            Long cfgValue = this.ctx.getCfgValue(EnvCfgItem.MQ_TIMEOUT);
            this.waiters.add(Thread.currentThread());
            boolean isWait = latch.await(cfgValue, TimeUnit.SECONDS);
            // A timeout is only logged; the method then returns normally with events still
            // unanswered.
            if (!isWait) {
                long remainEvtCnt = latch.getCount();
                logger.warn(String.format("MRPMQManager-wait-timeout-count:%s,context:%s", remainEvtCnt, this.ctx.getMRPContextId()));
            }
        } catch (InterruptedException e) {
            // An interrupt from a failure or manual stop becomes an exception through throwError.
            throwError(e);
            return;
        } finally {
            // Per-thread state is cleared whether the wait ended by count, timeout or exception.
            destroyEvent(tId);
            this.resps.remove(tId);
            this.waiters.remove(Thread.currentThread());
        }
    }

    /**
     * Failure fields are shared by every thread of this manager, so they are reset only when the
     * last thread's map is gone; then the manager also deregisters and forgets all event-to-thread
     * links.
     */
    private void destroyEvent(Long tId) {
        this.calEvents.remove(tId);
        this.thread2Latch.remove(tId);
        if (this.calEvents.isEmpty()) {
            this.failed = false;
            this.errMsg = null;
            this.errStack = null;
            MRPCalcManager.destroyEventManager(this.id);
            evt2Thread.clear();
        }
    }

    public void publishCalcEvent(MRPEvent event) {
        publishCalcEvent(event, true);
    }

    /**
     * With isDoRegist false the event is sent, but no thread tracks or waits for it.
     */
    public void publishCalcEvent(MRPEvent event, boolean isDoRegist) {
        event.setEventManagerId(this.id);
        event.setPublishTime(System.currentTimeMillis());
        MessagePublisher publisher = getMessagePublisher();
        // USE_DISTRIBUTION_MODE must hold a Boolean; it is unboxed here.
        boolean isDistribute = this.ctx.getCfgValue(EnvCfgItem.USE_DISTRIBUTION_MODE);
        if (isDoRegist) {
            Long tId = Thread.currentThread().getId();
            // Registration is done under the calEvents lock, the same lock onMessage and
            // getRemainEvtCount use for lookup.
            synchronized (this.calEvents) {
                Map<String, MRPEvent> events = this.calEvents.computeIfAbsent(tId, k -> new ConcurrentHashMap<>());
                events.put(event.getEventId(), event);
                this.evt2Thread.put(event.getEventId(), tId);
                this.wrappers.put(event.getEventId(), IMRPExecuteLogRecorder.LOCAL.get());
            }
            MRPCalcManager.registEventManager(this.ctx.getMRPContextId(), this);
        }
        if (isDistribute) {
            if (publisher != null) {
                publisher.publish(event);
            }
        } else {
            try {
                // Local mode calls the static resolveAlone(MRPEvent) on the current thread. The
                // thread is added to waiters so that failure signals interrupt it.
                this.waiters.add(Thread.currentThread());
                Class<?> wcls = Class.forName("kd.mmc.mrp.calcnode.framework.thread.MRPCalcWorker");
                wcls.getMethod("resolveAlone", new Class[]{MRPEvent.class}).invoke(null, event);
            } catch (Exception e) {
                // Any reflection or worker exception is passed to throwError.
                throwError(e);
            }
        }
    }


    /**
     * The exception is always stored in ThreadCache under "exception". The method throws only if a
     * message or failure has been recorded: the manual-stop message yields MRPManuStopException,
     * anything else yields KDBizException carrying the recorded message and stack.
     */
    private void throwError(Exception e) {
        ThreadCache.put("exception", e);
        if (this.errMsg == null && !isFailed()) {
            return;
        }
        if (StringUtils.equals(this.errMsg, getManuStop())) {
            throw new MRPManuStopException();
        }
        KDBizException error = new KDBizException(this.errMsg);
        if (this.errStack != null) {
            error.setStackTrace(this.errStack);
        }
        throw error;
    }

    /**
     * Adds a definition for the target node's control queue if none exists, then publishes to it.
     */
    public void publishControlEvent(MRPEvent event) {
        String queueName = getControllerQueueName(event);
        String queueRealName = QueueManager.getRealQueueName("mmc", queueName);
        QueueDef def = QueueManager.getQueueDefWithRealQueueName("mmc", queueRealName);
        if (def == null) {
            QueueDef queueDef = new QueueDef();
            queueDef.setAppid("mrp");
            queueDef.setName(queueName);
            QueueManager.add("mmc", queueDef, false);
        }
        MessagePublisher publisher = getControlPublisher(event);
        publisher.publish(event);
    }

    /**
     * The event is removed before the responder runs, so the remaining count excludes it. Once the
     * shared flag is failed, later replies are removed but neither handled nor counted down.
     */
    public void onMessage(MRPEvent event) {
        Long tId = this.evt2Thread.get(event.getEventId());
        Map<String, MRPEvent> events = null;
        synchronized (this.calEvents) {
            events = tId == null ? null : this.calEvents.get(tId);
        }
        // A reply that arrives after its thread stopped waiting has nobody left to answer.
        if (events == null) {
            return;
        }
        synchronized (events) {
            MRPEvent mrpEvent = events.remove(event.getEventId());
            if (mrpEvent != null) {
                String nodeId = mrpEvent.getNodeId();
                String eventId = mrpEvent.getEventId();
                logger.info(String.format("REC:MRPMQManager:nodeId:%s;eventId:%s;failed:%s;eventSize:%d;eventName:%s;context:%s", nodeId, eventId, String.valueOf(this.failed), events.size(), mrpEvent.getClass().getSimpleName(), mrpEvent.getMrpContextId()));
                if (!this.failed) {
                    // A reply counts as failed only when KEY_SERVICE_OK reads "false" in any case;
                    // a missing value reads "null" and counts as success.
                    // markFailed may set the flag meanwhile; a successful reply leaves it as it is.
                    if ("FALSE".equalsIgnoreCase(String.valueOf(event.getParam(MultiThreadCacheKey.KEY_SERVICE_OK)))) {
                        this.failed = true;
                        this.errMsg = (String) event.getParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION_DETAIL);
                        String exception = (String) event.getParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION);
                        if (null != exception) {
                            // The exception parameter is a JSON array of stack trace elements.
                            this.errStack = JSON.parseArray(exception, StackTraceElement.class).toArray(new StackTraceElement[0]);
                        }
                        interrupt();
                    }
                    event.setFailed(this.failed);
                    event.setRemainEvtCnt(events.size());
                    // The resolver and sub-step index come from the stored published event, not
                    // from the reply.
                    event.setResponseResolver(mrpEvent.getResponseResolver());
                    event.setSubStepIdx(mrpEvent.getSubStepIdx());
                    OnResponse resp = getOnResponse(tId);
                    // Removing the wrapper hands each one to a responder at most once.
                    resp.setLogWrapper(this.wrappers.remove(event.getEventId()));
                    resp.response(event);
                    CountDownLatch latch = this.thread2Latch.get(tId);
                    // Only successful replies count down; a failure releases the waiter by
                    // interrupt instead.
                    if (latch != null && !this.failed) {
                        latch.countDown();
                    }
                }
            }
        }
    }

    private void interrupt() {
        for (Thread waiter : this.waiters) {
            waiter.interrupt();
        }
    }

    /**
     * Size of the pending map for the thread that published the given event.
     */
    public int getRemainEvtCount(String eventId) {
        Long tId = this.evt2Thread.get(eventId);
        Map<String, MRPEvent> events = null;
        synchronized (this.calEvents) {
            events = tId == null ? null : this.calEvents.get(tId);
        }
        if (events == null) {
            return 0;
        }
        synchronized (events) {
            return events.size();
        }
    }

    /**
     * Null or empty arguments keep any previously recorded stack or message.
     */
    public void markFailed(StackTraceElement[] details, Object detailMsg) {
        logger.warn("mrprunner-failed-mark", new Throwable("mrprunner-failed-mark"));
        this.failed = true;
        if (details != null && details.length > 0) {
            this.errStack = details;
        }
        if (detailMsg != null) {
            this.errMsg = detailMsg.toString();
        }
        interrupt();
    }

    /**
     * throwError recognises this message and throws MRPManuStopException; the context is also
     * marked shut down.
     */
    public void markManuTerminated() {
        this.errMsg = getManuStop();
        this.ctx.setShutdown();
        interrupt();
    }

    public String getId() {
        return this.id;
    }

    public void setOnResponse(OnResponse response) {
        Long tId = Thread.currentThread().getId();
        this.resps.put(tId, response);
    }

    public OnResponse getOnResponse() {
        Long tId = Thread.currentThread().getId();
        synchronized (this) {
            return getOnResponse(tId);
        }
    }

    /**
     * Creates a DefaultOnResponse with the context and a new log recorder when the thread has
     * none, and keeps it for reuse.
     */
    private OnResponse getOnResponse(Long tId) {
        OnResponse resolver = this.resps.get(tId);
        if (resolver == null) {
            resolver = new DefaultOnResponse((IMRPEnvProvider) this.ctx, this.ctx.createLogRecorder());
            this.resps.put(tId, resolver);
        }
        return resolver;
    }

    public StackTraceElement[] getErrStack() {
        return this.errStack;
    }

    public String getErrMsg() {
        return this.errMsg;
    }

    public boolean isFailed() {
        return this.failed;
    }


}
