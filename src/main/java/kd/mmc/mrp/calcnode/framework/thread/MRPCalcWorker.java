/*
 * Handles the calculation node's side of an MRP run. resolve sends each incoming event to fetch or
 * save according to its type, and records success or the failure detail on the event itself. The
 * event then goes back either over a queue named per node and per context (onMessage) or straight
 * to the local event manager (resolveAlone). calcBalance restores the fetched require and supply
 * rows from the shared cache, then balances them and plans orders. cacheResults then writes the
 * results per material so that later save events can read them by material. fetch, restore,
 * cacheResults and save meet only through cache keys built by MRPRuntimeConsts, so the keys
 * written and read must match.
 */
package kd.mmc.mrp.calcnode.framework.thread;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4BOM;
import kd.mmc.mrp.framework.mq.event.MRPDataSaveEvent;
import kd.mmc.mrp.framework.mq.MRPMQManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.SupplyDataModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 计算节点的事件处理者: 取数事件按数据源提取数据, 按物料分组写入缓存; 保存事件把缓存的物料计算结果写入实体;
 * 然后应答发布节点. 分布式模式下作为计算队列的消费者, 经控制队列应答; 本地模式下由事件管理者直接调用 resolveAlone.
 */
public class MRPCalcWorker implements MessageConsumer {

    /**
     * 物料计划的批量策略: B 为固定批量, 其余按直接批量
     */
    private static final String FIXED_LOT_POLICY = "B";

    /**
     * 预留关系实体
     */
    public static final String RESERVE_ENTITY = "mrp_reserverelation";

    /**
     * The event is resolved first, and that same object, now carrying the result params, is
     * published to the reply queue named from its node id and context id. The publisher is closed
     * even when publish throws.
     */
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
        // The context's event manager receives the event by a direct call rather than over a
        // queue.
        MRPCalcManager.getEventManager(event.getMrpContextId()).onMessage(event);
    }

    private static void resolve(MRPEvent event) {
        IMRPEnvProvider ctx = MRPCalcManager.getContext(event.getMrpContextId());
        // A missing context means this node does not hold the run. The context is rebuilt, and
        // only in that case is its publisher destroyed in finally.
        boolean isRestored = ctx == null;
        try {
            if (isRestored) {
                ctx = restoreContext(event.getMrpContextId());
            }
            // String.valueOf turns an absent model id into the text "null".
            String modelId = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MODEL_ID));
            // An event matching none of these types does no work, but it is still marked
            // KEY_SERVICE_OK true below.
            if (event instanceof RequireDataModel.MRPDataFetchEvent4Require) {
                fetch(ctx, event, modelId, DefaultField.RequireField.MATERIAL.getName());
            } else if (event instanceof SupplyDataModel.MRPDataFetchEvent4Supply) {
                fetch(ctx, event, modelId, DefaultField.SupplyField.MATERIAL.getName());
            } else if (event instanceof MRPDataFetchEvent4BOM) {
                fetch(ctx, event, modelId, null);
            } else if (event instanceof MRPDataSaveEvent) {
                // The saved row count travels back on the event. The model id is passed to save as
                // the entity name.
                event.setParam(MultiThreadCacheKey.KEY_REPLY_SAVE_COUNT, save(ctx, event, modelId));
            }
            event.setParam(MultiThreadCacheKey.KEY_SERVICE_OK, Boolean.TRUE);
        } catch (Throwable e) {
            event.setParam(MultiThreadCacheKey.KEY_SERVICE_OK, Boolean.FALSE);
            event.setParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION_DETAIL, String.valueOf(e.getMessage()));
            event.setParam(MultiThreadCacheKey.KEY_SERVICE_EXCEPTION, JSON.toJSONString(e.getStackTrace()));
        } finally {
            if (isRestored && ctx != null) {
                ((MRPMQManager) ctx.getMQManager()).destroyPublisher(event.getMrpContextId());
            }
        }
    }

    /**
     * 本节点不是运算的发布节点(分布式模式下的其他计算节点): 按运行日志重建运算环境
     */
    private static IMRPEnvProvider restoreContext(String mrpContextId) {
        // Finds the run log whose mrpid equals the context id and reloads the full record. restore
        // then fills the new environment's state for that id.
        DynamicObject runLog = ORM.create().queryOne("mrp_caculate_log", "id", new QFilter[]{new QFilter("mrpid", "=", mrpContextId)});
        IMRPEnvProvider ctx = MRPIntegrateFactory.createMRPEnv(BusinessDataServiceHelper.loadSingle(runLog.getPkValue(), "mrp_caculate_log"));
        ctx.restore(mrpContextId);
        return ctx;
    }

    /**
     * 供需平衡: 按物料还原需求和供给数据, 每条需求先占用同期的供给, 不足时再占用调整范围内其他期间的供给,
     * 记入供需平衡表; 净需求按批量策略、产出率和提前期计划, 自制件展开相关需求
     *
     * @return 供需关系数
     */
    public static int calcBalance(IMRPEnvProvider ctx) {
        // Require rows are restored before supply rows, and both tables are refilled from the
        // cache before material extension props are loaded and balancing starts.
        restore(ctx, true);
        restore(ctx, false);
        ctx.loadRequireMaterialExtProps();
        ctx.loadSupplyMaterialExtProps();
        RequirementDataTable requires = ctx.requireDatas();
        DataBalanceTable balance = ctx.calcBalanceDetails();
        // 相关需求追加在需求表末尾, 在母件之后平衡
        for (int i = 0; i < requires.size(); i++) {
            // requires.size() is re-read on each pass, so rows appended while this loop runs are
            // balanced too.
            RequireRowData require = requires.fetchRow(i);
            // Same-period occupation returns supply row indexes. Those rows are then locked
            // against this require's row index.
            List<Integer> occupys = DataBalanceUtil.singleSamePeriodOccupy(require, ctx);
            List<RowData> supplys = new ArrayList<>(ctx.supplyDatas().fetchRow(occupys));
            ctx.supplyDatas().lock(occupys, require.getRowIdx());
            // The match starts as EQUAL only when the same-period supply already balanced the
            // require.
            MatchType matchType = require.isBalanced() ? MatchType.EQUAL : MatchType.MORE;
            // 同期供给不足时, 再占用调整范围内其他期间的供给(如库存); 返回本需求占用的全部供给
            if (!require.isBalanced()) {
                List<RowData> adjusted = new ArrayList<>();
                if (DataBalanceUtil.singleModifyOccupy(require, ctx, adjusted) == MatchType.EQUAL) {
                    matchType = MatchType.EQUAL;
                }
                // When the require is not balanced, the mapping records the supply list filled by
                // the adjustment step in place of the same-period list.
                supplys = adjusted;
            }
            balance.addMapping(require, supplys, matchType);
            // QTY after balancing is the net requirement. Only a positive value leads to orders;
            // zero or negative skips lot splitting and planning.
            BigDecimal net = MRPUtil.toBigDecimal(require.getValue(RequireField.QTY.getName()));
            if (net.signum() > 0) {
                RSMapping mapping = balance.getMappingByRequireRowIdx(require.getRowIdx());
                mapping.setrQty(net);
                if (FIXED_LOT_POLICY.equals(require.getString(RequireField.BATCHPOLICY.getName()))) {
                    MRPUtil.splitOrdersByFixedLotPolicy(ctx, mapping);
                } else {
                    MRPUtil.splitOrdersByDirectLotPolicy(ctx, mapping);
                }
                // 本需求的订单行在未平衡队列末尾, 批量策略拆出的行沿用需求行号
                List<RSMapping> unvisited = balance.getUnVisitedMappings();
                // Walks backward from the end of the list and stops at the first mapping with a
                // different require row index. Mappings whose rQty is null are not planned.
                for (int j = unvisited.size() - 1; j >= 0 && unvisited.get(j).getRequire().getRowIdx().equals(require.getRowIdx()); j--) {
                    if (unvisited.get(j).getrQty() != null) {
                        plan(ctx, unvisited.get(j));
                    }
                }
            }
        }
        // finish runs once, after every row has been balanced, appended dependents included. The
        // return value is the number of mappings.
        balance.finish();
        return balance.getMappings().size();
    }

    /**
     * 订单量除以产出率, 按提前期倒排开始/结束/下达日期; 自制件按BOM展开相关需求
     */
    private static void plan(IMRPEnvProvider ctx, RSMapping mapping) {
        RequireRowData require = mapping.getRequire();
        // The order quantity is adjusted first, so calcDate and the BOM explosion below both use
        // the updated rQty.
        MRPUtil.updateOrderQty(ctx, mapping);
        MRPUtil.calcDate(require, mapping.getrQty(), ctx);
        // A missing material attribute converts to OTHER. Anything that is not a fabricated part
        // stops here, after dating, with no explosion.
        if (MRPUtil.convert(require.getValue(RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue()).intValue()
                != MaterialAttribute.FABRICATEDPART.getValue()) {
            return;
        }
        BOMStructDataTable bom = ctx.bomDatas();
        // Looks up the BOM rows indexed by the require's material. A negative result means no BOM
        // applies and no dependent requires are created.
        Integer head = bom.searchBOM(bom.getCol(BOMField.MATERIAL.getName()).get(require.getValue(RequireField.MATERIAL.getName())), require);
        if (head < 0) {
            return;
        }
        mapping.setBom(bom.fetchRow(head));
        List<RequireRowData> children = new ArrayList<>();
        // Each BOM row sharing the chosen BOM id is one component entry, and each one yields one
        // dependent require.
        for (Integer entry : bom.getCol(BOMField.BOMID.getName()).get(mapping.getBom().getValue(BOMField.BOMID.getName()))) {
            RowData bomEntry = bom.fetchRow(entry);
            // 相关需求: 子项数量 = 订单量 * 分子 / 分母, 需求日期为母件开工日期
            RequireRowData dependent = new RequireRowData(-1, ctx.requireDatas().getColIdx(), new Object[require.getValues().length]);
            for (RequireField field : new RequireField[]{RequireField.PRODUCTIONORGUNIT, RequireField.BILLNUMBER, RequireField.BILLID,
                    RequireField.BILL_ENTITY, RequireField.BILLENTRYSEQ}) {
                dependent.update(field.getName(), require.getValue(field.getName()));
            }
            // Worked example: rQty 100 with numerator 2 and denominator 5 gives 100 * (2/5) = 40.
            BigDecimal qty = MRPUtil.multiply(mapping.getrQty(), MRPUtil.divide(MRPUtil.toBigDecimal(bomEntry.getValue(BOMField.CHILDNUMERATOR.getName())),
                    MRPUtil.toBigDecimal(bomEntry.getValue(BOMField.CHILDDENOMINATOR.getName()))));
            dependent.update(RequireField.MATERIAL.getName(), bomEntry.getValue(BOMField.CHILDMATERIAL.getName()));
            dependent.update(RequireField.SUPPLYORGUNIT.getName(), bomEntry.getValue(BOMField.CHILDSUPPLYORGUNIT.getName()));
            dependent.update(RequireField.QTY.getName(), qty);
            dependent.update(RequireField.STAND_QTY.getName(), qty);
            // This reads the start date that calcDate set above, which is why dating must come
            // before the explosion.
            dependent.update(RequireField.DATE.getName(), require.getValue(RequireField.__START_DATE__.getName()));
            dependent.update(RequireField.__PARENT_BOMID__.getName(), bomEntry.getValue(BOMField.BOMID.getName()));
            dependent.update(RequireField.__BOM_ENTRYID__.getName(), bomEntry.getValue(BOMField.ENTRYID.getName()));
            dependent.update(RequireField.__CHILDTYPE__.getName(), bomEntry.getValue(BOMField.CHILDTYPE.getName()));
            dependent.update(RequireField.__CHILDAMTTYPE__.getName(), bomEntry.getValue(BOMField.CHILDAMTTYPE.getName()));
            dependent.update(RequireField.__CHILDNUMERATOR__.getName(), bomEntry.getValue(BOMField.CHILDNUMERATOR.getName()));
            dependent.update(RequireField.__CHILDDENOMINATOR__.getName(), bomEntry.getValue(BOMField.CHILDDENOMINATOR.getName()));
            RequireRowData child = DataBalanceUtil.fillDependentRequire(bomEntry, dependent, ctx);
            ctx.loadRequireMaterialExtProps(child);
            bom.getRequireMaterials().add(String.valueOf(bomEntry.getValue(BOMField.CHILDMATERIAL.getName())));
            // 母件订单分录取相关需求的毛需求, 需求表中的行平衡后为净需求
            children.add(child.clone());
        }
        mapping.setChildren(children);
    }

    /**
     * 按物料缓存计算结果: 计划订单, 供需明细, 预留关系及其条数, 由保存事件逐物料写入
     */
    public static void cacheResults(IMRPEnvProvider ctx, List<HashMap<String, Object>> pos) {
        MRPCacheManager cache = MRPCacheManager.getInst();
        Map<String, List<HashMap<String, Object>>> orders = new HashMap<>();
        for (HashMap<String, Object> po : pos) {
            // Plan orders are grouped by their material value. A missing material groups under the
            // text "null".
            orders.computeIfAbsent(String.valueOf(po.get("material")), k -> new ArrayList<>()).add(po);
        }
        Map<String, List<Map<String, Object>>> details = new HashMap<>();
        Map<String, List<Map<String, Object>>> reserves = new HashMap<>();
        for (RSMapping mapping : ctx.calcBalanceDetails().getMappings()) {
            RequireRowData require = mapping.getRequire();
            String material = String.valueOf(require.getValue(RequireField.MATERIAL.getName()));
            BigDecimal supplied = BigDecimal.ZERO;
            // Reserve rows are built only for requires that need reservation. The cast requires
            // ctx to be a CalEnv.
            boolean isReserve = MRPUtil.isNeedReserve((CalEnv) ctx, require);
            // A null supply list counts as no supply, which gives supplyqty zero.
            for (RowData supply : mapping.getSupplys() == null ? Collections.<RowData>emptyList() : mapping.getSupplys()) {
                BigDecimal qty = MRPUtil.toBigDecimal(supply.getValue(SupplyField.QTY.getName()));
                // Worked example: supplies of 30 and 20 give supplyqty 50 and, when reserving, two
                // reserve rows of 30 and 20.
                supplied = supplied.add(qty);
                if (isReserve) {
                    Map<String, Object> reserve = new HashMap<>();
                    reserve.put("material", material);
                    reserve.put("reservedtype", require.getValue(RequireField.RESERVEDTYPE.getName()));
                    reserve.put("demandbill", require.getValue(RequireField.BILLNUMBER.getName()));
                    reserve.put("supplybill", supply.getValue(SupplyField.BILLNUMBER.getName()));
                    reserve.put("qty", qty);
                    reserves.computeIfAbsent(material, k -> new ArrayList<>()).add(reserve);
                }
            }
            Map<String, Object> detail = new HashMap<>();
            detail.put("material", material);
            detail.put("demandbill", require.getValue(RequireField.BILLNUMBER.getName()));
            detail.put("demanddate", require.getValue(RequireField.DATE.getName()));
            // demandqty reads __SUPPLY_QTY__, while netqty reads QTY, the quantity left after
            // balancing.
            detail.put("demandqty", require.getValue(RequireField.__SUPPLY_QTY__.getName()));
            detail.put("supplyqty", supplied);
            detail.put("netqty", require.getValue(RequireField.QTY.getName()));
            detail.put("orderqty", mapping.getrQty());
            details.computeIfAbsent(material, k -> new ArrayList<>()).add(detail);
        }
        String ctxId = ctx.getMRPContextId();
        // Each group is cached per material together with its row count as text under the matching
        // split key.
        orders.forEach((m, list) -> {
            cache.setPlanOrders(ctx, m, list);
            cache.putData(ctx, MRPRuntimeConsts.getPlanOrderSplitKey(ctxId, m), String.valueOf(list.size()));
        });
        details.forEach((m, list) -> {
            cache.setMaterialDetails(ctx, m, list);
            cache.putData(ctx, MRPRuntimeConsts.getBalanceSplitKey(ctxId, m), String.valueOf(list.size()));
        });
        reserves.forEach((m, list) -> {
            cache.setReserveCache(ctx, m, list);
            cache.putData(ctx, MRPRuntimeConsts.getReserveSplitKey(ctxId, m), String.valueOf(list.size()));
        });
    }

    /**
     * 保存一个物料缓存的计算结果: 带过程迹表头ID时写供需明细分录, 预留关系实体写预留关系, 否则写计划订单
     *
     * @return 保存的行数
     */
    private static synchronized int save(IMRPEnvProvider ctx, MRPEvent event, String entity) {
        String material = String.valueOf(event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID));
        Object headId = event.getParam(MultiThreadCacheKey.KEY_PO_HEAD_ID);
        MRPCacheManager cache = MRPCacheManager.getInst();
        ORM orm = ORM.create();
        // With a head id, the head record is loaded, one entry row is added per cached detail, and
        // the head is saved once. The count is the number of details.
        if (headId != null) {
            DynamicObject head = BusinessDataServiceHelper.loadSingle(headId, entity);
            List<Map<String, Object>> rows = cache.getMaterialDetails(ctx, material);
            for (Map<String, Object> row : rows) {
                fill(head.getDynamicObjectCollection("entryentity").addNew(), row);
            }
            orm.save(head);
            return rows.size();
        }
        // Without a head id, the entity name chooses between reserve rows and plan orders. Each
        // cached row is saved as its own new record.
        List<? extends Map<String, Object>> rows = RESERVE_ENTITY.equals(entity) ? cache.getReserveCache(ctx, material)
                : cache.getPlanOrders(ctx, material);
        for (Map<String, Object> row : rows) {
            DynamicObject record = orm.newDynamicObject(entity);
            fill(record, row);
            orm.save(record);
        }
        return rows.size();
    }

    /**
     * 字段值写入数据包, 列表值(分录)逐行新增
     */
    private static void fill(DynamicObject record, Map<String, Object> values) {
        // List values become collection rows filled recursively. The unchecked cast requires every
        // list element to be a map.
        values.forEach((field, value) -> {
            if (value instanceof List) {
                for (Object row : (List<?>) value) {
                    fill(record.getDynamicObjectCollection(field).addNew(), (Map<String, Object>) row);
                }
            } else {
                record.set(field, value);
            }
        });
    }

    private static void restore(IMRPEnvProvider ctx, boolean isRequire) {
        MRPCacheManager cache = MRPCacheManager.getInst();
        AbstractResModelDataTable table = isRequire ? ctx.requireDatas() : ctx.supplyDatas();
        // For each material key, the cache holds a JSON array of data keys. Each key is split, and
        // its parts 1 and 2 are passed along with that key's cached row arrays.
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
        // With no material column, the grouping set is empty. The select-material-plan flag counts
        // as true only when the param is Boolean.TRUE.
        DynamicRowSet rowSet = ctx.createDataFetcher().fetchDatas(modelId,
                materialCol == null ? Collections.emptySet() : Collections.singleton(materialCol),
                (String) event.getParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER),
                Boolean.TRUE.equals(event.getParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN)));
        // Column metadata is cached once per event and model, before any rows.
        cache.putData(ctx, MRPRuntimeConsts.getMetaKey(evtId, modelId), JSON.toJSONString(rowSet.getMetas()));
        int rowCount = 0;
        for (Map.Entry<String, ArrayList<Object[]>> e : rowSet.getRows().entrySet()) {
            rowCount += e.getValue().size();
            // BOM rows go to the sub cache "bom-<modelId>" with an empty material part in the key,
            // while require and supply rows get one key per material group.
            if (materialCol == null) {
                cache.putSubData(ctx, "bom-" + modelId, MRPRuntimeConsts.getDataKey(evtId, modelId, ""), JSON.toJSONString(e.getValue()));
            } else {
                cache.putData(ctx, MRPRuntimeConsts.getDataKey(evtId, modelId, e.getKey()), JSON.toJSONString(e.getValue()));
            }
        }
        // Lists what was written: the model id alone for BOM, otherwise every material group key.
        cache.putData(ctx, MRPRuntimeConsts.getSeparateKey(evtId, modelId),
                JSON.toJSONString(materialCol == null ? new String[]{modelId} : rowSet.getRows().keySet().toArray(new String[0])));
        cache.putData(ctx, MRPRuntimeConsts.getRowCountKey(evtId, modelId), String.valueOf(rowCount));
        cache.putData(ctx, MRPRuntimeConsts.getQueryModelRowCountKey(modelId), String.valueOf(rowCount));
        // Time cost is stored in minutes, elapsed ms / 1000 / 60; for example, 90000 ms gives 1.5.
        cache.putData(ctx, MRPRuntimeConsts.getQueryModelTimeCostKey(modelId),
                String.valueOf((System.currentTimeMillis() - start) / 1000.0 / 60.0));
    }
}
