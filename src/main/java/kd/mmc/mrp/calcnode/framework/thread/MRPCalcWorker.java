package kd.mmc.mrp.calcnode.framework.thread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4BOM;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.SupplyDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;

/**
 * 计算节点的事件处理者: 取数事件按数据源提取数据, 按物料分组写入缓存, 然后应答发布节点.
 * 分布式模式下作为计算队列的消费者, 经控制队列应答; 本地模式下由事件管理者直接调用 resolveAlone.
 */
public class MRPCalcWorker implements MessageConsumer {

    @Override
    public void onMessage(Object message, String messageId) {
        MRPEvent event = (MRPEvent) message;
        resolve(event);
        MessagePublisher reply = MQFactory.get().createSimplePublisher("mmc",
                "kd.mmc.mrp.calcnode.mrp_queue." + event.getNodeId() + "." + event.getMrpContextId());
        try {
            reply.publish(event);
        } finally {
            reply.close();
        }
    }

    /**
     * 在本节点处理事件, 并把应答交给发布它的事件管理者
     */
    public static void resolveAlone(MRPEvent event) {
        resolve(event);
        MRPCalcManager.getEventManager(event.getMrpContextId()).onMessage(event);
    }

    private static void resolve(MRPEvent event) {
        IMRPEnvProvider ctx = MRPCalcManager.getContext(event.getMrpContextId());
        try {
            String modelId = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MODEL_ID));
            if (event instanceof RequireDataModel.MRPDataFetchEvent4Require) {
                fetch(ctx, event, modelId, DefaultField.RequireField.MATERIAL.getName());
            } else if (event instanceof SupplyDataModel.MRPDataFetchEvent4Supply) {
                fetch(ctx, event, modelId, DefaultField.SupplyField.MATERIAL.getName());
            } else if (event instanceof MRPDataFetchEvent4BOM) {
                fetch(ctx, event, modelId, null);
            }
            event.setParam(MultiThreadCacheKey.KEY_SERVICE_OK, Boolean.TRUE);
        } catch (Throwable e) {
            event.setParam(MultiThreadCacheKey.KEY_SERVICE_OK, Boolean.FALSE);
            event.setParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION_DETAIL, String.valueOf(e.getMessage()));
            event.setParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION, JSON.toJSONString(e.getStackTrace()));
        }
    }

    /**
     * 供需平衡: 按物料还原需求和供给数据, 每条需求占用同期的供给, 记入供需平衡表
     *
     * @return 供需关系数
     */
    public static int calcBalance(IMRPEnvProvider ctx) {
        restore(ctx, true);
        restore(ctx, false);
        RequirementDataTable requires = ctx.requireDatas();
        DataBalanceTable balance = ctx.calcBalanceDetails();
        for (int i = 0; i < requires.size(); i++) {
            RequireRowData require = requires.fetchRow(i);
            List<Integer> occupys = DataBalanceUtil.singleSamePeriodOccupy(require, ctx);
            List<RowData> supplys = new ArrayList<>(ctx.supplyDatas().fetchRow(occupys));
            ctx.supplyDatas().lock(occupys, require.getRowIdx());
            balance.addMapping(require, supplys, require.isBalanced() ? MatchType.EQUAL : MatchType.MORE);
        }
        balance.finish();
        return balance.getMappings().size();
    }

    private static void restore(IMRPEnvProvider ctx, boolean isRequire) {
        MRPCacheManager cache = MRPCacheManager.getInst();
        AbstractResModelDataTable table = isRequire ? ctx.requireDatas() : ctx.supplyDatas();
        for (String materialId : table.getSrcDataKeys()) {
            String keys = cache.getData(ctx, isRequire ? MRPRuntimeConsts.getMaterialKey4Require(ctx.getMRPContextId(), materialId)
                    : MRPRuntimeConsts.getMaterialKey4Supply(ctx.getMRPContextId(), materialId));
            for (String key : JSON.parseArray(keys, String.class)) {
                String[] parts = MRPRuntimeConsts.splitDataKey(key);
                ctx.restoreTableDatas(parts[1], parts[2], null, JSON.parseArray(cache.getData(ctx, key), Object[].class), isRequire);
            }
        }
    }

    /**
     * 按物料列分组取数; materialCol 为空时(BOM)不分组, 全部数据写在一个子缓存中
     */
    private static void fetch(IMRPEnvProvider ctx, MRPEvent event, String modelId, String materialCol) {
        long start = System.currentTimeMillis();
        String evtId = event.getEventId();
        MRPCacheManager cache = MRPCacheManager.getInst();
        DynamicRowSet set = ctx.createDataFetcher().fetchDatas(modelId,
                materialCol == null ? Collections.emptySet() : Collections.singleton(materialCol),
                (String) event.getParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER),
                Boolean.TRUE.equals(event.getParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN)));
        cache.putData(ctx, MRPRuntimeConsts.getMetaKey(evtId, modelId), JSON.toJSONString(set.getMetas()));
        int rc = 0;
        for (Map.Entry<String, ArrayList<Object[]>> e : set.getRows().entrySet()) {
            rc += e.getValue().size();
            if (materialCol == null) {
                cache.putSubData(ctx, "bom-" + modelId, MRPRuntimeConsts.getDataKey(evtId, modelId, ""), JSON.toJSONString(e.getValue()));
            } else {
                cache.putData(ctx, MRPRuntimeConsts.getDataKey(evtId, modelId, e.getKey()), JSON.toJSONString(e.getValue()));
            }
        }
        cache.putData(ctx, MRPRuntimeConsts.getSeparateKey(evtId, modelId),
                JSON.toJSONString(materialCol == null ? new String[]{modelId} : set.getRows().keySet().toArray(new String[0])));
        cache.putData(ctx, MRPRuntimeConsts.getRowCountKey(evtId, modelId), String.valueOf(rc));
        cache.putData(ctx, MRPRuntimeConsts.getQueryModelRowCountKey(modelId), String.valueOf(rc));
        cache.putData(ctx, MRPRuntimeConsts.getQueryModelTimeCostKey(modelId),
                String.valueOf((System.currentTimeMillis() - start) / 1000.0 / 60.0));
    }
}
