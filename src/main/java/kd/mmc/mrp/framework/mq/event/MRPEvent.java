/*
 * Carries one MRP message between calculation nodes, with routing ids, a keyed bag of serializable
 * parameters and fields for failure state, remaining event count and publish time. Most setters
 * return the event itself so calls can be chained. The recorder, sub-step index and response
 * resolver are transient and live only in the local JVM. onResponse passes the event to the
 * resolver when one has been set.
 */
package kd.mmc.mrp.framework.mq.event;

import java.io.Serializable;
import java.util.UUID;

import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * mrp事件
 */
public class MRPEvent implements Serializable {

    private static final long serialVersionUID = 1L;
    private String nodeId;
    private String replyNodeId;
    private String mrpContextId;
    /**
     * 事件管理者的id
     */
    private String eventManagerId;
    private String eventId;
    /**
     * Keys are MultiThreadCacheKey and values must be Serializable so the whole map travels with
     * the event. getAllParams returns this same map, so writes through it change the event.
     */
    private java.util.HashMap<MultiThreadCacheKey, Serializable> params = new java.util.HashMap<>();
    private int failedCount = 0;
    /**
     * Stays -1 until setFailedReason is called, while failedCount starts at 0.
     */
    private int failedReason = -1;
    /**
     * These transient fields are not serialized. After deserialization recorder and resolver are
     * null and subStepIdx is 0, so they must be set again on the receiving side before use.
     */
    private transient IMRPExecuteLogRecorder recorder;
    private transient int subStepIdx;
    private transient IResponseEventResolver resolver;
    private boolean isFailed;
    private int remainEvtCnt;
    private long publishTime;

    /**
     * Each new event gets this JVM's node id and a fresh random UUID as eventId. setEventId can
     * later replace that id.
     */
    public MRPEvent() {
        this.nodeId = MRPRuntimeConsts.NODE_ID;
        this.eventId = UUID.randomUUID().toString();
    }

    public String getNodeId() {
        return this.nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setReplyNodeId(String replyNodeId) {
        this.replyNodeId = replyNodeId;
    }

    public String getReplyNodeId() {
        return this.replyNodeId;
    }

    public String getMrpContextId() {
        return this.mrpContextId;
    }

    public MRPEvent setMrpContextId(String mrpContextId) {
        this.mrpContextId = mrpContextId;
        return this;
    }

    public Serializable getParam(MultiThreadCacheKey key) {
        return this.params.get(key);
    }

    public MRPEvent setParam(MultiThreadCacheKey key, Serializable value) {
        this.params.put(key, value);
        return this;
    }

    public java.util.HashMap<MultiThreadCacheKey, Serializable> getAllParams() {
        return this.params;
    }

    public int getFailedCount() {
        return this.failedCount;
    }

    public MRPEvent setFailedCount(int failedCount) {
        this.failedCount = failedCount;
        return this;
    }

    public int getFailedReason() {
        return this.failedReason;
    }

    public MRPEvent setFailedReason(int failedReason) {
        this.failedReason = failedReason;
        return this;
    }

    public MRPEvent setEventId(String eventId) {
        this.eventId = eventId;
        return this;
    }

    public String getEventId() {
        return this.eventId;
    }

    public void setRecorder(IMRPExecuteLogRecorder recorder) {
        this.recorder = recorder;
    }

    public IMRPExecuteLogRecorder getRecorder() {
        return this.recorder;
    }

    public int getSubStepIdx() {
        return subStepIdx;
    }

    public void setSubStepIdx(int subStepIdx) {
        this.subStepIdx = subStepIdx;
    }

    public void setResponseResolver(IResponseEventResolver rsv) {
        this.resolver = rsv;
    }

    public IResponseEventResolver getResponseResolver() {
        return this.resolver;
    }

    /**
     * Does nothing while no resolver is set. Right after deserialization that is always the case
     * until setResponseResolver is called.
     */
    public void onResponse() {
        if (this.resolver != null) {
            this.resolver.resolve(this);
        }
    }

    public String getEventManagerId() {
        return eventManagerId;
    }

    public void setEventManagerId(String eventManagerId) {
        this.eventManagerId = eventManagerId;
    }

    public boolean isFailed() {
        return isFailed;
    }

    public void setFailed(boolean failed) {
        isFailed = failed;
    }

    public int getRemainEvtCnt() {
        return remainEvtCnt;
    }

    public void setRemainEvtCnt(int remainEvtCnt) {
        this.remainEvtCnt = remainEvtCnt;
    }

    public long getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(long publishTime) {
        this.publishTime = publishTime;
    }
}
