/*
 * Reads material auxiliary-property (flex field) data through the environment's ORM.
 * reloadMterialExtendPropSettings returns the flex field names a material enables and caches them
 * per material id in a shared MRPRedisStore map. doMapGet returns the field values of one
 * bd_flexauxprop record and caches them in a per-instance ConcurrentHashMap. While isEnabled is
 * false, the first method returns an empty set without using the store.
 */
package kd.mmc.mrp.model.table.res;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPRedisStore;

/**
 * 物料辅助属性(弹性域)数据: 物料启用的辅助属性字段, 以及辅助属性值记录(bd_flexauxprop)的字段值
 * <p>
 * 物料的辅助属性设置取自物料(bd_material)的 auxptyentry 分录, 每行的 auxpty 引用辅助属性(bd_auxproperty),
 * 其 flexfield 为辅助属性值记录上的字段名
 */
public class FlexFieldDataTable {

    /**
     * Name of the map in the shared store; each key is a material id and each value is that
     * material's set of flex field names.
     */
    private static final String REDIS_FLEX_FIELDS = "mrp_material_flexfields";

    private IMRPEnvProvider env;

    /**
     * 是否启用物料辅助属性, 未启用时物料没有辅助属性字段
     */
    private boolean isEnabled;

    /**
     * 辅助属性值ID -> 字段值
     */
    private final Map<Long, Map<String, Object>> flexValues = new ConcurrentHashMap<>();

    public FlexFieldDataTable(IMRPEnvProvider env, boolean isEnabled) {
        this.env = env;
        this.isEnabled = isEnabled;
    }

    /**
     * 物料启用的辅助属性字段, 按物料缓存在运算的共享缓存中
     */
    public Set<String> reloadMterialExtendPropSettings(MRPRedisStore store, String materialId) {
        // Null ids and ids that are not all digits, such as "abc" or "", return an immutable empty
        // set before Long.valueOf could throw. That result is not cached.
        if (!isEnabled || materialId == null || !materialId.matches("\\d+")) {
            return Collections.emptySet();
        }
        HashSet<String> fields = store.mapGet(REDIS_FLEX_FIELDS, materialId);
        // On a cache miss the material is queried, each non-null auxpty.flexfield is collected,
        // and the set is stored even when it is empty, so later calls for the same material skip
        // the query.
        if (fields == null) {
            fields = new HashSet<>();
            DynamicObject material = env.getORM().queryOne("bd_material", "id,auxptyentry",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(materialId))});
            if (material != null) {
                for (DynamicObject entry : material.getDynamicObjectCollection("auxptyentry")) {
                    String field = entry.getString("auxpty.flexfield");
                    if (field != null) {
                        fields.add(field);
                    }
                }
            }
            store.mapSet(REDIS_FLEX_FIELDS, materialId, fields);
        }
        return fields;
    }

    /**
     * 辅助属性值记录的字段值
     *
     * @param flexId 辅助属性值ID, 0 表示没有辅助属性
     * @return 字段名 -> 值(引用字段为其ID); 没有记录时为空
     */
    public Map<String, Object> doMapGet(Long flexId) {
        // Null and 0 both mean no auxiliary property; they return an immutable empty map and never
        // enter the cache.
        if (flexId == null || flexId == 0L) {
            return Collections.emptyMap();
        }
        // The query runs at most once per id per instance while it succeeds; an id with no record
        // is cached as an empty map.
        return flexValues.computeIfAbsent(flexId, id -> {
            Map<String, Object> values = new HashMap<>();
            DynamicObject flex = env.getORM().queryOne("bd_flexauxprop", "id",
                    new QFilter[]{new QFilter("id", "=", id)});
            if (flex != null) {
                for (IDataEntityProperty p : flex.getDataEntityType().getProperties()) {
                    if (!"id".equals(p.getName())) {
                        Object v = flex.get(p.getName());
                        // Reference properties are reduced to their primary key, so the map holds
                        // plain ids rather than entity objects.
                        values.put(p.getName(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                    }
                }
            }
            return values;
        });
    }
}
