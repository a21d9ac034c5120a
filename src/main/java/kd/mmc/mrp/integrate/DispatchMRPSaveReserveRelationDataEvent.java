/*
 * Dispatches reserve relation save events only for materials with a cached reserve split count
 * above zero.
 */
package kd.mmc.mrp.integrate;

import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;

/**
 * 分发物料的预留关系消息事件
 *
 */
public class DispatchMRPSaveReserveRelationDataEvent extends AbstractDispatchMRPSaveEvent {
    public  DispatchMRPSaveReserveRelationDataEvent(CalEnv ctx, String modelId) {
        super(ctx, modelId);
    }

    /**
     * 缓存中没有预留拆分数量或数量不大于0时跳过
     *
     * @param material 物料ID
     */
    @Override
    protected boolean isSkipDispatch(String material) {
        Object splitCount = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getReserveSplitKey(ctx.getMRPContextId(), material));
        if (splitCount == null) {
            return true;
        }
        // A missing count skips the material; otherwise the cached value is parsed as an integer,
        // so "2" dispatches while "0" or "-1" does not.
        int size = Integer.parseInt(String.valueOf(splitCount));
        return size <= 0;
    }
}
