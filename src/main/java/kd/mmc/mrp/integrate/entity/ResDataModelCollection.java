package kd.mmc.mrp.integrate.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.StockSetUpEnum;
import kd.mmc.mrp.model.struct.InvSupplyStruct;
import kd.mmc.mrp.model.struct.InvWareHouseStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;

/**
 * 计划方案引用的资源模型集合: 需求、供给、BOM 三个资源模型, 以及它们共用的取数缓存、物料计划信息键和供给排序
 */
public class ResDataModelCollection {

    private IMRPEnvProvider env;

    private IResDataInfo resInfo;

    private RequireDataModel require;

    private SupplyDataModel supply;

    private BomDataModel bom;

    /**
     * 数据源配置ID -> [数据源配置, 实体字段映射]
     */
    private final Map<String, DynamicObject[]> dataQueryCache = new ConcurrentHashMap<>();

    /**
     * @param runLog 运行日志; 资源模型按方案上的资源配置创建, 与运行日志无关
     */
    public ResDataModelCollection(IMRPEnvProvider env, PlanModel planModel, DynamicObject runLog) {
        this.env = env;
        this.resInfo = planModel;
        env.addService(ResDataModelCollection.class, this);
    }

    /**
     * 按方案引用的资源创建需求、BOM、供给模型(方案须已初始化)
     */
    public void init() {
        dataQueryCache.clear();
        require = new RequireDataModel(resInfo.getRequireResId(), resInfo.getR2STransId(), env);
        bom = new BomDataModel(resInfo.getBomResId(), require.getR2b(), env);
        supply = new SupplyDataModel(resInfo.getSupplyResId(), require.getR2s(), env);
    }

    public RequireDataModel getRequire() {
        return require;
    }

    public SupplyDataModel getSupply() {
        return supply;
    }

    public BomDataModel getBom() {
        return bom;
    }

    public Map<String, DynamicObject[]> getDataQueryCache() {
        return dataQueryCache;
    }

    /**
     * 把取数结果还原到需求表或供给表
     */
    public void restoreTableDatas(String evtId, String id, String groupKey, List<Object[]> datas, boolean isRequire) {
        ResDataModel model = isRequire ? require : supply;
        model.restoreTableDatas(evtId, id, groupKey, datas);
    }

    public HashMap<String, Object> loadShareMaterialPlanInfo(String materialId, String orgId,
            MRPRedisStore dstore) {
        return require.loadShareMaterialPlanInfo(materialId, orgId, dstore);
    }

    /**
     * 物料计划信息键: 物料ID\u0001组织ID
     */
    public String getMaterialPlanKeys(String materialId, String orgId) {
        return materialId + '\u0001' + orgId;
    }

    /**
     * 带库存水位扩展维度的物料计划信息键: 物料ID\u0001组织ID\u0001各扩展维度值(按库存水位的扩展维度顺序)
     *
     * @param extendDimVals 扩展维度 -> 维度值; 为空或没有扩展维度时为普通键
     */
    public String getMaterialPlanKeys(String materialId, String orgId, Map<String, Object> extendDimVals) {
        if (extendDimVals == null) {
            return getMaterialPlanKeys(materialId, orgId);
        }
        InventoryModel invModel = env.getService(InventoryModel.class);
        StringBuilder key = new StringBuilder(getMaterialPlanKeys(materialId, orgId));
        for (String dim : invModel.getExtendDimensions()) {
            key.append('\u0001').append(MRPUtil.convert(extendDimVals.get(dim), 0L));
        }
        return key.toString();
    }

    /**
     * 库存水位分录的物料计划信息键
     */
    public String getMaterialPlanKeys(String materialId, String orgId, InvLevelEntry entry) {
        InventoryModel invModel = env.getService(InventoryModel.class);
        Map<String, Object> dimVals = new HashMap<>();
        for (String dim : invModel.getExtendDimensions()) {
            dimVals.put(dim, entry.getDimensionValue(dim));
        }
        return getMaterialPlanKeys(materialId, orgId, dimVals);
    }

    /**
     * 数据行的物料计划信息键
     *
     * @param type 0 需求, 1 供给, 2 BOM
     */
    public String getMaterialPlanKeys(String materialId, String orgId, RowData row, int type) {
        return getMaterialPlanKeys(materialId, orgId, getExtendDimVals(row, type));
    }

    /**
     * 数据行上的库存水位扩展维度值
     *
     * @return 未启用库存水位计算或没有扩展维度时为null
     */
    Map<String, Object> getExtendDimVals(RowData row, int type) {
        Boolean invLevelCalc = env.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);
        if (!Boolean.TRUE.equals(invLevelCalc)) {
            return null;
        }
        InventoryModel invModel = env.getService(InventoryModel.class);
        if (invModel.getExtendDimensions().isEmpty()) {
            return null;
        }
        return new HashMap<>(InvPlanUtil.getExtendValMap(env, row, type));
    }

    /**
     * 库存供给是否符合需求组织的库存供应设置: 库存组织在设置内, 库存类型、状态在设置的范围内,
     * 仓库按“是/否MRP仓”设置判断(中心仓循环时, 中心仓所供的仓库也可用)
     *
     * @param struct 需求组织的供应设置
     * @param invacc 库存余额(仓库、仓位等不在供给行上时从中取)
     * @param values 供给行
     * @param isCenterWarehouseCycle 是否中心仓循环
     * @param planModel 计划方案
     * @param keyIdx 排序键写入 sortKeys 的起始位置
     * @param sortKeys 匹配时写入[库存组织优先级, 仓库优先级], 用于排序
     * @return true 匹配
     */
    public boolean isStorageSupplyMatch(SupplymentDataTable supplyTbl, SupplyStruct struct, DynamicObject invacc,
            Object[] values, boolean isCenterWarehouseCycle, PlanModel planModel, int keyIdx,
            ArrayList<Object> sortKeys) {
        if (struct == null) {
            return false;
        }
        Map<String, Integer> colIdx = supplyTbl.getColIdx();
        String orgId = getStorageValue(colIdx, values, invacc, SupplyField.SUPPLYORGUNIT, "org");
        InvSupplyStruct inv = struct.getInvSupplys().get(orgId);
        if (inv == null) {
            return false;
        }
        String stockType = getStorageValue(colIdx, values, invacc, SupplyField.STOCKTYPE, "invtype");
        if (!struct.getStockTypes().isEmpty() && !struct.getStockTypes().contains(stockType)) {
            return false;
        }
        String stockStatus = getStorageValue(colIdx, values, invacc, SupplyField.STOCKSTATUS, "invstatus");
        if (!struct.getStockStatus().isEmpty() && !struct.getStockStatus().contains(stockStatus)) {
            return false;
        }

        String warehouseId = getStorageValue(colIdx, values, invacc, SupplyField.WAREHOUSE, "warehouse");
        String locationId = getStorageValue(colIdx, values, invacc, SupplyField.STOCKLOT, "location");
        InvWareHouseStruct ware = findWareHouse(inv.getInvWareHouses(), warehouseId, locationId);
        if (ware == null && isCenterWarehouseCycle && inv.isContainsCenterWarehouse()) {
            String key = String.format("%s\1%s", inv.getCenterWarehouseId(),
                    inv.getCenterLocationId() == null ? "" : inv.getCenterLocationId());
            List<InvWareHouseStruct> fed = planModel.getCenterWarehouse().get(key);
            ware = fed == null ? null : findWareHouse(fed, warehouseId, locationId);
        }
        boolean isNotMrpWareHouse = StockSetUpEnum.IS_NOT_MRP_WAREHOUSE.getValue()
                .equalsIgnoreCase(struct.getStockSetUp());
        boolean match;
        if (isNotMrpWareHouse) {
            match = ware == null;
        } else {
            match = ware != null || inv.getInvWareHouses().isEmpty();
        }
        if (match) {
            sortKeys.add(keyIdx, MRPUtil.convert(inv.getPriority(), BigDecimal.ZERO));
            sortKeys.add(keyIdx + 1, ware == null || isNotMrpWareHouse ? BigDecimal.ZERO
                    : MRPUtil.convert(ware.getPriority(), BigDecimal.ZERO));
        }
        return match;
    }

    private static String getStorageValue(Map<String, Integer> colIdx, Object[] values, DynamicObject invacc,
            SupplyField field, String invaccField) {
        Integer idx = colIdx.get(field.getName());
        Object val = idx == null ? null : values[idx];
        if (val == null && invacc != null) {
            val = invacc.getString(invaccField);
        }
        return val == null ? null : String.valueOf(val);
    }

    /**
     * 仓库相同且(设置未指定仓位或仓位相同)的仓库设置
     */
    private static InvWareHouseStruct findWareHouse(List<InvWareHouseStruct> wares, String warehouseId,
            String locationId) {
        for (InvWareHouseStruct ware : wares) {
            if (ware.getWarehouseId() != null && ware.getWarehouseId().equals(warehouseId)
                    && (ware.getLocationId() == null || ware.getLocationId().equals(locationId))) {
                return ware;
            }
        }
        return null;
    }

    public List<Integer> sortByPriority(SupplymentDataTable table, String orgId, List<Integer> rows,
            String strategyId) {
        return sortByPriority(table, orgId, rows, strategyId, false);
    }

    /**
     * 供给排序: 库存在前(按库存组织优先级、仓库优先级, 不符合需求组织库存设置的排在库存最后),
     * 其余按资源优先级、供给日期; 相同时保持原顺序
     *
     * @param orgId 需求的供应组织
     * @param strategyId 计划策略(排序不区分策略)
     * @param checkCenterWarehouse 是否允许中心仓所供仓库的库存
     */
    public List<Integer> sortByPriority(SupplymentDataTable table, String orgId, List<Integer> rows,
            String strategyId, boolean checkCenterWarehouse) {
        PlanModel planModel = env.getService(PlanModel.class);
        SupplyStruct struct = planModel.getPriorityRelations().get(orgId);
        Map<String, Integer> colIdx = table.getColIdx();
        int storageIdx = colIdx.get(SupplyField.ISSTORAGEDATA.getName());
        int priorityIdx = colIdx.get(SupplyField.__PRIORITY_LEVEL__.getName());
        int dateIdx = colIdx.get(SupplyField.DATE.getName());

        Map<Integer, Object[]> keys = new HashMap<>(rows.size());
        for (Integer row : rows) {
            Object[] values = table.getSrcDatas().getDatas().get(row);
            Object[] key;
            if (MRPUtil.convert(values[storageIdx], 0) != 0) {
                ArrayList<Object> sortKeys = new ArrayList<>(2);
                boolean match = isStorageSupplyMatch(table, struct, null, values, checkCenterWarehouse, planModel,
                        0, sortKeys);
                key = match ? new Object[]{0, sortKeys.get(0), sortKeys.get(1), 0L}
                        : new Object[]{1, BigDecimal.ZERO, BigDecimal.ZERO, 0L};
            } else {
                key = new Object[]{2, BigDecimal.valueOf(MRPUtil.convert(values[priorityIdx], Integer.MAX_VALUE)),
                        BigDecimal.ZERO, MRPUtil.convert(values[dateIdx], 0L)};
            }
            keys.put(row, key);
        }

        Comparator<Integer> cmp = Comparator.comparing(r -> (Integer) keys.get(r)[0]);
        cmp = cmp.thenComparing(r -> (BigDecimal) keys.get(r)[1])
                .thenComparing(r -> (BigDecimal) keys.get(r)[2])
                .thenComparing(r -> (Long) keys.get(r)[3]);
        List<Integer> sorted = new ArrayList<>(rows);
        sorted.sort(cmp);
        return sorted;
    }
}
