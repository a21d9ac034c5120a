/*
 * Works out which material plans and material master ids take part in an MRP run, and serves plan
 * details for each material per organization. createMaterialTableDatas filters material plans by
 * status, attribute and plan mode, reading rows from CacheDatas or, when that returns null,
 * querying the ORM directly. When the inventory-level flag is on, it adds the materials of the
 * inventory level scheme. It writes three id sets as JSON into MRPCacheManager under keys built
 * from the context id. The getters rebuild these sets from that cache on first use, and plan
 * details come from a local map, then the Redis store, then shared data.
 */
package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;

/**
 * 物料表
 *
 */
public class MtPlanInfoModel {
    private static final Log logger = LogFactory.getLog(MtPlanInfoModel.class);

    /**
     * Names are trimmed when split into mpFieldList, so the spaces after the commas do no harm.
     */
    public static final String materialPlanFields = "id,number,name, masterid, createorg, materialattr, leadtimetype, fixedleadtime, changeleadtime, inspectionleadtime, " +
            "preprocessingtime, postprocessingtime, changebatch, yield, plantag, wastagerate, operator, planmode, " +
            "plantags, manufacturegroup, allowleadtime, allowdelayperiod, leadadvance, delaytolerance, wastagerateformula, " +
            "demandmergerule, lotpolicy, batchqty, batchincrement, minlotsize, maxlotsize, separatorsymbol, intervalperiod, " +
            "partitionbase, dynamiccycle, fixedperiod, specifiedperiod, reservedtype";

    public static final String REDIS_MP = "mpList";

    /**
     * 所有物料计划信息，供多个模块使用
     */
    protected static final List<String> mpFieldList = Arrays.stream(materialPlanFields.split(",")).map(String::trim).collect(Collectors.toList());


    /**
     * Stays null until createMaterialTableDatas fills it or a getter restores it from the run
     * cache.
     */
    private Set<String> enabledMaterialPlanIds;

    /**
     * Holds master ids from the filtered plans plus, when enabled, the inventory level materials.
     */
    private Set<String> enabledMaterialIds;

    /**
     * Holds only the master ids returned by the plan filter, taken before any inventory level
     * materials are added.
     */
    private Set<String> oriEnabledMaterialIds;

    /**
     * Maps a material plan key to its plan info and may hold null values, which is why lookups
     * test containsKey rather than the value.
     */
    private Map<String, HashMap<String, Object>> materialPlanInfos = new HashMap<>(8);


    private CalEnv env;

    public MtPlanInfoModel(CalEnv env) {
        this.env = env;
        env.addService(MtPlanInfoModel.class, this);
    }

    /**
     * Returns the number of distinct enabled master ids. Several plans can share one masterid, so
     * the result can be lower than the number of rows read.
     */
    public int createMaterialTableDatas() {
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        Set<String> materialIds = new HashSet<>();
        Set<String> materialPlanIds = new HashSet<>();

        QFilter[] filters = getMaterialPlanFilter();
        // The joined filter text is built only for the log lines below.
        StringBuilder sb = new StringBuilder();
        for (QFilter filter : filters) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(filter.toString());
        }

        // A null DataSet means no snapshot is available, and the else branch then queries
        // mpdm_materialplan directly with the same filters and order.
        DataSet cds = cacheDatas.loadCacheDatas("mpdm_materialplan", "id, masterid", filters, "id desc");
        if (cds != null) {
            int rc = 0;
            while (cds.hasNext()) {
                Row row = cds.next();
                materialIds.add(row.getString("masterid"));
                materialPlanIds.add(row.getString("id"));
                rc++;
            }
            cds.close();
            logger.warn(String.format("mrprunner-init-material-range-by-snap, filter: %s, rc: %s", sb.toString(), rc));
        } else {
            // Try-with-resources closes the query DataSet even if reading a row throws.
            try (DataSet set = ORM.create().queryDataSet(this.getClass().getName(), "mpdm_materialplan", "id, masterid", filters, "id desc")) {
                int rc = 0;
                while (set.hasNext()) {
                    rc++;
                    Row row = set.next();
                    materialIds.add(row.getString("masterid"));
                    materialPlanIds.add(row.getString("id"));
                    logger.warn(String.format("mrprunner-init-material-range-m, mid: %s, mpid: %s", row.getString("masterid"), row.getString("id")));
                }
                logger.warn(String.format("mrprunner-init-material-range-by-snap, filter: %s, rc: %s", sb.toString(), rc));
            }
        }
        // Copied before addInvLevelMaterial changes materialIds, so the original set keeps only
        // plan-filtered ids.
        oriEnabledMaterialIds = new HashSet<>(materialIds);
        addInvLevelMaterial(materialIds);
        enabledMaterialIds = materialIds;
        enabledMaterialPlanIds = materialPlanIds;

        // Stored per context id so that model instances built later in the same run can restore
        // the sets through the lazy getters.
        MRPCacheManager.getInst().putData(env, MRPRuntimeConsts.getOriMaterialTableKey(env.getMRPContextId()), JSON.toJSONString(oriEnabledMaterialIds, SerializerFeature.DisableCircularReferenceDetect));
        MRPCacheManager.getInst().putData(env, MRPRuntimeConsts.getMaterialTableKey(env.getMRPContextId()), JSON.toJSONString(enabledMaterialIds, SerializerFeature.DisableCircularReferenceDetect));
        MRPCacheManager.getInst().putData(env, MRPRuntimeConsts.getMaterialPlanTableKey(env.getMRPContextId()), JSON.toJSONString(enabledMaterialPlanIds, SerializerFeature.DisableCircularReferenceDetect));

        return materialIds.size();
    }

    /**
     * 当勾选库存配置方案时，物料表额外加入配置方案中的物料
     */
    private void addInvLevelMaterial(Set<String> materialIds) {
        // Inventory level materials are added only when this config item is true.
        Boolean cfgValue = env.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);
        if (cfgValue) {
            InventoryModel service = env.getService(InventoryModel.class);
            InvLevel invLevel = service.getInvLevel();
            if (invLevel != null) {
                Set<Object> allMaterials = invLevel.getAllMaterials();
                // Ids are turned into strings to match the string master ids read from the plan
                // rows.
                materialIds.addAll(allMaterials.stream().map(Object::toString).collect(Collectors.toSet()));
            }
        }
    }


    /**
     * Selects released and enabled plans with a material attribute whose plan mode the run covers.
     * For example, with MPS and reorder point chosen, planmode must be one of those two values.
     * With no mode chosen the list is empty.
     */
    private QFilter[] getMaterialPlanFilter() {
        PlanModel planModel = env.getService(PlanModel.class);
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        qFilterStatus.and(new QFilter("enable", "=", "1"));

        QFilter qFilterAttr = new QFilter("materialattr", "is not null", "");
        List<String> planType = new ArrayList<>(3);
        if (planModel.isMPS()) {
            planType.add(MaterialPlanMode.MPS.getValue());
        }
        if (planModel.isMRP()) {
            planType.add(MaterialPlanMode.MRP.getValue());
        }
        if (planModel.isReorderPoint()) {
            planType.add(MaterialPlanMode.REORDERPOINT.getValue());
        }

        QFilter qFilterMode = new QFilter("planmode", "in", planType);
        // With the IGNORE setting the status and enable filter is dropped, so plans in any status
        // or disabled plans are also selected.
        if ("IGNORE".equals(env.getCfgValue(EnvCfgItem.MATERIAL_PLAN_INFO_SETTINGS))) {
            return new QFilter[]{qFilterAttr, qFilterMode};
        } else {
            return new QFilter[]{qFilterStatus, qFilterAttr, qFilterMode};
        }
    }


    public Set<String> getEnabledMaterialPlanIds() {
        // On first use the set is read from the run cache. If no list can be parsed there, an
        // empty set is used instead of null.
        if (enabledMaterialPlanIds == null) {
            List<String> materialPlanIds = JSON.parseArray(MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getMaterialPlanTableKey(env.getMRPContextId())), String.class);
            if (materialPlanIds == null) {
                setEnabledMaterialPlanIds(new HashSet<>(0));
            } else {
                setEnabledMaterialPlanIds(new HashSet<>(materialPlanIds));
            }
        }
        return enabledMaterialPlanIds;
    }

    public void setEnabledMaterialPlanIds(Set<String> enabledMaterialPlanIds) {
        this.enabledMaterialPlanIds = enabledMaterialPlanIds;
    }

    public Set<String> getEnabledMaterialIds() {
        if (enabledMaterialIds == null) {
            List<String> ids = JSON.parseArray(MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getMaterialTableKey(env.getMRPContextId())), String.class);
            if (ids == null) {
                setEnabledMaterialIds(new HashSet<>(0));
            } else {
                setEnabledMaterialIds(MRPUtil.array2Set(ids));
            }
        }
        return enabledMaterialIds;
    }

    public Set<String> getOriEnabledMaterialIds() {
        // Follows the same lazy restore as the other getters, but this set has no setter.
        if (oriEnabledMaterialIds == null) {
            List<String> materialIds = JSON.parseArray(MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getOriMaterialTableKey(env.getMRPContextId())), String.class);
            if (materialIds == null) {
                oriEnabledMaterialIds = new HashSet<>(0);
            } else {
                oriEnabledMaterialIds = new HashSet<>(materialIds);
            }
        }
        return oriEnabledMaterialIds;
    }

    public void setEnabledMaterialIds(Set<String> enabledMaterialIds) {
        this.enabledMaterialIds = enabledMaterialIds;
    }

    public Map<String, HashMap<String, Object>> getMaterialPlanInfos() {
        return materialPlanInfos;
    }

    /**
     * Returns null for an empty id or org, or for a material outside the enabled set. The enabled
     * set is still loaded before those checks.
     */
    public String getMaterialAttr(String id, String orgId) {
        Set<String> enabledMaterialIds = getEnabledMaterialIds();
        if (StringUtils.isEmpty(id) || StringUtils.isEmpty(orgId)) {
            return null;
        }

        if (!enabledMaterialIds.contains(id)) {
            return null;
        }
        return getMaterialAttrNoCheckEnable(id, orgId);
    }

    private String getMaterialAttrNoCheckEnable(String id, String orgId) {
        HashMap<String, Object> info = getMaterialPlanInfo(id, orgId);
        // If the info map exists but lacks materialattr, String.valueOf yields the text "null"
        // rather than a null reference.
        return info == null ? null : String.valueOf(info.get("materialattr"));
    }


    /**
     * Looks in the local memo first, then the Redis map REDIS_MP under the plain key, then under
     * the key extended with dimension values, and last in the shared plan info. Whatever it finds,
     * even null, is memoized.
     */
    public HashMap<String, Object> getMaterialPlanInfo(String materialId, String orgId, Map<String, Object> extendDimVals) {
        ResDataModelCollection resDataModel = env.getService(ResDataModelCollection.class);
        Map<String, HashMap<String, Object>> materialPlanInfos = getMaterialPlanInfos();
        String key = resDataModel.getMaterialPlanKeys(materialId, orgId);
        HashMap<String, Object> info;
        if (materialPlanInfos.containsKey(key)) {
            // 边缓存，边计算
            info = materialPlanInfos.get(key);
        } else {
            String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(env.getMRPContextId(), key);
            MRPRedisStore dstore = MRPCacheManager.getDStore(env.getMRPContextId());
            info = dstore.mapGet(REDIS_MP, cacheKey);
            // key is reassigned here, so from this point the result is memoized under the
            // extended-dimension key rather than the plain one.
            if (info == null && extendDimVals != null) {
                key = resDataModel.getMaterialPlanKeys(materialId, orgId, extendDimVals);
                cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(env.getMRPContextId(), key);
                info = dstore.mapGet(REDIS_MP, cacheKey);
            }

            if (info == null) {
                info = resDataModel.loadShareMaterialPlanInfo(materialId, orgId, dstore);
            }

            // A null result is also stored, so later calls with the same key return null without
            // reaching Redis again.
            materialPlanInfos.put(key, info);
            if (info == null) {
                logger.warn(String.format("mrprunner-put-null-material-planinfo-getMaterialPlanInfo, ctxid: %s, cacheKey: %s, mid: %s", env.getMRPContextId(), cacheKey, materialId));
            }
        }
        return info;
    }

    @Deprecated
    public HashMap<String, Object> getMaterialPlanInfo(String materialId, String orgId) {
        // Passes an empty map, not null, so the extended-key lookup is still tried.
        return getMaterialPlanInfo(materialId, orgId, new HashMap<>(0));
    }


    public String[] getMaterialDataById(String id) {
        // Index 0 holds the material number and index 1 its name. Both stay empty for a blank id
        // or when no row matches.
        String[] str = {"", ""};//默认返回值
        if (id == null || id.trim().isEmpty()) {
            return str;
        }
        // The id must parse as a long, otherwise Long.valueOf throws NumberFormatException before
        // any query runs.
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(id));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material", "number,name",  // 物料编码和名称
                new QFilter[]{qFilter}, null, 1)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                str[0] = row.getString(0);
                str[1] = row.getString(1);
            }
        }
        return str;
    }


}
