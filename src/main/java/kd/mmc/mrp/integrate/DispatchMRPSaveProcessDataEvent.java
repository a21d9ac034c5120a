/*
 * Dispatches process data save events per material and adds the detail head ID to each event on
 * top of the common parameters.
 */
package kd.mmc.mrp.integrate;

import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * 分发物料的过程数据消息事件
 *
 */
public class DispatchMRPSaveProcessDataEvent extends AbstractDispatchMRPSaveEvent {
    /**
     * The same value is set on every event this dispatcher publishes.
     */
    private final Long detailId;

    public  DispatchMRPSaveProcessDataEvent(CalEnv ctx, Long detailId, String modelId) {
        super(ctx, modelId);
        this.detailId = detailId;
    }

    /**
     * 平衡拆分数量（无缓存时取物料明细数量）不大于0时跳过
     *
     * @param material 物料ID
     */
    @Override
    protected boolean isSkipDispatch(String material) {
        Object splitCount = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getBalanceSplitKey(ctx.getMRPContextId(), material));
        int size = 0;
        if (splitCount == null) {
            // Without a cached balance split count, the number of cached material detail rows
            // decides instead. Example: no cache entry and 2 detail rows dispatches, while a
            // cached "0" skips even if details exist.
            List<Map<String, Object>> datas = MRPCacheManager.getInst().getMaterialDetails(ctx, material);
            size = datas.size();
        } else {
            size = Integer.parseInt(String.valueOf(splitCount));
        }
        return size <= 0;
    }

    /**
     * 公共消息事件参数设置
     *
     * @param evt 具体执行事件
     */
    @Override
    protected void saveEventSetPublicParams(MRPDataSaveEvent evt) {
        super.saveEventSetPublicParams(evt);
        // 设置明细头ID
        evt.setParam(MultiThreadCacheKey.KEY_PO_HEAD_ID, detailId);
    }
}
