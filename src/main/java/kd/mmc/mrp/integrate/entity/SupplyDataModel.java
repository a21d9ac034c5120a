/*
 * Holds the supply resource configuration and the in-memory supply table filled during an MRP run.
 * The constructor loads the configuration by id, derives its field set, and lays out the table
 * columns. Those columns are indexed on the material and on each demand-to-supply mapping target,
 * and the model is then registered in the CalEnv. Material plan info reaches supply rows either in
 * bulk, through loadMaterialPlanInfo with a callback, or row by row, where only empty or zero
 * cells are overwritten. Both paths convert plan info with planInfoToSupply.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 供给资源模型: 供给资源注册配置(mrp_resourceregister_cf)及供给数据表
 */
public class SupplyDataModel extends ResDataModel {

    private DynamicObject supplyModel;

    /**
     * Field names built from the configuration; each is added to the table in upper case.
     */
    private Set<String> supplyFields;

    private SupplymentDataTable supplyDatas;

    /**
     * 供给数据提取事件
     */
    public static class MRPDataFetchEvent4Supply extends MRPEvent {
        private static final long serialVersionUID = 1L;
    }

    /**
     * @param resRegId 供给资源注册配置ID
     * @param r2s 需求到供给的字段映射, 其目标字段在供给表上建索引以便匹配
     */
    public SupplyDataModel(long resRegId, List<FieldMapping> r2s, CalEnv env) {
        // Order matters: supplyFields must exist before initTableCols, which appends those fields
        // as columns.
        super(env);
        this.supplyModel = BusinessDataServiceHelper.loadSingle(resRegId, "mrp_resourceregister_cf");
        this.supplyFields = buildFields(supplyModel);
        initTableCols(r2s);
        env.addService(SupplyDataModel.class, this);
    }

    /**
     * 供给表: 配置字段在前, 其后是模型列和供给表用到的其它列
     */
    private void initTableCols(List<FieldMapping> r2s) {
        // Material is always indexed; repeated mapping targets collapse into one entry in the set.
        Set<String> indexCols = new HashSet<>();
        indexCols.add(SupplyField.MATERIAL.getName());
        for (FieldMapping m : r2s) {
            indexCols.add(m.getTo());
        }
        supplyDatas = new SupplymentDataTable(env, indexCols);
        Map<String, Integer> colIdx = supplyDatas.getColIdx();
        for (String field : supplyFields) {
            // Each new column takes the current map size as its index, so indexes stay contiguous,
            // and putIfAbsent keeps a name's first index; with two existing columns and fields qty
            // and lot, QTY gets 2 and LOT 3.
            colIdx.putIfAbsent(field.toUpperCase(), colIdx.size());
        }
        colIdx.putIfAbsent(DefaultField.CommonField.ID.name(), colIdx.size());
        colIdx.putIfAbsent(DefaultField.CommonField.__MODEL_NUMBER__.name(), colIdx.size());
        colIdx.putIfAbsent(DefaultField.CommonField.__MODEL_ID__.name(), colIdx.size());
        for (SupplyField f : SupplyField.values()) {
            colIdx.putIfAbsent(f.getName(), colIdx.size());
        }

        // Material, supply org and date are registered as non-nullable Long columns.
        supplyDatas.getNotNullableColMap().put(SupplyField.MATERIAL.getName(), Long.class);
        supplyDatas.getNotNullableColMap().put(SupplyField.SUPPLYORGUNIT.getName(), Long.class);
        supplyDatas.getNotNullableColMap().put(SupplyField.DATE.getName(), Long.class);
    }

    @Override
    public MRPEvent getEvent() {
        // A new event on each call, tagged with this run's context id.
        MRPEvent event = new MRPDataFetchEvent4Supply();
        event.setMrpContextId(getMRPContextId());
        return event;
    }

    @Override
    public String getCacheKey() {
        // Every supply model instance uses the same key.
        return "SUPPLY_MODELS";
    }

    @Override
    public DynamicObject getModel() {
        return supplyModel;
    }

    @Override
    public SupplymentDataTable getTable() {
        return supplyDatas;
    }

    @Override
    public Set<String> getFields() {
        return supplyFields;
    }

    /**
     * 批量写入供给行的物料计划信息(按供应组织)
     */
    public void loadSupplyMaterialExtProps() {
        // Plan info has to be initialized before the bulk load reads it.
        initMaterialPlanInfos();
        SupplymentDataTable table = getTable();
        loadMaterialPlanInfo(table, SupplyField.MATERIAL.getName(), SupplyField.SUPPLYORGUNIT.getName(),
                new KDCloudMRPEnv.IMaterialPlanInfoApply() {

                    @Override
                    public HashMap<String, Object> toMap(HashMap<String, Object> info) {
                        return planInfoToSupply(info);
                    }

                    @Override
                    public void apply(HashMap<Integer, HashMap<String, Object>> colVals) {
                        table.applyColValues(colVals);
                    }
                });
    }

    /**
     * 为单个供给行写入物料计划信息, 只写空值列
     */
    public void loadSupplyMaterialExtProps(RowData rowData) {
        // String.valueOf turns a null cell into the text "null", which is then used as the lookup
        // key.
        String materialId = String.valueOf(rowData.getValue(SupplyField.MATERIAL.getName()));
        String orgId = String.valueOf(rowData.getValue(SupplyField.SUPPLYORGUNIT.getName()));
        ResDataModelCollection collection = env.getService(ResDataModelCollection.class);
        MtPlanInfoModel planInfo = env.getService(MtPlanInfoModel.class);
        HashMap<String, Object> info = planInfo.getMaterialPlanInfo(materialId, orgId,
                collection.getExtendDimVals(rowData, 1));
        // Rows without plan info are left unchanged.
        if (info == null || info.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> e : planInfoToSupply(info).entrySet()) {
            Object old = rowData.getValue(e.getKey());
            // Only null cells or numbers whose intValue is 0 are replaced; intValue truncates, so
            // an existing yield of 0.5 is overwritten while 1.2 or any non-numeric value is kept.
            if (old == null || old instanceof Number && ((Number) old).intValue() == 0) {
                rowData.update(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * 物料计划信息 -> 供给列
     */
    private static HashMap<String, Object> planInfoToSupply(HashMap<String, Object> info) {
        // Always produces the same four supply columns; a key missing from info still gets an
        // entry holding whatever the MRPUtil getter returns for it.
        HashMap<String, Object> ret = new HashMap<>();
        ret.put(SupplyField.MATERIALATTR.getName(), MRPUtil.getString(info, "materialattr"));
        ret.put(SupplyField.YIELD.getName(), MRPUtil.getBigDecimal(info, "yield"));
        ret.put(SupplyField.SUPPLANTAG.getName(), MRPUtil.getLong(info, "plantags"));
        ret.put(SupplyField.SUPPLYOPERATOR.getName(), MRPUtil.getLong(info, "operator"));
        return ret;
    }
}
