package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.business.inventory.InvLevelConst;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;
import kd.mpscmm.msplan.business.inventory.InventoryDimension;
import kd.mpscmm.msplan.business.inventory.InventoryUtil;

/**
 * 需求库存配置模型
 *
 */
public class InventoryModel {

    private IMRPEnvProvider env;
    private InvLevel invLevel;
    private boolean init;
    private String type;

    private static final String REDIS_INV = "mrp_redis_inv";

    private InvLevel invLevelAll;
    private Map<Long, Set<Long>> mtOrgs;
    private Map<Long, List<Map<String, Long>>> mtToDimVals;

    /**
     * 构造方法，将自身注册到服务
     *
     * @param env
     */
    public InventoryModel(IMRPEnvProvider env) {
        this.env = env;
        this.env.addService(InventoryModel.class, this);
    }

    /**
     * 初始化库存配置方案
     */
    private void init() {
        PlanModel planModel = env.getService(PlanModel.class);
        Long invLevelId = planModel.getInvLevel();
        if (invLevelId != null) {
            Date planDate = env.getPlanDate();
            String order = planModel.isReorderPoint() ? InvLevelConst.PlanType.REORDER.getValue() : "";
            String min = planModel.isMaxMinInventory() ? InvLevelConst.PlanType.MAXMIN.getValue() : "";
            type = String.format("%s/%s", order, min);
            invLevel = InventoryUtil.getInvLevel(invLevelId, planDate, type);
        }
        init = true;
    }

    /**
     * 获取计算类型
     *
     * @return
     */
    public String getType() {
        if (type != null) {
            return type;
        }
        PlanModel planModel = env.getService(PlanModel.class);
        String order = planModel.isReorderPoint() ? InvLevelConst.PlanType.REORDER.getValue() : "";
        String min = planModel.isMaxMinInventory() ? InvLevelConst.PlanType.MAXMIN.getValue() : "";
        type = String.format("%s/%s", order, min);
        return type;
    }

    /**
     * 获取库存配置方案
     */
    public InvLevel getInvLevel() {
        if (!init) {
            init();
        }
        return invLevel;
    }

    /**
     * 获取资源库存方案，此方案保持方案原样
     *
     * @return
     */
    public InvLevel getInvLevelAll() {
        if (invLevelAll != null) {
            return invLevelAll;
        }
        PlanModel planModel = env.getService(PlanModel.class);
        Long invLevelId = planModel.getInvLevel();
        if (invLevelId != null) {
            Date planDate = env.getPlanDate();
            invLevelAll = InventoryUtil.getInvLevel(invLevelId, planDate);
        }
        return invLevelAll;
    }


    /**
     * 加缓存
     *
     * @param dstore
     */
    public void cacheMt(MRPRedisStore dstore, Map<String, Boolean> map) {
        dstore.mapMSet(REDIS_INV, map);
        mtOrgs = null;
        mtToDimVals = null;
    }

    /**
     * 获取缓存key
     *
     * @param org
     * @param mt
     * @param entry
     * @return
     */
    public String getCacheKey(String org, String mt, InvLevelEntry entry) {
        ResDataModelCollection resDataModel = env.getService(ResDataModelCollection.class);
        return getMetaDynamicInfoKey(resDataModel.getMaterialPlanKeys(mt, org, entry));
    }

    private String getMetaDynamicInfoKey(String key) {
        return env.getMRPContextId() + "\u0001" + key + "\u0001invKey";
    }

    /**
     * 缓存对应方案
     *
     * @return Map<Long, Set<Long>>
     */
    public Map<Long, Set<Long>> getMtOrgsFromCache() {
        if (mtOrgs != null) {
            return mtOrgs;
        }
        initMtFromCache();
        return mtOrgs;
    }

    /**
     * 缓存对应维度值
     *
     * @return
     */
    public Map<Long, List<Map<String, Long>>> getMtToDimValsFromCache() {
        if (mtToDimVals != null) {
            return mtToDimVals;
        }
        initMtFromCache();
        return mtToDimVals;
    }

    /**
     * 缓存对应方案
     */
    private void initMtFromCache() {
        Map<Long, Set<Long>> result = new HashMap<>(32);
        Map<Long, List<Map<String, Long>>> dimVals = new HashMap<>(32);
        if (MRPCacheManager.getInst().getData(env, "IS_MP_CACHED") == null) {
            RequireDataModel requireDataModel = env.getService(RequireDataModel.class);
            requireDataModel.initMaterialPlanInfos();
        }
        MRPRedisStore store = MRPCacheManager.getDStore(env.getMRPContextId());
        Map<String, Object> map = store.mapGetAll(REDIS_INV);
        List<String> extendDimensions = getExtendDimensions();
        if (map != null) {
            for (String s : map.keySet()) {
                String[] split = s.split("\u0001");
                Long mt = Long.parseLong(split[1]);
                Long org = Long.parseLong(split[2]);
                List<Map<String, Long>> list = dimVals.computeIfAbsent(mt, k -> new ArrayList<>(8));
                Map<String, Long> m = new HashMap<>(2);
                list.add(m);
                m.put("bos_org", org);
                Iterator<String> its = extendDimensions.listIterator();
                for (int i = 3; i < split.length - 1 && its.hasNext(); i++) {
                    m.put(its.next(), Long.parseLong(split[i]));
                }
                result.computeIfAbsent(mt, k -> new HashSet<>(8)).add(org);
            }
        }
        mtToDimVals = dimVals;
        mtOrgs = result;
    }

    /**
     * 库存
     *
     * @param entry
     * @return
     */
    public static HashMap<String, Object> invToMap(InvLevelEntry entry, Long org, Long mt) {
        HashMap<String, Object> result = new HashMap<>(8);
        result.put("masterid", mt);
        result.put("createorg", org);
        DynamicObject dyn = entry.getEntry();
        DynamicObject ptg = dyn.getDynamicObject("plantag");
        result.put("plantags", ptg == null ? 0L : ptg.getPkValue());
        result.put("materialattr", dyn.getString("materialattr"));
        result.put("leadtimetype", "A");
        result.put("fixedleadtime", dyn.getLong("leadtime"));
        result.put("changeleadtime", 0);
        result.put("inspectionleadtime", dyn.getLong("inspectionleadtime"));
        result.put("preprocessingtime", dyn.getLong("preprocessingtime"));
        result.put("postprocessingtime", dyn.getLong("postprocessingtime"));
        result.put("changebatch", 0);
        result.put("reservedtype", dyn.getString("reservedtype"));
        result.put("yield", dyn.getBigDecimal("yield"));
        result.put("wastagerate", dyn.getBigDecimal("wastagerate"));
        result.put("wastagerateformula", dyn.getString("wastagerateformula"));
        DynamicObject op = dyn.getDynamicObject("operator");
        result.put("operator", op == null ? 0L : op.getPkValue());
        result.put("lotpolicy", "A");
        result.put("batchqty", 0);
        result.put("batchincrement", 0);
        result.put("minlotsize", 0);
        result.put("separatorsymbol", "A");
        result.put("intervalperiod", 0);
        result.put("partitionbase", 0);
        result.put("dynamiccycle", 0);
        result.put("fixedperiod", 0);
        result.put("specifiedperiod", 0);
        result.put("inv_not_allow_strategy", true);
        return result;
    }


    public boolean matchType(InvLevelEntry entry) {
        String value = entry.getPlanType().getValue();
        return getType().contains(value);
    }


    public List<String> getExtendDimensions() {
        invLevel = getInvLevel();
        List<String> dims = new LinkedList<>();
        if (invLevel == null) {
            return dims;
        }
        InventoryDimension inventoryDimension = invLevel.getInvDim();
        for (String dim : inventoryDimension.getEntityNames()) {
            switch (dim) {
                case "bos_org":
                case "bd_material":
                case "bd_materialgroup":
                case "bd_materialgroupstandard":
                case "bd_materialgroupdetail":
                    break;
                default:
                    dims.add(dim);
                    break;
            }
        }
        return dims;
    }


}
