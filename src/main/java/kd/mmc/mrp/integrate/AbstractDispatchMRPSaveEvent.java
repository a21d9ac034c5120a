/*
 * Publishes one data-save event per material to the MRP event manager, waits for the responses and
 * returns the response data count. Materials go out group by group in the order of the BOM table's
 * LLC list, followed by required materials found in no group. Subclasses decide for each material
 * whether to skip it and may add event parameters.
 */
package kd.mmc.mrp.integrate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IDispatchEvent;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.mq.DefaultOnResponse;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;

/**
 * 分发物料数据保存消息事件
 *
 */
public abstract class AbstractDispatchMRPSaveEvent implements IDispatchEvent {
    protected CalEnv ctx;
    protected String modelId;
    protected IMRPExecuteLogRecorder logRecorder;

    protected AbstractDispatchMRPSaveEvent(CalEnv ctx, String modelId) {
        this.ctx = ctx;
        this.modelId = modelId;
        // Resolved once per instance and attached to every published event.
        this.logRecorder = ctx.getService(IMRPExecuteLogRecorder.class);
    }

    /**
     * @return 返回响应的数据量
     */
    @Override
    public int dispatchEvent() {
        ResDataModelCollection resDataModel = ctx.getService(ResDataModelCollection.class);
        IMRPEventManager mqManager = ctx.getService(IMRPEventManager.class);
        // 获取物料LLC数据，按照LLC从小到大分发
        BOMStructDataTable table = resDataModel.getBom().getTable();
        List<Set<String>> llc2m = table.getLLC();
        Set<String> requireMaterials = new HashSet<>(table.getRequireMaterials());
        DefaultOnResponse onResponse = (DefaultOnResponse) mqManager.getOnResponse();
        // The counter is reset before publishing so the returned count reflects this dispatch.
        onResponse.resetStatsCount("RESPONSE_DATA_COUNT");
        // 按照需求物料的LLC从小到大分发拆分任务
        for (Set<String> ids : llc2m) {
            for (String id : ids) {
                if (isSkipDispatch(id)) {
                    continue;
                }
                MRPDataSaveEvent evt = new MRPDataSaveEvent();
                evt.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, id);
                saveEventSetPublicParams(evt);
                mqManager.publishCalcEvent(evt);
            }
            // Required materials already met in a group are removed, so the second loop publishes
            // only those found in no group. Example: groups [{A},{B,C}] and required {A,D} leave
            // only {D} for the second loop.
            requireMaterials.removeAll(ids);
        }
        // 分发不在LLC中的需求物料事件
        for (String id : requireMaterials) {
            if (isSkipDispatch(id)) {
                continue;
            }
            MRPDataSaveEvent evt = new MRPDataSaveEvent();
            evt.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, id);
            saveEventSetPublicParams(evt);
            mqManager.publishCalcEvent(evt);
        }
        // 等待返回
        mqManager.wait4Response();
        return onResponse.getStatsCount("RESPONSE_DATA_COUNT");
    }

    /**
     * 判断物料是否跳过派发事件
     * @param materialId 物料ID
     * @return true 表示不派发
     */
    protected abstract boolean isSkipDispatch(String materialId);

    /**
     * 公共消息事件参数设置
     * @param evt 具体执行事件
     */
    protected void saveEventSetPublicParams(MRPDataSaveEvent evt) {
        evt.setParam(MultiThreadCacheKey.KEY_MODEL_ID, modelId);
        evt.setMrpContextId(ctx.getMRPContextId());
        evt.setRecorder(logRecorder);
    }
}
