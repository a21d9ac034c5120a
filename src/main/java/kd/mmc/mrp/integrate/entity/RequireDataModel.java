/*
 * Loads a requirement resource registration (mrp_resourceregister_cf) by ID and derives its field
 * set, its requirement-to-BOM, requirement-to-supply and output field mappings, and its optional
 * plugin instances. It then builds the requirement data table with its index and non-null columns.
 * All of this runs in the constructor, in a fixed order, and the instance registers itself in the
 * environment under RequireDataModel.class. Material plan info is written into requirement rows
 * either in bulk, through loadMaterialPlanInfo with a callback, or for one row at a time, where
 * only empty cells are filled.
 */
package kd.mmc.mrp.integrate.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPDataMatchPlugin;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 需求资源模型: 需求资源注册配置(mrp_resourceregister_cf)、需求数据表, 以及需求到BOM、供给、计划订单的字段映射
 * <p>
 * 配置上的字段: businessentity 需求实体, relativetransfer 需求到BOM的字段映射, outputentity 计划订单实体,
 * outputtransfer 需求到计划订单的字段映射, collaborativeentity 协同计划单实体, matchplugin 供需匹配插件类,
 * datasourceplugin 数据源过滤插件类
 */
public class RequireDataModel extends ResDataModel {

    /**
     * Fallback used by getOutputType when outputentity is null or empty.
     */
    private static final String DEFAULT_OUTPUT_TYPE = "mrp_planorder";

    /**
     * getOutputCollaborativeorder compares the output type with this value to choose the simulated
     * collaborative order entity.
     */
    private static final String SIMULATE_OUTPUT_TYPE = "mrp_simulateorder";

    private long resRegId;

    /**
     * Zero or a negative value means no mapping is loaded, and r2s stays empty.
     */
    private long r2sTransId;

    /**
     * Loaded in init; every getter that reads a configuration field goes through this record.
     */
    private DynamicObject requireModel;

    /**
     * Built before any mapping is loaded, because each loadRelation call passes it to
     * buildModelRelation.
     */
    private Set<String> requireFields;

    /**
     * Replaced by reInitRequireTbl and restoreRequireTbl, so a reference taken earlier from
     * getTable can differ from the current table.
     */
    private RequirementDataTable requireDatas;

    private List<FieldMapping> r2b = new ArrayList<>();

    private List<FieldMapping> r2s = new ArrayList<>();

    private List<FieldMapping> outputMapping = new ArrayList<>();

    /**
     * Null when matchplugin is empty.
     */
    private IMRPDataMatchPlugin matchResolver;

    private IMRPDataSourceResolver dataSourceResolver;

    /**
     * 需求数据提取事件
     */
    public static class MRPDataFetchEvent4Require extends MRPEvent {
        private static final long serialVersionUID = 1L;
    }

    /**
     * @param resRegId 需求资源注册配置ID
     * @param r2sTransId 需求到供给的字段映射(mrp_billfieldtransfer)ID, 0 表示没有
     */
    public RequireDataModel(long resRegId, long r2sTransId, CalEnv env) {
        super(env);
        this.resRegId = resRegId;
        this.r2sTransId = r2sTransId;
        // init must run before createTable, because the table's index columns come from r2s and
        // its columns come from requireFields.
        init();
        this.requireDatas = createTable();
        // After this, other code can reach this model through
        // env.getService(RequireDataModel.class), as ResDataModelCollection-style lookups do.
        env.addService(RequireDataModel.class, this);
    }

    private void init() {
        // requireFields is built before the loadRelation calls below, because they pass it to
        // buildModelRelation.
        requireModel = BusinessDataServiceHelper.loadSingle(resRegId, "mrp_resourceregister_cf");
        requireFields = buildFields(requireModel);
        r2b = loadRelation(requireModel.getDynamicObject("relativetransfer"), false);
        if (r2sTransId > 0) {
            // The requirement-to-supply mapping comes from the constructor argument, not from this
            // registration, so it is loaded by ID here.
            r2s = loadRelation(reloadDataById("mrp_billfieldtransfer", r2sTransId), false);
        }
        // The true flag marks these as output mappings when they are passed to buildModelRelation.
        outputMapping = loadRelation(requireModel.getDynamicObject("outputtransfer"), true);
        // Both plugins are created by reflection from class names on the registration, and an
        // empty name gives null.
        matchResolver = createPlugin(requireModel.getString("matchplugin"), IMRPDataMatchPlugin.class);
        dataSourceResolver = createPlugin(requireModel.getString("datasourceplugin"), IMRPDataSourceResolver.class);
    }

    private List<FieldMapping> loadRelation(DynamicObject transfer, boolean isOut) {
        // A missing transfer gives a new empty list, so the mapping fields are never null after
        // init.
        if (transfer == null) {
            return new ArrayList<>();
        }
        // The referenced object is replaced by a fresh load of mrp_billfieldtransfer by its
        // primary key, and its entryentity rows then become the mappings.
        transfer = reloadDataById("mrp_billfieldtransfer", transfer.getPkValue());
        return buildModelRelation(transfer.getDynamicObjectCollection("entryentity"), requireFields, isOut);
    }

    private static <T> T createPlugin(String className, Class<T> type) {
        // A null or empty class name means no plugin is configured.
        if (StringUtils.isEmpty(className)) {
            return null;
        }
        try {
            // type.cast throws ClassCastException if the class does not implement the requested
            // type; that exception is not wrapped.
            return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            // A missing class, a missing or inaccessible no-arg constructor, or a constructor that
            // throws becomes an unchecked IllegalStateException, which aborts model construction.
            throw new IllegalStateException("cannot create plugin " + className, e);
        }
    }

    /**
     * 需求表: 配置字段在前, 其后是模型列和需求表用到的其它列; 物料和需求到供给映射的源字段建索引
     */
    private RequirementDataTable createTable() {
        // The material column and each r2s source field are indexed, and duplicate field names
        // collapse in the set.
        Set<String> indexCols = new HashSet<>();
        indexCols.add(RequireField.MATERIAL.getName());
        for (FieldMapping m : r2s) {
            indexCols.add(m.getFrom());
        }
        RequirementDataTable table = new RequirementDataTable(env, indexCols);
        // colIdx is changed in place, and each putIfAbsent appends at the current size. For
        // example, if the table starts with 3 columns and requireFields is {a, b}, then A gets 3
        // and B gets 4, while a name already present keeps its index.
        Map<String, Integer> colIdx = table.getColIdx();
        for (String field : requireFields) {
            // Configuration fields are stored upper-cased, so lookups must use upper-case names.
            colIdx.putIfAbsent(field.toUpperCase(), colIdx.size());
        }
        colIdx.putIfAbsent(DefaultField.CommonField.ID.name(), colIdx.size());
        colIdx.putIfAbsent(DefaultField.CommonField.__MODEL_NUMBER__.name(), colIdx.size());
        colIdx.putIfAbsent(DefaultField.CommonField.__MODEL_ID__.name(), colIdx.size());
        for (RequireField f : RequireField.values()) {
            colIdx.putIfAbsent(f.getName(), colIdx.size());
        }

        // These five columns are registered as non-nullable with their expected Java types.
        table.getNotNullableColMap().put(RequireField.MATERIAL.getName(), Long.class);
        table.getNotNullableColMap().put(RequireField.PRODUCTIONORGUNIT.getName(), Long.class);
        table.getNotNullableColMap().put(RequireField.SUPPLYORGUNIT.getName(), Long.class);
        table.getNotNullableColMap().put(RequireField.QTY.getName(), BigDecimal.class);
        table.getNotNullableColMap().put(RequireField.DATE.getName(), Long.class);
        return table;
    }

    @Override
    public MRPEvent getEvent() {
        // A new event is made on each call, carrying the current MRP context ID.
        MRPEvent event = new MRPDataFetchEvent4Require();
        event.setMrpContextId(getMRPContextId());
        return event;
    }

    @Override
    public String getCacheKey() {
        // Fixed key shared by every requirement model instance.
        return "REQUIRE_MODELS";
    }

    @Override
    public DynamicObject getModel() {
        return requireModel;
    }

    @Override
    public RequirementDataTable getTable() {
        return requireDatas;
    }

    @Override
    public Set<String> getFields() {
        return requireFields;
    }

    /**
     * 需求到BOM的字段映射
     */
    public List<FieldMapping> getR2b() {
        return r2b;
    }

    /**
     * 需求到供给的字段映射
     */
    public List<FieldMapping> getR2s() {
        return r2s;
    }

    /**
     * 需求到供给的字段映射; 相关需求(BOM展开)没有弹性维度值, 不含按弹性维度(取值类型5)的映射
     */
    public List<FieldMapping> getR2s(boolean isDepentReq) {
        // Independent requirements get the shared list itself, so callers must not change it,
        // while dependent ones get a filtered copy. For example, mappings with convert types 1, 5
        // and 2 yield a copy of two items.
        if (!isDepentReq) {
            return r2s;
        }
        List<FieldMapping> ret = new ArrayList<>(r2s.size());
        for (FieldMapping m : r2s) {
            if (!"5".equals(m.getConverttype())) {
                ret.add(m);
            }
        }
        return ret;
    }

    /**
     * 需求到计划订单的字段映射
     */
    public List<FieldMapping> getOutputMapping() {
        return outputMapping;
    }

    /**
     * 计划订单实体, 未配置时为 mrp_planorder
     */
    public String getOutputType() {
        String type = requireModel.getString("outputentity");
        return StringUtils.isEmpty(type) ? DEFAULT_OUTPUT_TYPE : type;
    }

    /**
     * 协同计划单实体, 未配置时仿真运算为 mrp_simcolorder, 否则为 mrp_colorder
     */
    public String getOutputCollaborativeorder() {
        String type = requireModel.getString("collaborativeentity");
        if (StringUtils.isNotEmpty(type)) {
            return type;
        }
        // mrp_simcolorder is chosen only when the output type equals mrp_simulateorder, including
        // the fallback case.
        return SIMULATE_OUTPUT_TYPE.equals(getOutputType()) ? "mrp_simcolorder" : "mrp_colorder";
    }

    /**
     * 按弹性维度匹配的映射引用的弹性维度定义编码
     */
    public Set<String> getMaterialFlexNos() {
        Set<String> nos = new HashSet<>();
        for (FieldMapping m : r2s) {
            // Only type-5 mappings with a non-empty flex value contribute, and duplicate codes
            // collapse in the set.
            if ("5".equals(m.getConverttype()) && StringUtils.isNotEmpty(m.getFlexMetricValue())) {
                nos.add(m.getFlexMetricValue());
            }
        }
        return nos;
    }

    public IMRPDataMatchPlugin getMatchResolver() {
        return matchResolver;
    }

    /**
     * @return 未配置数据源过滤插件时为null
     */
    public IMRPDataSourceResolver getDataSourceResolver() {
        return dataSourceResolver;
    }

    /**
     * 需求合并表: 本模型不做需求合并(运算环境的需求聚合为空操作), 没有合并表
     *
     * @return null
     */
    public MergeDataTable createMergeTable(String ruleId) {
        return null;
    }

    /**
     * 以空表替换需求表(列与当前表相同), 原表由调用方保留并可用 restoreRequireTbl 还原
     */
    public void reInitRequireTbl() {
        // createTable gives the new table fresh index and non-null settings. Copying the current
        // column map over it then keeps the positions of columns added after construction.
        RequirementDataTable table = createTable();
        table.getColIdx().putAll(requireDatas.getColIdx());
        requireDatas = table;
    }

    /**
     * Sets the requirement table back to the given one, such as the reference taken from getTable
     * before reInitRequireTbl.
     */
    public void restoreRequireTbl(RequirementDataTable tbl) {
        requireDatas = tbl;
    }

    /**
     * 批量写入需求行的物料计划信息(按供应组织, 缺失时按需求组织)
     */
    public void loadRequireMaterialExtProps() {
        // Plan info must be initialized before loadMaterialPlanInfo reads it.
        initMaterialPlanInfos();
        // The anonymous callback captures this table, so values go to the table current at call
        // time even if the field is replaced later.
        RequirementDataTable table = getTable();
        loadMaterialPlanInfo(table, RequireField.MATERIAL.getName(), RequireField.SUPPLYORGUNIT.getName(),
                RequireField.PRODUCTIONORGUNIT.getName(), new KDCloudMRPEnv.IMaterialPlanInfoApply() {

                    @Override
                    public HashMap<String, Object> toMap(HashMap<String, Object> info) {
                        // Each plan info map is converted to requirement column names before it is
                        // applied.
                        return planInfoToRequire(info);
                    }

                    @Override
                    public void apply(HashMap<Integer, HashMap<String, Object>> colVals) {
                        table.applyColValues(colVals);
                    }
                });
    }

    /**
     * 为单个需求行(如相关需求)写入物料计划信息, 只写空值列
     */
    public void loadRequireMaterialExtProps(RequireRowData rowData) {
        String materialId = String.valueOf(rowData.getValue(RequireField.MATERIAL.getName()));
        Object org = rowData.getValue(RequireField.SUPPLYORGUNIT.getName());
        // A null or zero supply org, converted with default 0, falls back to the production org.
        // For example, a null supply org and production org 1001 look up plan info for 1001.
        if (MRPUtil.convert(org, 0L) == 0L) {
            org = rowData.getValue(RequireField.PRODUCTIONORGUNIT.getName());
        }
        ResDataModelCollection collection = env.getService(ResDataModelCollection.class);
        MtPlanInfoModel planInfo = env.getService(MtPlanInfoModel.class);
        // Extension dimension values are read as for a requirement row (type 0); they are null
        // when inventory-level calculation is off or no extension dimensions exist.
        HashMap<String, Object> info = planInfo.getMaterialPlanInfo(materialId, String.valueOf(org),
                collection.getExtendDimVals(rowData, 0));
        // With no plan info, the row is left unchanged.
        if (info == null || info.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> e : planInfoToRequire(info).entrySet()) {
            Object old = rowData.getValue(e.getKey());
            // Only null cells or numbers whose intValue is 0 are overwritten, so existing strings
            // and non-zero numbers stay. For example, a BigDecimal 0.5 truncates to 0 and is
            // replaced.
            if (old == null || old instanceof Number && ((Number) old).intValue() == 0) {
                rowData.update(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * 物料计划信息 -> 需求列
     */
    private static HashMap<String, Object> planInfoToRequire(HashMap<String, Object> info) {
        // Maps plan info keys to requirement columns, and each MRPUtil getter converts the value
        // to the column's type.
        HashMap<String, Object> ret = new HashMap<>();
        ret.put(RequireField.__MATERIALPLAN__.getName(), MRPUtil.getString(info, "id"));
        ret.put(RequireField.MATERIALATTR.getName(), MRPUtil.getString(info, "materialattr"));
        ret.put(RequireField.PLANMODE.getName(), MRPUtil.getString(info, "planmode"));
        ret.put(RequireField.LEADTYPE.getName(), MRPUtil.getString(info, "leadtimetype"));
        ret.put(RequireField.FIXEDLEADDAYS.getName(), MRPUtil.getInt(info, "fixedleadtime"));
        ret.put(RequireField.DYNAMICLEADDAYS.getName(), MRPUtil.getInt(info, "changeleadtime"));
        ret.put(RequireField.INSPECTLEADDAYS.getName(), MRPUtil.getInt(info, "inspectionleadtime"));
        ret.put(RequireField.PREPROCESSDAYS.getName(), MRPUtil.getInt(info, "preprocessingtime"));
        ret.put(RequireField.POSTPROCESSDAYS.getName(), MRPUtil.getInt(info, "postprocessingtime"));
        ret.put(RequireField.DYNAMICBATCH.getName(), MRPUtil.getBigDecimal(info, "changebatch"));
        ret.put(RequireField.YIELD.getName(), MRPUtil.getBigDecimal(info, "yield"));
        ret.put(RequireField.__PLAN_TAG__.getName(), MRPUtil.getLong(info, "plantags"));
        ret.put(RequireField.__PLAN_USER__.getName(), MRPUtil.getLong(info, "operator"));
        // operator fills two columns, the plan user and the requirement operator.
        ret.put(RequireField.REQUIREOPERAOTR.getName(), MRPUtil.getLong(info, "operator"));
        ret.put(RequireField.ADVANCE_ADJUST_PERIOD.getName(), MRPUtil.getInt(info, "allowleadtime"));
        ret.put(RequireField.DELAY_ADJUST_PERIOD.getName(), MRPUtil.getInt(info, "allowdelayperiod"));
        ret.put(RequireField.TOLER_OF_FORWARD.getName(), MRPUtil.getInt(info, "leadadvance"));
        ret.put(RequireField.TOLER_OF_DELAY.getName(), MRPUtil.getInt(info, "delaytolerance"));
        ret.put(RequireField.DEMANDMERGERULE.getName(), MRPUtil.getString(info, "demandmergerule"));
        ret.put(RequireField.BATCHPOLICY.getName(), MRPUtil.getString(info, "lotpolicy"));
        ret.put(RequireField.BATCHINCQTY.getName(), MRPUtil.getBigDecimal(info, "batchqty"));
        ret.put(RequireField.BATCHINCREMENT.getName(), MRPUtil.getBigDecimal(info, "batchincrement"));
        ret.put(RequireField.MINBATCHQTY.getName(), MRPUtil.getBigDecimal(info, "minlotsize"));
        ret.put(RequireField.MAXBATCHQTY.getName(), MRPUtil.getBigDecimal(info, "maxlotsize"));
        ret.put(RequireField.SEPARATORSYMBOL.getName(), MRPUtil.getString(info, "separatorsymbol"));
        ret.put(RequireField.INTERVALPERIOD.getName(), MRPUtil.getInt(info, "intervalperiod"));
        ret.put(RequireField.PARTITIONQTY.getName(), MRPUtil.getBigDecimal(info, "partitionbase"));
        ret.put(RequireField.DYNAMICCYCLE.getName(), MRPUtil.getInt(info, "dynamiccycle"));
        ret.put(RequireField.FIXEDPERIOD.getName(), MRPUtil.getInt(info, "fixedperiod"));
        ret.put(RequireField.SPECIFIEDPERIOD.getName(), MRPUtil.getLong(info, "specifiedperiod"));
        ret.put(RequireField.RESERVEDTYPE.getName(), MRPUtil.getString(info, "reservedtype"));
        return ret;
    }
}
