package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.CalEnv;
import kd.mpscmm.msplan.mservice.service.datasync.MMCSnapDataVisitor;

/**
 * 运算期间的临时数据: 按ID重载的单据、组织/单位/计划标识信息、基础资料过滤条件等的缓存,
 * 以及运行日志指定数据版本时从数据快照取数
 */
public class CacheDatas {

    private CalEnv env;

    /**
     * 运行日志指定的数据快照版本, 0 表示实时取数
     */
    private long dataVersionId;

    private final Map<String, DynamicObject> reloadCache = synchronizedMap();

    private final Map<String, String[]> orgCache = synchronizedMap();

    private final Map<String, String[]> planTagCache = synchronizedMap();

    private final Map<String, HashMap<Integer, String>> unitCache = synchronizedMap();

    private final Map<String, MainEntityType> entityTypeCache = synchronizedMap();

    private final Map<String, QFilter> invInfoOrgFilter = synchronizedMap();

    private final Map<String, QFilter> planInfoOrgFilter = synchronizedMap();

    private final Map<String, Long> manuStrategyCache = synchronizedMap();

    private final Map<String, String> mConfigPropertiesCache = synchronizedMap();

    public CacheDatas(CalEnv env) {
        this.env = env;
        env.addService(CacheDatas.class, this);
    }

    private static <V> Map<String, V> synchronizedMap() {
        return Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * 清空缓存, 并从运行日志读取数据快照版本
     */
    public void init() {
        reloadCache.clear();
        orgCache.clear();
        planTagCache.clear();
        unitCache.clear();
        invInfoOrgFilter.clear();
        planInfoOrgFilter.clear();
        manuStrategyCache.clear();
        mConfigPropertiesCache.clear();
        RunLogModel runLogModel = env.getService(RunLogModel.class);
        dataVersionId = runLogModel == null ? 0L : runLogModel.getRunLog().getLong("dataversion");
    }

    /**
     * 从数据快照取数
     *
     * @return 未指定数据版本或快照中没有该实体时为null, 调用方应实时查询
     */
    public DataSet loadCacheDatas(String entityName, String selectFields, QFilter[] filters) {
        return loadCacheDatas(entityName, selectFields, filters, null);
    }

    /**
     * 从数据快照取数, 并按 orderBy("字段 [desc]")排序
     */
    public DataSet loadCacheDatas(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        if (dataVersionId <= 0) {
            return null;
        }
        DataSet ds = new MMCSnapDataVisitor().localFastDataVisit(dataVersionId, null, entityName, selectFields,
                filters, null);
        if (ds == null || orderBy == null || orderBy.trim().isEmpty()) {
            return ds;
        }
        String[] ob = orderBy.trim().split("\\s+");
        int idx = ds.getRowMeta().getFieldIndex(ob[0]);
        int n = ds.getRowMeta().getFieldCount();
        List<Object[]> rows = new ArrayList<>();
        while (ds.hasNext()) {
            Row row = ds.next();
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        ds.close();
        @SuppressWarnings({"unchecked", "rawtypes"})
        Comparator<Object[]> c = Comparator.comparing(r -> (Comparable) r[idx],
                Comparator.nullsFirst(Comparator.naturalOrder()));
        rows.sort(ob.length > 1 && "desc".equalsIgnoreCase(ob[1]) ? c.reversed() : c);
        return DataSet.of(ds.getRowMeta(), rows);
    }

    /**
     * 按ID加载完整单据, 运算期间缓存
     */
    public DynamicObject reloadDataById(String entityName, Object id) {
        String key = entityName + '\u0001' + id;
        DynamicObject data = reloadCache.get(key);
        if (data == null) {
            data = BusinessDataServiceHelper.loadSingle(id, entityName);
            reloadCache.put(key, data);
        }
        return data;
    }

    /**
     * 按ID加载单据的指定字段, 运算期间缓存
     *
     * @return 单据不存在时为null
     */
    public DynamicObject reloadDataById(String entityName, Object id, String selectFields) {
        String key = entityName + '\u0001' + id + '\u0001' + selectFields;
        if (reloadCache.containsKey(key)) {
            return reloadCache.get(key);
        }
        DynamicObject data = BusinessDataServiceHelper.loadSingle(entityName, selectFields,
                new QFilter[]{new QFilter("id", "=", id)});
        reloadCache.put(key, data);
        return data;
    }

    /**
     * 组织信息
     *
     * @return [编码, 名称], 组织不存在时为空串
     */
    public String[] getOrgById(String orgId) {
        return orgCache.computeIfAbsent(orgId, k -> queryNumberName("bos_org", k));
    }

    /**
     * 计划标识信息
     *
     * @return [编码, 名称], 计划标识不存在时为空串
     */
    public String[] getPlanTagInfo(String id) {
        return planTagCache.computeIfAbsent(id, k -> queryNumberName("mpdm_plantag", k));
    }

    private String[] queryNumberName(String entityName, String id) {
        String[] ret = {"", ""};
        if (id == null || !id.matches("\\d+")) {
            return ret;
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet(CacheDatas.class.getName(), entityName, "number,name",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(id))}, null, 1)) {
            if (ds.hasNext()) {
                Row row = ds.next();
                ret[0] = row.getString("number");
                ret[1] = row.getString("name");
            }
        }
        return ret;
    }

    /**
     * 计量单位信息
     *
     * @return 0 - 编码, 1 - 精度, 2 - 精度处理方式(1 四舍五入, 2 舍位, 3 进位); 单位不存在时为空
     */
    public HashMap<Integer, String> getUnit(Object unitId) {
        String id = String.valueOf(unitId);
        return unitCache.computeIfAbsent(id, k -> {
            HashMap<Integer, String> unit = new HashMap<>(4);
            if (!k.matches("\\d+")) {
                return unit;
            }
            try (DataSet ds = QueryServiceHelper.queryDataSet(CacheDatas.class.getName(), "bd_measureunits",
                    "number,precision,precisionaccount", new QFilter[]{new QFilter("id", "=", Long.valueOf(k))},
                    null, 1)) {
                if (ds.hasNext()) {
                    Row row = ds.next();
                    unit.put(0, row.getString("number"));
                    unit.put(1, row.getString("precision"));
                    unit.put(2, row.getString("precisionaccount"));
                }
            }
            return unit;
        });
    }

    public Map<String, MainEntityType> getEntityTypeCache() {
        return entityTypeCache;
    }

    /**
     * 组织ID -> 物料库存信息的基础资料过滤条件
     */
    public Map<String, QFilter> getInvInfoOrgFilter() {
        return invInfoOrgFilter;
    }

    /**
     * 组织ID -> 物料计划信息的基础资料过滤条件
     */
    public Map<String, QFilter> getPlanInfoOrgFilter() {
        return planInfoOrgFilter;
    }

    /**
     * 物料ID\u0001组织ID -> 计划策略ID
     */
    public Map<String, Long> getManuStrategyCache() {
        return manuStrategyCache;
    }

    /**
     * 物料ID -> 配置属性
     */
    public Map<String, String> getmConfigPropertiesCache() {
        return mConfigPropertiesCache;
    }
}
