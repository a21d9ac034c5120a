/*
 * Dispatches plan order save events only for materials whose cached plan order split count is
 * present and above zero.
 */
package kd.mmc.mrp.integrate;

import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;

/**
 * 分发物料的计划订单消息事件
 */
public class DispatchMRPSavePlanOrderDataEvent extends AbstractDispatchMRPSaveEvent {
    public DispatchMRPSavePlanOrderDataEvent(CalEnv ctx, String modelId) {
        super(ctx, modelId);
    }

    /**
     * 缓存中没有计划订单拆分数量或数量不大于0时跳过
     *
     * @param material 物料ID
     */
    @Override
    protected boolean isSkipDispatch(String material) {
        Object splitCount = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getPlanOrderSplitKey(ctx.getMRPContextId(), material));
        if (splitCount == null) {
            return true;
        }
        // The cached value is parsed from its string form; example: "3" dispatches, while "0" or a
        // missing entry skips.
        int size = Integer.parseInt(String.valueOf(splitCount));
        return size <= 0;
    }
}
