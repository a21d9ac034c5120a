package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.integrate.utils.SnapshotDataIntegrateUtils;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 资源注册配置数据提取
 * <p>
 * 1、提供资源注册数据集合、存储资源注册数据提取结果
 */
public abstract class ResDataModel {
    private static Log logger = LogFactory.getLog(ResDataModel.class);
    private static final ORM orm = ORM.create();
    protected CalEnv env;

    public ResDataModel(CalEnv env) {
        this.env = env;
    }

    /**
     * 执行资源注册数据提取
     *
     * @param resConfigIds -- 指定数据表配置数据范围
     * @return 数据行数
     */
    public int fetchDatas(Set<Long> resConfigIds, IMRPExecuteLogRecorder lr, IMRPEnvProvider env) {
        DynamicObjectCollection dqs = QueryServiceHelper.query("mrp_resource_dataconfig", "id,name,number",
                new QFilter[]{new QFilter("id", "in", resConfigIds)});
        return fetch(lr, env, dqs);
    }

    /**
     * 根据模型数据，提取数据。
     */
    public int fetchDatas(IMRPExecuteLogRecorder lr, IMRPEnvProvider env) {
        if (getModel() != null) {
            DynamicObjectCollection dataSrcs = QueryServiceHelper.query("mrp_resource_dataconfig", "id,name,number",
                    new QFilter[]{new QFilter("cgnumber.id", "=", getModel().getLong("id"))});
            return fetch(lr, env, dataSrcs);
        }
        return 0;
    }

    private int fetch(IMRPExecuteLogRecorder lr, IMRPEnvProvider env, DynamicObjectCollection dataSrcs) {
        String cacheKey = getCacheKey();
        IMRPEventManager manager = env.getService(IMRPEventManager.class);
        HashMap<String, String> resId2EventId = new HashMap<>();
        HashMap<String, String> eventId2ResId = new HashMap<>();
        HashMap<String, Integer> eventId2LogIdx = new HashMap<>();
        HashSet<String> ids = new HashSet<>();
        int subStepIdx = 0;
        boolean isRequire = this instanceof RequireDataModel;
        boolean isSupply = this instanceof SupplyDataModel;

        String json = MRPCacheManager.getInst()
                .getData(env, MRPRuntimeConsts.getSelectBillSizeKey(env.getMRPContextId()));
        boolean isSelectBillPlan = json != null && Integer.parseInt(json) > 0;
        json = MRPCacheManager.getInst()
                .getData(env, MRPRuntimeConsts.getSelectMaterialSizeKey(env.getMRPContextId()));
        boolean isSelectMaterialPlan = json != null && Integer.parseInt(json) > 0;

        for (DynamicObject dyn : dataSrcs) {
            String id = dyn.getString("id");
            ids.add(id);
            String number = dyn.getString("number");
            String name = dyn.getString("name");

            MRPEvent event = getEvent();
            event.setMrpContextId(env.getMRPContextId());
            event.setParam(MultiThreadCacheKey.KEY_MODEL_ID, id);
            event.setSubStepIdx(subStepIdx++);
            event.setRecorder(env.createLogRecorder());

            // 需求数据且按选单规划
            if (isRequire && isSelectBillPlan) {
                String jsonStr = MRPCacheManager.getInst()
                        .getSubData(env, "selectbills",
                                MRPRuntimeConsts.getSelectBillDataKey(env.getMRPContextId(), id));
                if (jsonStr != null) {
                    List<Object[]> list = JSON.parseArray(jsonStr, Object[].class);
                    QFilter qFilter = null;
                    for (Object[] selectBill : list) {
                        Long billId = MRPUtil.convert(selectBill[0], 0L);
                        Long billEntryId = MRPUtil.convert(selectBill[1], 0L);
                        String billEntryKey = MRPUtil.convert(selectBill[2], "");

                        QFilter billQFilter = new QFilter("id", "=", billId);
                        if (StringUtils.isNotEmpty(billEntryKey) && billEntryId > 0) {
                            billQFilter.and(new QFilter(billEntryKey + ".id", "=", billEntryId));
                        }
                        if (qFilter == null) {
                            qFilter = billQFilter;
                        } else {
                            qFilter.or(billQFilter);
                        }
                    }

                    // 计算事件提取自定义过滤条件
                    if (qFilter != null) {
                        event.setParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER, qFilter.toSerializedString());
                        resId2EventId.put(id, event.getEventId());
                        manager.publishCalcEvent(event);
                    }
                }
            } else if (((isSupply && isSelectBillPlan) || (isSelectMaterialPlan && (isRequire || isSupply)))
                    && !"mrp_cps_runner".equals(env.getRunMode())) {
                String jsonStr = MRPCacheManager.getInst()
                        .getData(env, MRPRuntimeConsts.getSelectBillMaterialKey(env.getMRPContextId()));
                if (jsonStr != null) {
                    Set<String> mIds = new HashSet<>(JSON.parseArray(jsonStr, String.class));
                    String fieldKey = isSupply ? DefaultField.SupplyField.MATERIAL.getName().toLowerCase(Locale.ENGLISH)
                            : DefaultField.RequireField.MATERIAL.getName().toLowerCase(Locale.ENGLISH);
                    QFilter qFilter = new QFilter(fieldKey, "in", MRPUtil.setStringParseLong(mIds));

                    // 计算事件提取自定义过滤条件
                    event.setParam(MultiThreadCacheKey.KEY_RES_CUSTOM_FILTER, qFilter.toSerializedString());
                    event.setParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN, isSelectMaterialPlan);
                    resId2EventId.put(id, event.getEventId());
                    manager.publishCalcEvent(event);
                }
            } else {
                resId2EventId.put(id, event.getEventId());
                manager.publishCalcEvent(event);
            }
            eventId2ResId.put(event.getEventId(), id);
            eventId2LogIdx.put(event.getEventId(), subStepIdx - 1);

            // 子任务记录 - 提取数据源
            String tip = String.format(
                    ResManager.loadKDString("获取【%1$s(%2$s)】实体字段映射数据", "ResDataModel_0", "mmc-mrp-mservice"),
                    name == null ? "" : name, number);
            lr.createSubStepLog(subStepIdx, tip, lr.getLogIdx());
            lr.saveStepLog(false);
        }
        MRPCacheManager.getInst().putData(env, cacheKey,
                JSON.toJSONString(ids, SerializerFeature.DisableCircularReferenceDetect));
        // 等待子任务处理结束
        manager.wait4Response();

        for (Map.Entry<String, Integer> entry : eventId2LogIdx.entrySet()) {
            Integer idx = entry.getValue();
            String modelId = eventId2ResId.get(entry.getKey());
            String rc = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getQueryModelRowCountKey(modelId));
            String endTs = MRPCacheManager.getInst()
                    .getData(env, MRPRuntimeConsts.getQueryModelTimeCostKey(modelId));
            lr.updateSubStepLog(idx, "entrydetailmsg",
                    String.format(
                            ResManager.loadKDString("获取数据行数：%s", "ResDataModel_1", "mmc-mrp-mservice"),
                            rc == null ? 0 : rc));
            lr.updateSubStepLog(idx, "entryoperatmin", endTs);
            lr.updateSubStepLog(idx, "entryresult", MRPExecuteStatus.FINISHED.getAlias());
            lr.saveStepLog(false);
        }

        // 汇总缓存，并返回数据行数
        if (this instanceof BomDataModel) {
            mergeBOMQueryDatas(resId2EventId);
            return 0;
        } else {
            return cacheRefresh(resId2EventId, isRequire);
        }
    }

    /**
     * 从缓存中提取计算数据，并回收缓存中的可用数据
     * 
     * @param resId2EventId 资源标识对应事件标识
     * @param isRequire 是否为需求资源
     * @return 数据行数
     */
    @SuppressWarnings("unchecked")
    private int cacheRefresh(HashMap<String, String> resId2EventId, boolean isRequire) {
        MtPlanInfoModel planInfo = env.getService(MtPlanInfoModel.class);
        long start = System.currentTimeMillis();
        int rowCount = 0;
        HashMap<String, ArrayList<String>> summarize = new HashMap<>();
        for (Map.Entry<String, String> it : resId2EventId.entrySet()) {
            String evtId = it.getValue();
            String modelId = it.getKey();
            String val = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getRowCountKey(evtId, modelId));
            if (val == null || "null".equals(val)) {
                DynamicObject ds = orm.queryOne("mrp_resource_dataconfig", "id,number,name",
                        new QFilter[]{new QFilter("id", "=", Long.valueOf(modelId))});

                throw new MRPBizException(new ErrorCode("FETCH_DATASOURCE_FAILED",
                        String.format(ResManager.loadKDString("%1$s(%2$s)数据源取数失败，无法读取取数返回行数。",
                                "ResDataModel_2", "mmc-mrp-mservice"),
                                ds.getString("name"), ds.getString("number"))));
            }

            rowCount += Integer.parseInt(val);
            val = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getSeparateKey(evtId, modelId));
            List<String> keys = JSON.parseArray(val, String.class);
            for (String materialId : keys) {
                ArrayList<String> dataKeys = summarize.get(materialId);
                if (dataKeys == null) {
                    dataKeys = new ArrayList<String>(16);
                }
                dataKeys.add(MRPRuntimeConsts.getDataKey(evtId, modelId, materialId));
                summarize.put(materialId, dataKeys);
            }
        }

        String mrpContextId = env.getMRPContextId();
        logger.warn(String.format("ctxid: %s, mrprunner-cacheRefresh-merge-datakeys-timecost: %s", mrpContextId,
                System.currentTimeMillis() - start));

        start = System.currentTimeMillis();
        Set<String> enabledMaterialIds = planInfo.getEnabledMaterialIds();
        for (Map.Entry<String, ArrayList<String>> it : summarize.entrySet()) {
            String materialId = it.getKey();
            ArrayList<String> list = it.getValue();
            String key = isRequire ? MRPRuntimeConsts.getMaterialKey4Require(mrpContextId, materialId)
                    : MRPRuntimeConsts.getMaterialKey4Supply(mrpContextId, materialId);
            logger.warn(String.format("mrprunner-recycle-materials, mid: %s, size: %s", materialId, list.size()));
            MRPCacheManager.getInst().putData(env, key,
                    JSON.toJSONString(list, SerializerFeature.DisableCircularReferenceDetect));

            // 过滤物料状态：提取数据后，过滤物料状态
            if (!enabledMaterialIds.contains(materialId)) {
                continue;
            }
            getTable().getSrcDataKeys().add(materialId);
        }
        logger.warn(String.format("ctxid: %s, mrprunner-cacheRefresh-refresh-datakeys-timecost: %s", mrpContextId,
                System.currentTimeMillis() - start));
        return rowCount;
    }

    /**
     * BOM 数据聚合，从缓存中提取数据，写入到当前数据表中
     * 
     * @param resId2EventId 资源标识对应事件标识
     */
    private void mergeBOMQueryDatas(HashMap<String, String> resId2EventId) {
        for (Map.Entry<String, String> it : resId2EventId.entrySet()) {
            String key = it.getKey();
            String value = it.getValue();

            String json = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getSeparateKey(value, key));
            if (json == null) {
                logger.error("getDataError is null, key=" + MRPRuntimeConsts.getSeparateKey(value, key));
                throw new RuntimeException("getDataError is null, key=" + MRPRuntimeConsts.getSeparateKey(value, key));
            }
            String[] metas = JSON.parseObject(json, String[].class);
            for (String meta : metas) {
                List<Object[]> datas = JSON.parseArray(MRPCacheManager.getInst().getSubData(env,
                        "bom-" + meta, MRPRuntimeConsts.getDataKey(value, key, "")), Object[].class);
                restoreTableDatas(value, key, null, datas);
            }
        }
    }

    public void restoreTableDatas(String evtId, String id, String groupKey, List<Object[]> datas) {
        ResDataModelCollection resDataModel = env.getService(ResDataModelCollection.class);
        Map<String, DynamicObject[]> dataQueryCache = resDataModel.getDataQueryCache();
        AbstractResModelDataTable table = getTable();
        DynamicObject resModel = getModel();

        // 获取字段映射，已缓存
        DynamicObject[] cache = dataQueryCache.get(id);
        if (cache == null) {
            DynamicObject dataSource = reloadDataById("mrp_resource_dataconfig", id);
            DynamicObject transfer = dataSource.getDynamicObject("billfieldtransfer");
            transfer = reloadDataById("mrp_billfieldtransfer", transfer.getString("id"));
            cache = new DynamicObject[] {dataSource, transfer};
            dataQueryCache.put(id, cache);
        }
        DynamicObject dataSource = cache[0];
        DynamicObject transfer = cache[1];
        DynamicObjectCollection entrys = transfer.getDynamicObjectCollection("entryentity");
        table.getFieldsMap().clear();
        for (DynamicObject mapping : entrys) {
            String destField = mapping.getString("destfieldflag").toUpperCase();
            ArrayList<String> labels = table.getFieldsMap().computeIfAbsent(destField, k -> new ArrayList<String>());
            labels.add(destField);
        }

        List<String> metas = JSON.parseArray(
                MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getMetaKey(evtId, id)), String.class);
        if (metas == null) {
            String msg = String.format(ResManager.loadKDString("资源注册配置(%1$s) - 数据源配置(%2$s) - 取数列名数组（缓存）为空。",
                    "ResDataModel_3", "mmc-mrp-mservice"), resModel.getString("number"),
                    dataSource.getString("number"));
            throw new MRPBizException(Errors.getExecuteDataQueryFailed(), msg);
        }

        // 基于字段映射，对数据集进行处理
        StringBuilder message = new StringBuilder();
        String srcName = dataSource.getString("name");
        String dataSrcId = dataSource.getString("id");
        if (StringUtils.isEmpty(srcName)) {
            srcName = transfer.getDynamicObject("srcbill").getString("name");
        }
        String srcId = transfer.getDynamicObject("srcbill").getString("id");
        StringBuilder fill = table.fill(metas, datas, srcId, dataSrcId, srcName, transfer.getString("name"));
        message.append(fill);
        if (message.length() > 0) {
            String msg = String.format(
                    ResManager.loadKDString("资源注册配置(%1$s) - 数据源配置(%2$s) - 实体字段映射(%3$s):\r\n%4$s值为空。", "ResDataModel_4", "mmc-mrp-mservice"),
                    resModel.getString("number"), dataSource.getString("number"), transfer.getString("number"),
                    message.toString());
            throw new MRPBizException(Errors.getExecuteDataQueryFailed(), msg);
        }
    }

    /**
     * 通过BusinessDataServiceHelper进行数据加载，没有使用缓存
     *
     * @param entityName 实体标识
     * @param id 实体单据标识
     *
     * @return DynamicObject
     */
    protected DynamicObject reloadDataById(String entityName, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entityName);
    }

    public abstract MRPEvent getEvent();

    /**
     * 缓存标识
     */
    public abstract String getCacheKey();

    // 数据配置
    public abstract DynamicObject getModel();

    /**
     * 数据采集结果
     */
    public abstract AbstractResModelDataTable getTable();

    /**
     * 实体映射支持字段
     */
    public abstract Set<String> getFields();

    /**
     * 构建字段范围
     *
     * @param model
     * @return
     */
    protected Set<String> buildFields(DynamicObject model) {
        Set<String> fields = new LinkedHashSet<String>();

        MainEntityType mainType = MetadataServiceHelper
                .getDataEntityType(model.getDynamicObject("businessentity").getString("id"));
        String name = mainType.getName();
        Map<String, EntityType> allEntities = mainType.getAllEntities();
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType value = entry.getValue();
            String entryName = value.getName();
            if (name.equals(entryName)) {
                for (String field : value.getFields().keySet()) {
                    fields.add(field.toUpperCase(Locale.ENGLISH));
                }
            } else {
                for (String field : value.getFields().keySet()) {
                    String entryField = entryName + '.' + field;
                    fields.add(entryField.toUpperCase(Locale.ENGLISH));
                }
            }
        }

        return fields;
    }

    protected List<FieldMapping> buildModelRelation(DynamicObjectCollection relations, Set<String> fromFields,
            boolean isOut) {
        String fromKey = "sourcefieldflag";
        String toKey = "destfieldflag";
        List<FieldMapping> ret = new ArrayList<>();
        StringBuilder message = new StringBuilder();
        for (DynamicObject relation : relations) {
            FieldMapping mapping = new FieldMapping();
            mapping.setFrom(relation.getString(fromKey).toUpperCase());
            mapping.setTo(relation.getString(toKey).toUpperCase());
            mapping.setConverttype(relation.getString("converttype"));
            String condition = relation.getString("calculateexc");
            if (StringUtils.isNotEmpty(condition)) {
                condition = StringEscapeUtils.unescapeJava(condition);
                relation.set("calculateexc", condition);
            }
            if (fromFields.contains(mapping.getFrom())) {
                ret.add(mapping);
            } else {
                if (!fromFields.contains(mapping.getFrom()) && !isOut) {
                    MRPUtil.parseFormula(mapping, condition, message);
                    ret.add(mapping);
                } else {
                    ret.add(mapping);
                }
            }

            String convetType = String.valueOf(relation.get("converttype"));
            if ("4".equals(convetType) || "5".equals(convetType)) {
                MRPUtil.parseFormula(mapping, condition, message);
            }
            if ("5".equals(convetType)) {
                mapping.setFlexMetricValue(condition);
            }

            if ("1".equals(convetType) || "3".equals(convetType)) {
                mapping.setFormulaValue(relation.getString("calculateexc"));
            }

            if ("2".equals(convetType)) {
                mapping.setFormulaValue(relation.getString("calculateexc_tag"));
            }
        }
        if (message.length() > 0) {
            throw new MRPBizException(Errors.getParseRelationFailed(), message);
        }
        return ret;
    }

    String getMRPContextId() {
        return env.getMRPContextId();
    }

    Set<String> getEnabledMaterialIds() {
        MtPlanInfoModel planInfo = env.getService(MtPlanInfoModel.class);
        return planInfo.getEnabledMaterialIds();
    }

    Set<String> getEnabledMaterialPlanIds() {
        MtPlanInfoModel planInfo = env.getService(MtPlanInfoModel.class);
        return planInfo.getEnabledMaterialPlanIds();
    }

    @SuppressWarnings("unchecked")
    public synchronized void initMaterialPlanInfos() {
        initMaterialPlanInfos(true, getEnabledMaterialIds());
    }

    @SuppressWarnings("unchecked")
    public synchronized void initMaterialPlanInfos(boolean isGlobalInit, Set<String> enabledMaterialIds) {
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        ResDataModelCollection resDataModelCollection = env.getService(ResDataModelCollection.class);

        long start = System.currentTimeMillis();
        QFilter dataFilter = new QFilter("status", "=", "C");
        dataFilter.and(new QFilter("enable", "=", "1"));

        if (isGlobalInit && MRPCacheManager.getInst().getData(env, "IS_MP_CACHED") != null) {
            return;
        }

        MRPRedisStore dstore = MRPCacheManager.getDStore(getMRPContextId());
        @SuppressWarnings("rawtypes")
        Map<String, String> mpCache = new HashMap<>(dstore.mapGetAll("mpList"));
        if (isGlobalInit && !mpCache.isEmpty()) {// 缓存存在物料信息,直接使用
            return;
        }

        MRPCacheManager.getInst().putData(env, "IS_MP_CACHED", "1");

        // 有效物料范围为空时，无法提取物料计划信息
        if (enabledMaterialIds.isEmpty()) {
            StringBuilder msg = new StringBuilder(
                    ResManager.loadKDString("mrprunner-load-material-range, 获取有效物料（缓存）为空, ctxid: ",
                            "ResDataModel_8", "mmc-mrp-mservice"))
                                    .append(getMRPContextId());
            throw new MRPBizException(Errors.getExecuteDataQueryFailed(), msg.toString());
        }

        @SuppressWarnings("rawtypes")
        Map<String, Map<String, Object>> materialBatchMap;
        Iterator<String> iter = enabledMaterialIds.iterator();
        String ctxId = getMRPContextId();

        Set<Long> materials = new HashSet<>(1);
        int count = 0;
        int batch = env.getCfgValue(EnvCfgItem.MRP_MATERIAL_PLANINFO_BATCH);

        while (true) {
            count = 0;
            materials.clear();
            while (iter.hasNext()) {
                String id = iter.next();
                count++;
                materials.add(Long.valueOf(id));
                if (count == batch) {
                    break;
                }
            }

            logger.info(String.format("ctxid: %s, mrprunner-fetchMP-loadMP, begin-batch, materials-size: %s, materials: %s ",
                    ctxId, materials.size(), materials));

            QFilter mFilter = new QFilter("masterid", "in", materials);

            materialBatchMap = new HashMap<>(materials.size());
            long stepStart = System.currentTimeMillis();
            QFilter[] filters;

            if ("IGNORE".equals(env.getCfgValue(EnvCfgItem.MATERIAL_PLAN_INFO_SETTINGS))) {
                filters = new QFilter[] {mFilter};
            } else {
                filters = new QFilter[] {dataFilter, mFilter};
            }
            DataSet c = null;
            try (TXHandle h = TX.notSupported("initMaterialPlanInfos")) {
                DataSet cds = cacheDatas.loadCacheDatas("mpdm_materialplan",
                        "id,number,name, masterid, createorg, materialattr, leadtimetype, fixedleadtime, changeleadtime, inspectionleadtime, preprocessingtime, postprocessingtime, changebatch, yield, plantag, wastagerate, operator, planmode, plantags, manufacturegroup, allowleadtime, allowdelayperiod, leadadvance, delaytolerance, wastagerateformula, demandmergerule, lotpolicy, batchqty, batchincrement, minlotsize, maxlotsize, separatorsymbol, intervalperiod, partitionbase, dynamiccycle, fixedperiod, specifiedperiod, reservedtype",
                        filters, "id asc");
                if (cds != null) {
                    c = SnapshotDataIntegrateUtils.wrap(cds);
                } else {
                    c = orm.queryDataSet(KDCloudMRPEnv.class.getName(), "mpdm_materialplan",
                            "id,number,name, masterid, createorg, materialattr, leadtimetype, fixedleadtime, changeleadtime, inspectionleadtime, preprocessingtime, postprocessingtime, changebatch, yield, plantag, wastagerate, operator, planmode, plantags, manufacturegroup, allowleadtime, allowdelayperiod, leadadvance, delaytolerance, wastagerateformula, demandmergerule, lotpolicy, batchqty, batchincrement, minlotsize, maxlotsize, separatorsymbol, intervalperiod, partitionbase, dynamiccycle, fixedperiod, specifiedperiod, reservedtype",
                            filters, "id asc");
                }
                logger.warn(String.format("ctxid: %s, mrprunner-fetchMP-loadMP, step-timecost: %s(ms)", ctxId,
                        System.currentTimeMillis() - stepStart));

                while (c.hasNext()) {
                    Row row = c.next();
                    long masterId = row.getLong("masterid");
                    long orgId = row.getLong("createorg");
                    String number = row.getString("number");
                    String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(ctxId,
                            resDataModelCollection.getMaterialPlanKeys(String.valueOf(masterId), String.valueOf(orgId)));
                    if (!isEnableMaterialPlan(row)) {
                        materialBatchMap.put(cacheKey, MRPUtil.emptyMapNotModify);
                        continue;
                    }

                    logger.warn(String.format("ctxid: %s, mrprunner-fetchMP-loadMP, mid: %s, mnum: %s, cacheKey: %s ",
                            ctxId, masterId, number, cacheKey));
                    HashMap<String, Object> rowToMap = rowToMap(c.getRowMeta(), row);
                    materialBatchMap.put(cacheKey, rowToMap);
                }

                dstore.mapMSet("mpList", materialBatchMap);
                if (count < batch) {
                    break;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        // 安全库存
        Boolean cfgValue = env.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);
        if (cfgValue) {
            cacheInvMt(dstore, ctxId);
        }
        logger.warn(String.format("ctxid: %s, mrprunner-fetchMP-all, timecost: %s(ms)", getMRPContextId(),
                System.currentTimeMillis() - start));
    }

    /**
     * 安全库存存到 globalDS
     */
    private void cacheInvMt(MRPRedisStore dstore, String ctxId) {
        InventoryModel invModel = env.getService(InventoryModel.class);
        ResDataModelCollection resDataModelCollection = env.getService(ResDataModelCollection.class);
        InvLevel invLevel = invModel.getInvLevelAll();
        if (invLevel != null) {
            Map<String, Map<String, Object>> mtMap = new HashMap<>(32);
            Map<String, Boolean> invMap = new HashMap<>(32);
            List<InvLevelEntry> allBaseEntry = invLevel.getAllBaseEntry();
            for (InvLevelEntry entry : allBaseEntry) {
                Set<Object> mtIds = invLevel.getEntryMaterials(entry);
                Long orgLong = (Long)entry.getDimensionValue("bos_org");
                String orgStr = String.valueOf(orgLong);
                for (Object mt : mtIds) {
                    Long mtLong = MRPUtil.convert(mt, 0L);
                    String mtStr = String.valueOf(mtLong);
                    String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(ctxId,
                            resDataModelCollection.getMaterialPlanKeys(mtStr, orgStr, entry));
                    if (invModel.matchType(entry)) {
                        HashMap<String, Object> info = InventoryModel.invToMap(entry, orgLong, mtLong);
                        mtMap.put(cacheKey, info);

                        String ck = invModel.getCacheKey(orgStr, mtStr, entry);
                        invMap.put(ck, true);
                    } else {
                        mtMap.put(cacheKey, MRPUtil.emptyMapNotModify);
                    }
                }
            }

            dstore.mapMSet("mpList", mtMap);

            invModel.cacheMt(dstore, invMap);
        }

    }

    /**
     * 将行数据转换成Map结构
     */
    @SuppressWarnings("unchecked")
    HashMap<String, Object> rowToMap(RowMeta rowMeta, Row row) {
        int N = MtPlanInfoModel.mpFieldList.size();
        HashMap<String, Object> rowToMap = new HashMap<String, Object>(MtPlanInfoModel.mpFieldList.size());
        int[] mpFieldIndex = new int[N];
        int i = 0;
        for (String f : MtPlanInfoModel.mpFieldList) {
            mpFieldIndex[i++] = rowMeta.getFieldIndex(f);
        }
        i = 0;
        for (int index : mpFieldIndex) {
            rowToMap.put(MtPlanInfoModel.mpFieldList.get(i++), row.get(index));
        }
        return rowToMap;
    }

    /**
     * 按表和字段提供的信息，加载物料计划参数，并使用applier写到目标表中
     */
    void loadMaterialPlanInfo(AbstractResModelDataTable tableDatas, String materialField, String orgField,
            KDCloudMRPEnv.IMaterialPlanInfoApply applier) {

        loadMaterialPlanInfo(tableDatas, materialField, orgField, null, applier);
    }

    /**
     * 按表和字段提供的信息，加载物料计划参数，并使用applier写到目标表中
     */
    @SuppressWarnings("unchecked")
    void loadMaterialPlanInfo(AbstractResModelDataTable tableDatas, String materialField, String orgField,
            String absentOrgField, KDCloudMRPEnv.IMaterialPlanInfoApply applier) {

        MtPlanInfoModel planInfo = env.getService(MtPlanInfoModel.class);
        ResDataModelCollection resDataModelCollection = env.getService(ResDataModelCollection.class);
        Map<String, HashMap<String, Object>> materialPlanInfos = planInfo.getMaterialPlanInfos();

        String mrpContextId = env.getMRPContextId();
        int size = tableDatas.size();
        if (size == 0) {
            return;
        }

        HashMap<Integer, HashMap<String, Object>> colVals = new HashMap<Integer, HashMap<String, Object>>();
        RequirementDataTable requirementDataTable =
                tableDatas instanceof RequirementDataTable ? (RequirementDataTable)tableDatas : null;
        SupplymentDataTable supplymentDataTable =
                tableDatas instanceof SupplymentDataTable ? (SupplymentDataTable)tableDatas : null;

        for (int i = 0; i < size; i++) {

            // 需求行被锁定时，不进行物料计划属性查询逻辑
            if (requirementDataTable != null && requirementDataTable.isLock(i)) {
                continue;
            }

            String materialId = String.valueOf(tableDatas.getValue(materialField, i));
            String orgId = String.valueOf(tableDatas.getValue(orgField, i));
            if (DynamicObjDataUtil.isNullStringOr0Long(orgId)) {
                if (absentOrgField == null) {
                    tagDataException(i);
                    continue;
                } else {
                    orgId = String.valueOf(tableDatas.getValue(absentOrgField, i));
                    if (DynamicObjDataUtil.isNullStringOr0Long(orgId)) {
                        tagDataException(i);
                        continue;
                    }
                }
            }

            // 初始化物料属性 - 高级策略和配置属性值
            if (requirementDataTable != null || supplymentDataTable != null) {
                initManustrategy(materialId, orgId, tableDatas, i);
                initMaterialConfigProperties(materialId, tableDatas, i);
            }

            int type = 2;
            if (supplymentDataTable != null) {
                type = 1;
            } else if (requirementDataTable != null) {
                type = 0;
            }
            String key = resDataModelCollection.getMaterialPlanKeys(materialId, orgId, tableDatas.fetchRow(i), type);
            if (materialPlanInfos.containsKey(key)) {
                HashMap<String, Object> mp = materialPlanInfos.get(key);
                if (mp == null || mp.isEmpty()) {
                    logger.warn(String.format("mrprunner-materialPlanInfos-empty-material-planinfo-loadMaterialPlanInfo, ctxid: %s, mid: %s", mrpContextId, materialId));
                    if (mp == null) { // 缓存里没有时，需要将异常标记写数据表
                        tagDataException(i);
                    } else { // 缓存里有数据，但数据为空，表示不在计算范围内
                        tagDataException(i, ResManager.loadKDString("计划方式超出计算范围", "ResDataModel_9", "mmc-mrp-mservice"), "97");
                    }
                } else {
                    colVals.put(i, applier.toMap(mp));
                }
            } else {
                Set<String> enabledMaterialIds = getEnabledMaterialIds();
                HashMap<String, Object> info = null;
                if (!enabledMaterialIds.contains(materialId)) {
                    tagDataException(i);
                }else{
                    String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(mrpContextId, key);
                    MRPRedisStore dstore = MRPCacheManager.getDStore(mrpContextId);
                    logger.warn(String.format("mrprunner-empty-material-planinfo-loadMaterialPlanInfo, ctxid: %s, cacheKey: %s, mid: %s", mrpContextId, cacheKey, materialId));
                    info = dstore.mapGet("mpList", cacheKey);
                    if (info != null) {
                        if (info.isEmpty()) {
                            tagDataException(i, ResManager.loadKDString("计划方式超出计算范围", "ResDataModel_9", "mmc-mrp-mservice"), "97");
                        }else{
                            info = new HashMap<>(info);
                            colVals.put(i, applier.toMap(info));
                        }
                    } else {
                        // 共享key未命中，尝试用SQL查一下, 只查当前key
                        info = loadShareMaterialPlanInfo(materialId, orgId, dstore);
                        if (info == null) {
                            logger.warn(String.format("mrprunner-put-null-material-planinfo-loadMaterialPlanInfo, ctxid: %s, cacheKey: %s, mid: %s", mrpContextId, cacheKey, materialId));
                            tagDataException(i);
                        }else{
                            colVals.put(i, applier.toMap(info));
                        }
                    }
                }
                materialPlanInfos.put(key, info);
            }
        }
        applier.apply(colVals);
    }

    /**
     * 获取高级策略中的值
     * @param materialId
     * @param orgId
     * @return 跟综规划、存货隔离
     */
    protected boolean[] getManustrategyParam(String materialId, String orgId) {
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        Long manustrategy = getManustrategyId(materialId, orgId);
        String selectField = "id,traceway,invisolation";
        DynamicObject strategyObj = cacheDatas.reloadDataById("bd_manustrategy", manustrategy, selectField);

        boolean isTrackMatch = false, isInvIsolation = false;
        long traceDim = 1297144009797647360L;
        if (strategyObj != null && strategyObj.getLong("id") >= 0) {
            // 跟综规划和存货隔离中是否存在指定的维度档案
            DynamicObjectCollection traceway = strategyObj.getDynamicObjectCollection("traceway");
            for (DynamicObject trace : traceway) {
                long id = trace.getLong("fbasedataid.id");
                if (id == traceDim) {
                    isTrackMatch = true;
                    break;
                }
            }

            traceway = strategyObj.getDynamicObjectCollection("invisolation");
            for (DynamicObject trace : traceway) {
                long id = trace.getLong("fbasedataid.id");
                if (id == traceDim) {
                    isInvIsolation = true;
                    break;
                }
            }
        }
        return new boolean[] {isTrackMatch, isInvIsolation};
    }

    /**
     * 更新物料高级策略参数
     * 需求：跟综规划
     * 供给：跟综规划、存货隔离
     * @param materialId
     * @param orgId
     * @param tableDatas
     * @param i
     */
    private void initManustrategy(String materialId, String orgId, AbstractResModelDataTable tableDatas, int i) {
        Long manustrategy = getManustrategyId(materialId, orgId);
        boolean[] param = getManustrategyParam(materialId, orgId);
        boolean isTrackMatch = param[0];
        boolean isInvIsolation = param[1];

        // RequireDataTable、SupplyDataTable
        boolean isRequire = tableDatas instanceof RequirementDataTable;
        if (isRequire) {
            // 需求表
            tableDatas.updateValue(DefaultField.RequireField.IS_TRACK_MATCH.getName(), i, isTrackMatch);
            tableDatas.updateValue(DefaultField.RequireField.PLAN_STRATEGY.getName(), i,
                    manustrategy.longValue() > 0 ? manustrategy : null);
        } else {
            // 供给表
            if (MRPUtil.convert(tableDatas.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName(), i), 0) != 0) {
                // 供给时，来源于存货的，存货隔离与跟综规划
                tableDatas.updateValue(DefaultField.SupplyField.INV_IS_TRACK_MATCH.getName(), i, isInvIsolation);
            }
            tableDatas.updateValue(DefaultField.SupplyField.IS_TRACK_MATCH.getName(), i, isTrackMatch);

        }
    }

    /**
     * 获取高级策略档案信息，高级策略以物料和组织作为维度存在
     *
     * @param materialId
     * @param orgId
     * @return
     */
    protected Long getManustrategyId(String materialId, String orgId) {
        CacheDatas cacheDatas = env.getService(CacheDatas.class);

        Long manustrategy = 0L;
        String key = String.format("%s\u0001%s", materialId, orgId);
        if (cacheDatas.getManuStrategyCache().containsKey(key)) {
            manustrategy = cacheDatas.getManuStrategyCache().get(key);
        } else {
            // 基础资料使用组织过滤-基础资料的控制策略决定了未设置该策略的组织获取上级组织的信息
            QFilter qFilterUseOrg = cacheDatas.getInvInfoOrgFilter().get(orgId);
            if (qFilterUseOrg == null) {
                qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",
                        Long.valueOf(orgId));
                cacheDatas.getInvInfoOrgFilter().put(orgId, qFilterUseOrg);
            }

            QFilter dataFilter = new QFilter("status", "=", "C");
            dataFilter.and(new QFilter("enable", "=", "1"));
            QFilter mFilter = new QFilter("masterid", "=", Long.valueOf(materialId));
            QFilter[] filters = new QFilter[] {dataFilter, mFilter, qFilterUseOrg};
            String select = "id,createorg,masterid,manustrategy";

            long createorg;
            try (DataSet dataSet = orm.queryDataSet(getClass().getSimpleName(), "bd_materialinventoryinfo",
                    select, filters, "id desc")) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    createorg = row.getLong("createorg");
                    manustrategy = row.getLong("manustrategy");

                    if (createorg == Long.parseLong(orgId)) {
                        break;
                    }
                }
            }

            cacheDatas.getManuStrategyCache().put(key, manustrategy);
        }
        return manustrategy;
    }

    /**
     * 从物料档案获取配置属性值
     * @param materialId
     * @param tableDatas
     * @param i
     */
    private void initMaterialConfigProperties(String materialId, AbstractResModelDataTable tableDatas, int i) {
        CacheDatas cacheDatas = env.getService(CacheDatas.class);

        String configProperties = null;
        if (!cacheDatas.getmConfigPropertiesCache().containsKey(materialId)) {// 未命中缓存时
            QFilter[] filters = new QFilter[] {new QFilter("id", "=", Long.valueOf(materialId))};
            try (
                    DataSet dataSet = orm.queryDataSet(getClass().getSimpleName(), "bd_material",
                            "id,configproperties", filters, null, 1)) {
                if (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    configProperties = row.getString("configProperties");
                }
            }
            cacheDatas.getmConfigPropertiesCache().put(materialId, configProperties);
        } else {// 命中缓存
            configProperties = cacheDatas.getmConfigPropertiesCache().get(materialId);
        }

        // 更新需求表数据-配置属性
        // RequireDataTable、SupplyDataTable
        boolean isRequire = tableDatas instanceof RequirementDataTable;
        if (isRequire) {
            // 需求表
            tableDatas.updateValue(DefaultField.RequireField.CONFIGPROPERTIES.getName(), i, configProperties);
        } else {
            // 供给表
            tableDatas.updateValue(DefaultField.SupplyField.CONFIGPROPERTIES.getName(), i, configProperties);
        }
    }

    /**
     * 按物料和组织查询物料计划信息，并写入共享缓存
     *
     * @param materialId
     * @param orgId
     * @param dstore
     * @return 物料计划信息，未找到时为null
     */
    public HashMap<String, Object> loadShareMaterialPlanInfo(String materialId, String orgId, MRPRedisStore dstore) {
        ResDataModelCollection resDataModelCollection = env.getService(ResDataModelCollection.class);
        HashMap<String, Object> info = null;
        if (!DynamicObjDataUtil.isNullStringOr0Long(orgId) && !DynamicObjDataUtil.isNullStringOr0Long(materialId)) {
            Set<String> enabledMaterialIds = getEnabledMaterialIds();
            if (!enabledMaterialIds.contains(materialId)) {
                return info;
            }
            String ctxId = getMRPContextId();
            Long orgLong = Long.valueOf(orgId);
            Long mtLong = Long.valueOf(materialId);
            CacheDatas cacheDatas = env.getService(CacheDatas.class);
            long start = System.currentTimeMillis();

            // 基础资料使用组织过滤
            QFilter qFilterUseOrg = cacheDatas.getPlanInfoOrgFilter().get(orgId);
            if (qFilterUseOrg == null) {
                qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", orgLong);
                cacheDatas.getPlanInfoOrgFilter().put(orgId, qFilterUseOrg);
            }
            logger.info(String.format("mrprunner-material-planinfo-loadShareMaterialPlanInfo-getBaseDataFilter, ctxid: %s, orgId: %s, mid: %s, time: %s MS",
                    ctxId, orgId, materialId, System.currentTimeMillis() - start));

            QFilter dataFilter = new QFilter("status", "=", "C");
            dataFilter.and(new QFilter("enable", "=", "1"));
            QFilter mFilter = new QFilter("masterid", "=", mtLong);
            QFilter[] filters;
            if ("IGNORE".equals(env.getCfgValue(EnvCfgItem.MATERIAL_PLAN_INFO_SETTINGS))) {
                filters = new QFilter[] {mFilter, qFilterUseOrg};
            } else {
                filters = new QFilter[] {dataFilter, mFilter, qFilterUseOrg};
            }
            DataSet c = null;
            try {
                DataSet cds = cacheDatas.loadCacheDatas("mpdm_materialplan",
                        "id,number,name, masterid, createorg, materialattr, leadtimetype, fixedleadtime, changeleadtime, inspectionleadtime, preprocessingtime, postprocessingtime, changebatch, yield, plantag, wastagerate, operator, planmode, plantags, manufacturegroup, allowleadtime, allowdelayperiod, leadadvance, delaytolerance, wastagerateformula, demandmergerule, lotpolicy, batchqty, batchincrement, minlotsize, maxlotsize, separatorsymbol, intervalperiod, partitionbase, dynamiccycle, fixedperiod, specifiedperiod, reservedtype",
                        filters, "id asc");
                if (cds != null) {
                    c = SnapshotDataIntegrateUtils.wrap(cds);
                } else {
                    c = orm.queryDataSet(KDCloudMRPEnv.class.getName(), "mpdm_materialplan",
                            "id,number,name, masterid, createorg, materialattr, leadtimetype, fixedleadtime, changeleadtime, inspectionleadtime, preprocessingtime, postprocessingtime, changebatch, yield, plantag, wastagerate, operator, planmode, plantags, manufacturegroup, allowleadtime, allowdelayperiod, leadadvance, delaytolerance, wastagerateformula, demandmergerule, lotpolicy, batchqty, batchincrement, minlotsize, maxlotsize, separatorsymbol, intervalperiod, partitionbase, dynamiccycle, fixedperiod, specifiedperiod, reservedtype",
                            filters, "id asc");
                }
                while (c.hasNext()) {
                    Row row = c.next();
                    String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(ctxId,
                            resDataModelCollection.getMaterialPlanKeys(materialId, orgId));
                    if (isEnableMaterialPlan(row)) {
                        info = rowToMap(c.getRowMeta(), row);
                        dstore.mapSet("mpList", cacheKey, info);
                        break;
                    }
                    dstore.mapSet("mpList", cacheKey, MRPUtil.emptyMapNotModify);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            logger.info(String.format("mrprunner-material-planinfo-loadShareMaterialPlanInfo-end,found, ctxid: %s, orgId: %s, mid: %s, time: %s MS",
                    ctxId, orgId, materialId, System.currentTimeMillis() - start));
            return info;
        }
        return info;
    }

    /**
     * 物料计划是否在有效物料计划范围内
     */
    private boolean isEnableMaterialPlan(Row row) {
        Set<String> enabledMaterialPlanIds = getEnabledMaterialPlanIds();
        long masterId = row.getLong("masterid");
        long orgId = row.getLong("createorg");
        String id = row.getString("id");
        if (masterId != 0L && orgId != 0L) {
            return enabledMaterialPlanIds.contains(id);
        }
        return false;
    }

    /**
     * 标记物料未找到的异常信息
     * @param i
     */
    private void tagDataException(int i) {
        String errorMsg = ModelUtil.getMaterialNotFoundError(env);
        String errorNumber = ModelUtil.getMaterialNotFoundNumber(env);
        tagDataException(i, errorMsg, errorNumber);
    }

    /**
     * 在需求表中追加异常信息及异常编号
     * 
     * @param i
     * @param msg
     * @param expNum
     */
    private void tagDataException(int i, String msg, String expNum) {
        AbstractResModelDataTable tableDatas = getTable();

        if (i >= tableDatas.size()) {
            return;
        }
        if (tableDatas instanceof RequirementDataTable) {
            String expMsgFiled = DefaultField.RequireField.EXCEPTIONMESSAGE.getName();
            String expNumFiled = DefaultField.RequireField.EXCEPTIONNUMBER.getName();

            // 添加异常信息
            msg = MRPUtil.appendExceptionMsg(tableDatas.getValue(expMsgFiled, i), msg);
            tableDatas.updateValue(expMsgFiled, i, msg);

            // 添加异常编号
            expNum = MRPUtil.appendExceptionNumber(tableDatas.getValue(expNumFiled, i), expNum);
            tableDatas.updateValue(expNumFiled, i, expNum);
        }
    }
}
