package kd.mmc.mrp.integrate;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPDataFetcher;
import kd.mmc.mrp.framework.IMRPDataSaveResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.mq.DefaultOnResponse;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.MRPMQManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.step.IMRPCallableConfigurator;
import kd.mmc.mrp.integrate.entity.BomDataModel;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.IssuePlanModel;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.integrate.entity.SupplyDataModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.CollaboratePlanBillSource;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.status.CollaboratePlanBillStatus;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.MRPCooperateParamStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.ExtendDataTable;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.FlexFieldDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.vo.MergeCycleVo;

import org.apache.log4j.Logger;

/**
 * MRP运算环境提供类, IMRPEnvProvider 的实现
 */
@SuppressWarnings({"unchecked", "rawtypes", "deprecation"})
public class KDCloudMRPEnv implements IMRPEnvProvider {

    private static final Logger logger = Logger.getLogger(KDCloudMRPEnv.class);

    private static final String USER_PARAMS = "USER_PARAMS";

    /**
     * 本次运算的上下文ID
     */
    private String mrpContextId = UUID.randomUUID().toString();

    private ResDataModelCollection resDataModel;

    private DataBalanceTable calcBalanceDetails;

    /* 需求->采购订单 字段映射 */
    private List<FieldMapping> r2po = new ArrayList<>();/* reqObj -> purObj */
    /* 物料清单->采购订单/委外订单 字段映射 */
    private List<FieldMapping> b2po = new ArrayList<>();/* bomObj -> purObj */

    private ExtendDataTable orgRelationDatas;

    private ExtendDataTable materialExDatas;

    /* region 运行所需的配置参数(方案级) */
    private PlanModel planModel;
    private MtPlanInfoModel planInfoModel;
    private InventoryModel inventoryModel;
    /* endregion */

    private HashMap<String, MRPCooperateParamStruct> cooperateParams = new HashMap<>();

    private IMRPEventManager mqManager;

    private MRPWorkCalendarManager dateManager;

    private KDCloudSysConfigProvider sysConfigManager;

    private ORM orm = ORM.create();

    private KDCloudLogRecorder logRecorder;


    private HashMap<String, String> contextParams = new HashMap<>();

    private volatile boolean isShutdown = false;

    private String currentMaterialId;

    private Map<Long, List<MergeCycleVo>> specialCycleCache = new HashMap();

    private CacheDatas cacheDatas;

    private Map<Class<?>, Object> services = new HashMap<>(8);

    private RunLogModel runLogModel;

    @Override
    public <T> T getService(Class<?> clazz) {
        return (T) services.get(clazz);
    }

    @Override
    public void addService(Class<?> clazz, Object service) {
        services.put(clazz, service);
    }

    public KDCloudMRPEnv(DynamicObject runLog) {
        init(runLog);
    }

    private void init(DynamicObject runLog) {
        String mrpContextId = runLog.getString("mrpid");
        if (StringUtils.isEmpty(mrpContextId)) {
            // 设置 MRPID
            runLog.set("mrpid", this.mrpContextId);
            String dbKey = runLog.getDataEntityType().getDBRouteKey();
            DB.execute(new DBRoute(dbKey), "update t_mrp_caculatelog set fmrpid = ? where fid = ? ", new Object[]{this.mrpContextId, runLog.get("id")});
        } else {
            this.mrpContextId = mrpContextId;
        }

        this.runLogModel = new RunLogModel(this, runLog);
        this.logRecorder = new KDCloudLogRecorder(orm, runLog);
        addService(IMRPExecuteLogRecorder.class, this.logRecorder);

        this.mqManager = new MRPMQManager(this, new DefaultOnResponse(this, this.logRecorder));
        this.dateManager = new MRPWorkCalendarManager(this);
        this.sysConfigManager = new KDCloudSysConfigProvider();

        this.cacheDatas = new CacheDatas(this);
        this.planInfoModel = new MtPlanInfoModel(this);

        // region 根据计划方案实体类型初始化方案模型
        String entity = runLog.getString("plangramentity");
        if ("pom_planprogram".equals(entity)) {
            this.planModel = new IssuePlanModel(this);
        } else {
            this.planModel = new PlanModel(this);
        }
        this.inventoryModel = new InventoryModel(this);

        this.resDataModel = new ResDataModelCollection(this, this.planModel, runLog);
        // endregion
    }

    @Override
    public void replaceService(Object service) {
        Class<?> aClass = service.getClass();
        services.put(aClass, service);

        if (service instanceof RunLogModel) {
            this.runLogModel = (RunLogModel) service;
        } else if (service instanceof IMRPEventManager) {
            this.mqManager = (IMRPEventManager) service;
        } else if (service instanceof MRPWorkCalendarManager) {
            this.dateManager = (MRPWorkCalendarManager) service;
        } else if (service instanceof CacheDatas) {
            this.cacheDatas = (CacheDatas) service;
        } else if (service instanceof MtPlanInfoModel) {
            this.planInfoModel = (MtPlanInfoModel) service;
        } else if (service instanceof PlanModel) {
            this.planModel = (PlanModel) service;
        } else if (service instanceof ResDataModelCollection) {
            this.resDataModel = (ResDataModelCollection) service;
        }
    }

    @Override
    public ORM getORM() {
        return this.orm;
    }

    @Override
    public void setShutdown() {
        isShutdown = true;
    }

    @Override
    public void testEnvStatus() {
        if (this.isShutdown()) {
            throw new MRPManuStopException();
        }
    }

    @Override
    public boolean isShutdown() {
        return isShutdown;
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }

    @Override
    public <T> T getCfgValue(EnvCfgItem item) {
        return sysConfigManager.getCfgValue(item);
    }

    @Override
    public PriorityLevelCalcMode getPriorityLevelCalcMode() {
        return planModel.getPriorityLevelCalcMode();
    }

    @Override
    public PriorityLevelApplyType getPriorityLevelApplyType() {
        return planModel.getPriorityLevelApplyType();
    }

    @Override
    public Object getTolerOfForward() {
        return planModel.getTolerOfForward();
    }

    @Override
    public Object getTolerOfDelay() {
        return planModel.getTolerOfDelay();
    }

    @Override
    public int getPlanOutLook() {
        return planModel.getPlanOutLook();
    }

    @Override
    public Object advanceAdjustPeriod() {
        return planModel.advanceAdjustPeriod();
    }

    @Override
    public Object delayAdjustPeriod() {
        return planModel.delayAdjustPeriod();
    }

    @Override
    public int requireDelayPeriod() {
        return planModel.requireDelayPeriod();
    }

    @Override
    public int supplyDelayPeriod() {
        return planModel.supplyDelayPeriod();
    }

    @Override
    public List<FieldMapping> b2r() {
        return resDataModel.getRequire().getR2b();
    }

    @Override
    public List<FieldMapping> r2s(boolean isDepentReq) {
        return resDataModel.getRequire().getR2s(isDepentReq);
    }

    @Override
    public List<FieldMapping> r2s() {
        return resDataModel.getRequire().getR2s();
    }

    @Override
    public List<FieldMapping> r2po() {
        return this.r2po;
    }

    @Override
    public List<FieldMapping> b2po() {
        return this.b2po;
    }

    @Override
    @Deprecated
    public List<FieldMapping> requireFields() {
        return new ArrayList<>();
    }

    @Override
    @Deprecated
    public List<FieldMapping> bomFields() {
        return new ArrayList<>();
    }

    @Override
    public HashMap<String, BillSplitStrategy> strategys() {
        return planModel.getStrategys();
    }

    @Override
    public String getPlanId() {
        return String.valueOf(this.runLogModel.getPlanId());
    }

    @Override
    public Long getCompOrgId() {
        return planModel.getCompOrgId();
    }

    @Override
    public boolean isAllowPast() {
        return this.runLogModel.isAllowPast();
    }

    @Override
    public String getRunLogNumber() {
        return runLogModel.getRunLogNumber();
    }

    @Override
    public DynamicObject getRunLog() {
        return runLogModel.getRunLog();
    }

    @Override
    public String getMRPContextId() {
        return mrpContextId;
    }

    @Override
    public IMRPExecuteLogRecorder createLogRecorder() {
        return this.logRecorder;
    }

    @Override
    public String getPlanOrgId() {
        return this.planModel.getPlanOrgId();
    }

    @Override
    public Set<String> getEnableMaterialIds() {
        return this.planInfoModel.getEnabledMaterialIds();
    }

    @Override
    public int initRuntimeEnv() {
        // 检查运行日志快照
        runLogModel.checkSnap();

        // 拉取系统配置
        sysConfigManager.load();
        // 临时数据
        cacheDatas.init();
        // 初始化方案配置
        planModel.init();

        // 初始化资源数据源配置
        resDataModel.init();

        int dataAmount = 4;/* 初始基数 */
        dataAmount += resDataModel.getBom().isFake() ? 0 : resDataModel.getBom().getFields().size();/* 物料清单字段数量 */
        dataAmount += resDataModel.getRequire().getFields().size();/* 需求字段数量 */
        dataAmount += resDataModel.getSupply().getFields().size();/* 供给字段数量 */

        dataAmount += resDataModel.getBom().isFake() ? 0 : resDataModel.getRequire().getR2b().size();/* 字段映射-> 需求字段->BOM字段 */
        dataAmount += resDataModel.getRequire().getR2s().size();/* 字段映射-> 需求字段->供给字段 */

        dataAmount += planModel.getEnabledRequires().size();/* 需求场景数 */
        dataAmount += planModel.getEnabledSupplys().size();/* 供给场景数 */
        dataAmount += planModel.getStrategys().size();/* 每个物料的拆单策略数据 */
        dataAmount += planModel.getOrgs().size();/* 运行用到的所有组织 */

        return dataAmount;
    }

    @Override
    public void preLoadSysConfiguration() {
        sysConfigManager.load();
    }

    @Override
    public int initWorkCalendars() {
        return dateManager.initWorkCalendars();
    }

    @Override
    public RequirementDataTable requireDatas() {
        return resDataModel.getRequire().getTable();
    }

    @Override
    public SupplymentDataTable supplyDatas() {
        return resDataModel.getSupply().getTable();
    }

    @Override
    public BOMStructDataTable bomDatas() {
        return resDataModel.getBom().getTable();
    }

    @Override
    public DataBalanceTable calcBalanceDetails() {
        if (calcBalanceDetails == null) calcBalanceDetails = new DataBalanceTable();
        return calcBalanceDetails;
    }

    @Override
    public MRPWorkCalendarManager dateManager() {
        return this.dateManager;
    }

    @Override
    public ExtendDataTable orgRelationDatas() {
        return orgRelationDatas;
    }

    @Override
    public ExtendDataTable materialExtDatas() {
        return this.materialExDatas;
    }

    @Override
    public boolean isCalcNetDemand() {
        return runLogModel.isCalcNetDemand();
    }

    @Override
    public boolean isScrapRation() {
        return planModel.isScrapRation();
    }

    @Override
    public boolean isYield() {
        return planModel.isYield();
    }

    @Override
    public boolean isReplace() {
        return planModel.isReplace();
    }

    @Override
    public boolean isRelaceFirst() {
        return runLogModel.isRelaceFirst();
    }

    @Override
    public boolean isGenReservation() {
        return false;
    }

    @Override
    public IMRPDataSaveResolver createMappingSaver() {
        return new KDCloudDataSaver();
    }

    @Override
    public IMRPDataFetcher createDataFetcher() {
        return new KDCloudDataFetcher(this);
    }

    @Override
    public void clearUnRelatedReservations() {
    }

    @Override
    public HashMap<String, SupplyStruct> getPriorityRelations() {
        return planModel.getPriorityRelations();
    }

    @Override
    public void runTask(MRPEvent event) {
        this.mqManager.publishCalcEvent(event);
    }

    @Override
    public void wait4Response() {
        this.mqManager.wait4Response();
    }

    @Override
    public IMRPEventManager getMQManager() {
        return this.mqManager;
    }

    @Override
    public BOMStructDataTable createBOMDatas(IMRPExecuteLogRecorder lr) {
        BomDataModel bom = resDataModel.getBom();
        bom.fetchDatas(lr,this);
        return bom.getTable();
    }

    @Override
    public int createRequireDatas(IMRPExecuteLogRecorder lr) {
        RequireDataModel require = resDataModel.getRequire();
        Set<Long> collect = planModel.getEnabledRequires().stream().map(Long::valueOf).collect(Collectors.toSet());
        int ret = require.fetchDatas(collect,lr,this);
        resDataModel.getBom().getTable().getRequireMaterials().addAll(require.getTable().getSrcDataKeys());
        MRPCacheManager.getInst().putData(this, MRPRuntimeConsts.getRequireMaterialKey(this.getMRPContextId()),
                JSON.toJSONString(this.resDataModel.getBom().getTable().getRequireMaterials()));
        return ret;
    }

    @Override
    public MergeDataTable createMergeTable(String ruleId) {
        return resDataModel.getRequire().createMergeTable(ruleId);
    }

    @Override
    public String getMaterialAttr(String id, String orgId) {
        return planInfoModel.getMaterialAttr(id, orgId);
    }

    @Override
    public int createSupplyDatas(IMRPExecuteLogRecorder lr) {
        SupplyDataModel supply = resDataModel.getSupply();
        Set<Long> collect = planModel.getEnabledSupplys().stream().map(Long::valueOf).collect(Collectors.toSet());
        int ret = supply.fetchDatas(collect,lr,this);
        resDataModel.getBom().getTable().getRequireMaterials().addAll(supply.getTable().getSrcDataKeys());
        MRPCacheManager.getInst().putData(this, MRPRuntimeConsts.getRequireMaterialKey(this.getMRPContextId()),
                JSON.toJSONString(this.resDataModel.getBom().getTable().getRequireMaterials()));
        return ret;
    }

    @Override
    public void restoreTableDatas(String evtId, String id,
                                  String groupKey, List<Object[]> datas, boolean isRequire) {
        resDataModel.restoreTableDatas(evtId, id, groupKey, datas, isRequire);
    }

    @Override
    public ExtendDataTable createOrgRelationDatas() {

        HashSet<String> indexs = new HashSet<>();
        indexs.add(DefaultField.OrgRelationField.FROM_ORG_UNIT.name());
        this.orgRelationDatas = new ExtendDataTable(this, indexs);

        List<String> cols = new ArrayList<>();
        cols.add(DefaultField.OrgRelationField.FROM_ORG_UNIT.name());
        cols.add(DefaultField.OrgRelationField.TO_ORG_UNIT.name());

        List<Object[]> datas = new ArrayList<>();

        orgRelationDatas.fill(cols, datas);

        return orgRelationDatas;
    }

    @Override
    public ExtendDataTable createMaterialExtDatas() {

        HashSet<String> indexs = new HashSet<>();
        indexs.add(DefaultField.CommonField.MATERIAL.name());
        indexs.add(DefaultField.MaterialExField.STORAGE_ORG_UNIT.name());
        this.materialExDatas = new ExtendDataTable(this, indexs);

        List<String> cols = new ArrayList<>();
        cols.add(DefaultField.CommonField.MATERIAL.name());
        cols.add(DefaultField.MaterialExField.STORAGE_ORG_UNIT.name());
        cols.add(DefaultField.MaterialExField.DISPATCH_ORG_UNIT.name());
        cols.add(DefaultField.MaterialExField.MATERIAL_ATTR.name());

        List<Object[]> datas = new ArrayList<>();
        materialExDatas.fill(cols, datas);

        return materialExDatas;
    }

    @Override
    public String[] getMaterialDataById(String id) {

        return planInfoModel.getMaterialDataById(id);
    }

    @Override
    public String[] getOrgById(String orgId) {

        return cacheDatas.getOrgById(orgId);
    }

    @Override
    public void restore(String mrpContextId) {
        this.mrpContextId = mrpContextId;
        initRuntimeEnv();
        initWorkCalendars();
        createOrgRelationDatas();
        createMaterialExtDatas();
        restoreBOM();
    }

    @Override
    public void restoreBOM() {
        resDataModel.getBom().restoreBOM();
    }

    @Override
    public IMRPCallableConfigurator createCallableConfigurator() {
        return new IMRPCallableConfigurator() {
            private RequestContext bosCtx;

            /**
             * 在执行线程中还原记录的BOS上下文
             */
            @Override
            public void restore() {
                // 还原BOS上下文
                RequestContext.set(bosCtx);
            }

            /**
             * 记录当前线程的BOS上下文
             */
            @Override
            public void init() {
                bosCtx = RequestContext.get();
            }
        };
    }

    @Override
    public String getAdjustEffectSet() {
        return this.planModel.getAdjustEffectSet();
    }

    @Override
    public int saveCalcDetails() {
        return runLogModel.saveCalcDetails();
    }

    @Override
    public int saveSimulateDatas() {
        return runLogModel.saveCalcDetails("mrp_simulationdetail", "simulate");
    }

    @Override
    public int saveInvCalcDetails() {
        return runLogModel.saveCalcDetails("msplan_invlevel_detail", "invdetail");
    }

    @Override
    public String getRunModeName() {
        return runLogModel.getRunModeName();
    }

    @Override
    public String getRunMode() {
        return runLogModel.getRunMode();
    }

    @Override
    public String getRunLogPlanOrgId() {
        return runLogModel.getRunLogPlanOrgId();
    }

    @Override
    public void clearRuntimeEnv() {
    }

    @Override
    public void requirementMerge() {
    }

    @Override
    public Date getPlanDate() {
        return runLogModel.getPlanDate();
    }

    @Override
    public Long getPlanTs() {
        return runLogModel.getPlanTs();
    }

    @Override
    public String getRunLogPlanOrgName() {
        return runLogModel.getRunLogPlanOrgName();
    }

    @Override
    public void loadRequireMaterialExtProps() {
        resDataModel.getRequire().loadRequireMaterialExtProps();
    }

    @Override
    public void loadRequireMaterialExtProps(RequireRowData rowData) {
        resDataModel.getRequire().loadRequireMaterialExtProps(rowData);
    }

    @Override
    public void loadSupplyMaterialExtProps() {
        resDataModel.getSupply().loadSupplyMaterialExtProps();
    }

    @Override
    public void loadBOMMaterialExtProps() {
        resDataModel.getBom().loadBOMMaterialExtProps();
    }

    @Override
    public HashMap<Integer, String> getUnit(Object unitId) {
        return cacheDatas.getUnit(unitId);
    }

    @Override
    public List<Integer> sortByPriority(SupplymentDataTable table, String orgId, List<Integer> rows, String strategyId) {
        return resDataModel.sortByPriority(table, orgId, rows, strategyId);
    }

    @Override
    public List<Integer> sortByPriority(SupplymentDataTable supplyTbl, String orgId, List<Integer> rows, String strategyId, boolean checkCenterWarehouse) {
        return resDataModel.sortByPriority(supplyTbl, orgId, rows, strategyId, checkCenterWarehouse);
    }

    public interface IMaterialPlanInfoApply {

        HashMap<String, Object> toMap(HashMap<String, Object> params);

        void apply(HashMap<Integer, HashMap<String, Object>> infos);
    }

    @Override
    public int createMaterialTableDatas() {
        return planInfoModel.createMaterialTableDatas();
    }

    @Override
    public boolean isMRP() {
        return planModel.isMRP();
    }

    @Override
    public boolean isMPS() {
        return planModel.isMPS();
    }

    @Override
    public boolean isReorderPoint() {
        return planModel.isReorderPoint();
    }

    @Override
    public HashSet<String> getRequirorgs() {
        return planModel.getRequirorgs();
    }

    @Override
    public List<RowData[]> createCollaborateSupply(List<RequireRowData> requires) {

        List<RowData[]> ret = new ArrayList<>(requires.size());

        List<DynamicObject> bills = new ArrayList<>(requires.size());
        Map<RequireRowData, Object[]> requireToBill = new HashMap<>(requires.size());

        List<Long> check = new ArrayList<>(this.getAllPlanTags());
        if (check.isEmpty())
            check.add(0L);

        RequireDataModel requireDataModel = this.getService(RequireDataModel.class);
        Iterator<RequireRowData> iter = requires.iterator();
        while (iter.hasNext()) {

            RequireRowData require = iter.next();
            Long tag = MRPUtil.convert(require.getValue(DefaultField.RequireField.__PLAN_TAG__.getName()), 0L);
            DynamicObject cb = orm.newDynamicObject(requireDataModel.getOutputCollaborativeorder());

            Object mId = require.getValue(DefaultField.RequireField.MATERIAL.getName());
            Object val = require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
            logger.warn(String.format("ctxid: %s, mrprunner mId: %s, prodorgid: %s, prodorgid-class: %s",
                    this.getMRPContextId(),
                    mId, val, (val == null ? "null" : val.getClass())));
            Long orgId = MRPUtil.convert(val, 0L);
            String num = MRPUtil.genCollaborateTemplateNum(this, String.valueOf(orgId));
            Long id = orm.genLongId(requireDataModel.getOutputCollaborativeorder());
            cb.set("id", id);
            cb.set("billno", num);// 单据编号
            cb.set("billstatus", CollaboratePlanBillStatus.SUBMITED.getValue());// 单据状态
            cb.set("org", require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));// 需求组织
            cb.set("supplyorg", require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));// 供给组织
            cb.set("baseunit", require.getValue(DefaultField.RequireField.BASEUNIT.getName()));// 基本单位

            cb.set("materiel", mId);// 物料
            cb.set("auxproperty", require.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));// 辅助属性

            BigDecimal qty = MRPUtil.toBigDecimal(require.getValue(DefaultField.RequireField.QTY.getName()));
            if (qty.compareTo(BigDecimal.ZERO) <= 0)
                continue;
            qty = MRPUtil.calcYield(null, require.getValue(DefaultField.RequireField.BASEUNIT.getName()), qty, this, true);
            require.update(DefaultField.RequireField.QTY.getName(), qty);

            cb.set("demandqty", qty);// 需求数量
            String supplyOrgId = String.valueOf(require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
            Long date = (Long) require.getValue(DefaultField.RequireField.DATE.getName());// 需求日期
            String requireProductOrgUnitID = String.valueOf(require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
            OrgBasedCalendarModel sOcm = this.dateManager().get(requireProductOrgUnitID, supplyOrgId);
            SupplyStruct ss = this.getPriorityRelations().get(requireProductOrgUnitID);
            int bodtime = (ss == null) ? 0 : ss.getBodtime();
            date = sOcm.getDate(new Date(date), true, bodtime).getTimeInMillis();
            if (isAllowPast() || date > this.getPlanDate().getTime()) {// 允许过去期
                date = sOcm.getDate(new Date(date), true).getTimeInMillis();
            } else {
                date = sOcm.getDate(this.getPlanDate(), false).getTimeInMillis();
            }
            require.update(DefaultField.RequireField.DATE.getName(), date);
            cb.set("demanddate", date);
            cb.set("datasource", CollaboratePlanBillSource.CALC.getValue());// 数据来源
            cb.set("planprogram", planModel.getPlanId());// 计划方案
            cb.set("planoperatenum", runLogModel.getNumber());// 计划运算号
            cb.set("creator", RequestContext.get().getCurrUserId());// 创建人
            cb.set("createtime", System.currentTimeMillis());// 创建时间
            cb.set("modifier", RequestContext.get().getCurrUserId());// 修改人
            cb.set("modifytime", System.currentTimeMillis());// 修改时间
            cb.set("plantags", tag);
            cb.set("materialplanid", require.getValue(DefaultField.RequireField.__MATERIALPLAN__.getName()));// 物料计划信息
            cb.set("configuredcode", require.getValue(DefaultField.RequireField.CONFIGUREDCODE.getName()));// 配置代码
            cb.set("tracknumber", require.getValue(DefaultField.RequireField.TRACKNUMBER.getName()));// 跟踪号
            if ("mrp_simcolorder".equals(requireDataModel.getOutputCollaborativeorder())) {
                cb.set("billtype", 1452159312150411264L);// 仿真单据类型
            } else {
                cb.set("billtype", 1302008343056875520L);// 协同计划单据类型
            }
            if (check.contains(tag))
                bills.add(cb);
            requireToBill.put(require, new Object[]{id, num});
            if (bills.size() == 50000) {
                this.orm.save(bills);
                bills.clear();
            }
        }
        if (bills.size() > 0) {
            this.orm.save(bills);
            bills.clear();
        }
        Iterator<RequireRowData> iter1 = requires.iterator();
        // 根据需求生成对应的协同供给行
        while (iter1.hasNext()) {
            RequireRowData require = iter1.next();
            Object[] billValue = requireToBill.getOrDefault(require, new Object[2]);
            RowData supply = MRPUtil.createCollaborateSupplyByRequire(this, require, billValue[0], billValue[1]);
            ret.add(new RowData[]{require, supply});
        }

        return ret;
    }

    @Override
    public int savePurForecast() {
        return 0;
    }

    @Override
    public String getRelatedSupplyBillType(int mAttr) {
        return planModel.getAttr2BillType().get(mAttr);
    }

    @Override
    public void tearDown() {
        BaseDataServiceHelper.clearCache(this.runLogModel.getRunLog());
    }

    @Override
    public boolean isOnWayTransfer(String orgId) {
        return this.planModel.isOnWayTransfer(orgId);
    }

    @Override
    public MRPCooperateParamStruct getMRPCooperateParamStruct(Long orgId, String materialAttr) {
        if (createOrgFilter == null) {
            createOrgFilter = new QFilter("createorg", "=", Long.valueOf(this.getPlanOrgId()));

        }
        if (qFilterMainOrg == null) {
            qFilterMainOrg = BaseDataServiceHelper.getBaseDataFilter("mrp_cooperate_param", Long.valueOf(this.getPlanOrgId()));
        }

        String key = String.valueOf(orgId) + '-' + materialAttr;
        MRPCooperateParamStruct struct = this.cooperateParams.get(key);
        if (this.cooperateParams.containsKey(key))
            return struct;

        QFilter qFilterStatus = new QFilter("status", "=", "C");
        qFilterStatus.and(new QFilter("enable", "=", "1"));
        QFilter qFilterOrg = new QFilter("entryentity.demandorg", "=", orgId);
        QFilter qFilterAttr = new QFilter("entryentity.materialattr", "=", materialAttr);
        String selectFields = "id,entryentity.demandorg demandorg, entryentity.materialattr materialattr, entryentity.is_inner_cooperate is_inner_cooperate, entryentity.is_create_order is_create_order";

        DataSet cds = null;
        Boolean[] param = null;
        try {
            // 1. 先取创建组织匹配的参数
            cds = queryDataSetByShot("mrp_cooperate_param", selectFields, new QFilter[]{qFilterAttr, qFilterOrg, createOrgFilter, qFilterStatus});
            // 2. 若无，则按基础数据共享范围取
            if (cds.isEmpty()) {
                cds.close();
                cds = queryDataSetByShot("mrp_cooperate_param", selectFields, new QFilter[]{qFilterAttr, qFilterOrg, qFilterMainOrg, qFilterStatus});
            }
            if (cds.hasNext()) {
                Row row = cds.next();
                param = new Boolean[]{row.getBoolean("is_inner_cooperate"), row.getBoolean("is_create_order")};
            }
        } finally {
            if (cds != null)
                cds.close();
        }
        if (param != null) {
            struct = new MRPCooperateParamStruct();
            struct.setRequireOrg(orgId);
            struct.setMaterialAttr(materialAttr);
            struct.setInnerCooperate(param[0]);
            struct.setCreateOrder(param[1]);
        }

        this.cooperateParams.put(key, struct);
        return struct;
    }

    private DataSet queryDataSetByShot(String etStr, String selectFields, QFilter[] filters) {
        DataSet cds = cacheDatas.loadCacheDatas(etStr, selectFields, filters);
        if (cds == null)
            cds = orm.queryDataSet(this.getClass().getName(), etStr, selectFields, filters);
        return cds;
    }

    @Override
    public OORBillResolveStrategy getOORDataResolveStrategy() {
        return this.planModel.getOORDataResolveStrategy();
    }

    public HashMap<String, MRPCooperateParamStruct> getCooperateParams() {
        return cooperateParams;
    }

    @Override
    public int saveRuntimeData() {
        return 0;
    }

    @Override
    public void putCustomParams(String key, String value) {
        contextParams.put(key, value);
        MRPCacheManager.getInst().putData(this, USER_PARAMS + "\u0001" + key, value);
    }

    @Override
    public String getCustomParams(String key) {
        if (!contextParams.containsKey(key)) {
            String value = MRPCacheManager.getInst().getData(this, USER_PARAMS + "\u0001" + key);
            contextParams.put(key, value);
            return value;
        }
        return contextParams.get(key);
    }

    @Override
    public boolean isStandardPart() {
        return planModel.isStandardPart();
    }

    @Override
    public boolean isSpecialPart() {
        return planModel.isSpecialPart();
    }

    @Override
    public boolean isChoosablePart() {
        return planModel.isChoosablePart();
    }

    @Override
    public boolean isUnrecongnisePart() {
        return planModel.isUnrecongnisePart();
    }

    @Override
    public KDCloudMRPEnv copy() {
        try {
            // 先从数据库查出运行日志重建环境，再拷贝非静态、非final的字段
            DynamicObject runLog = this.orm.queryOne("mrp_caculate_log", "id", new QFilter[]{new QFilter("mrpid", "=", this.mrpContextId)});
            runLog = BusinessDataServiceHelper.loadSingle(runLog.get("id"), "mrp_caculate_log");
            KDCloudMRPEnv ret = new KDCloudMRPEnv(runLog);
            for (Field f : KDCloudMRPEnv.class.getDeclaredFields()) {
                int modifiers = f.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }
                AccessibleObject.setAccessible(new AccessibleObject[]{f}, true);
                f.set(ret, f.get(this));
            }
            ret.calcBalanceDetails = new DataBalanceTable();
            return ret;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException("clone KDCloudMRPEnv failed", e);
        }
    }

    @Override
    public int[] getSupplyPrioritys() {
        return planModel.getSupplyPrioritys();
    }

    @Override
    public Integer getSupplyPrioritys(String resDataId) {
        return planModel.getSupplyPrioritys(resDataId);
    }

    @Override
    public void setCurrentResolveMaterial(String materialId) {
        this.currentMaterialId = materialId;
    }

    @Override
    public String getCurrentResolveMaterial() {
        return currentMaterialId;
    }

    @Override
    public void onMasterLost() {
        DynamicObject runlog = this.orm.queryOne("mrp_caculate_log", "id", new QFilter[]{new QFilter("mrpid", "=", this.mrpContextId)});
        runlog = BusinessDataServiceHelper.loadSingle(runlog.get("id"), "mrp_caculate_log");
        // 运行日志的运算状态为运行中
        String currentStatus = runlog.getString("calculatestatus");
        if (MRPExecuteStatus.RUNNING.getValue().equals(currentStatus)) {
            // 更新运行日志和记录执行异常
            KDCloudLogRecorder logRecorder = new KDCloudLogRecorder(this.orm, runlog);
            // 创建一条新的步骤日志，记录运行出错
            logRecorder.createStepLog(runlog.getDynamicObjectCollection("entryentity").size() + 1, Tips.getCalcEnd());
            logRecorder.updateStepLog("entryresult", MRPExecuteStatus.ERROR_STOP.getAlias());
            logRecorder.updateStepLog("entrydetailmsg", "MRPCalcMaster lost");
            logRecorder.updateStepLog("entrydetailmsg_tag", "MRPCalcMaster lost");
            logRecorder.updateRunLog("calculatestatus", MRPExecuteStatus.ERROR_STOP.getValue());
            logRecorder.saveStepLog(true);
        }
    }

    @Override
    public Long getDetailId() {
        return runLogModel.getDetailId();
    }

    @Override
    public HashMap<String, Object> getMaterialPlanInfo(String materialId, String orgId) {
        return planInfoModel.getMaterialPlanInfo(materialId, orgId);
    }

    @Override
    public HashMap<String, Object> getMaterialPlanInfo(String materialId, String orgId, Map<String, Object> extendDimVals) {
        return planInfoModel.getMaterialPlanInfo(materialId, orgId, extendDimVals);
    }


    @Override
    public void loadSupplyMaterialExtProps(RowData rowData) {
        resDataModel.getSupply().loadSupplyMaterialExtProps(rowData);
    }

    @Override
    public Object getPlanDataByParam(String param) {
        return planModel.getPlanDataByParam(param);
    }

    @Override
    public List<Long> getAllPlanTags() {
        return planModel.getAllPlanTags();
    }

    @Override
    public String[] getPlanTagInfo(String id) {
        return this.cacheDatas.getPlanTagInfo(id);
    }
    @Override
    public Map<Long, List<MergeCycleVo>> getSpecialCycleCache() {
        return this.specialCycleCache;
    }

    @Override
    public Map<String, BigDecimal> getRichQtyMap() {
        return richQtyMap;
    }

    @Override
    public Map<Long, List<DataBalanceTable.RSMapping>> getRsMappings() {
        return rsMappingMap;
    }

    @Override
    public synchronized FlexFieldDataTable getFlexDataTable() {
        if (this.flexDatas == null) {
            this.flexDatas = new FlexFieldDataTable(this, (Boolean) this.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS));
        }
        return this.flexDatas;
    }

    private Map<String, BigDecimal> richQtyMap = new HashMap<>(16);
    private Map<Long, List<DataBalanceTable.RSMapping>> rsMappingMap = new HashMap<>(16);
    private QFilter createOrgFilter;
    private QFilter qFilterMainOrg;
    private FlexFieldDataTable flexDatas;

    private Map<String, List<Map<String, Object>>> reserveCache = new HashMap<>(2);
    private Map<String, Set<String>> removePlanOrders = new HashMap<>(2);

    @Override
    public Map<String, List<Map<String, Object>>> getReserveCacheData() {
        return reserveCache;
    }

    @Override
    public Map<String, Set<String>> getRemovePlanOrders() {
        return removePlanOrders;
    }

    private Map<String, Object> localCache = new HashMap<>();

    @Override
    public void putLocalParam(String key, Object val) {
        this.localCache.put(key, val);
    }

    @Override
    public <T> T getLocalParams(String key) {
        return (T) this.localCache.get(key);
    }
}
