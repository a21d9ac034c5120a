package kd.mmc.mrp.integrate.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 快照数据的整合: 把快照取出的数据集转成与实时查询相同用法的数据集或单据
 */
public class SnapshotDataIntegrateUtils {

    /**
     * 把快照数据集的行读入内存并关闭快照数据集, 返回可独立遍历、关闭的数据集
     */
    public static DataSet wrap(DataSet snapDatas) {
        RowMeta meta = snapDatas.getRowMeta();
        int n = meta.getFieldCount();
        List<Object[]> rows = new ArrayList<>();
        while (snapDatas.hasNext()) {
            Row row = snapDatas.next();
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        snapDatas.close();
        return DataSet.of(meta, rows);
    }

    /**
     * 把按“字段”“分录.字段”“字段.id”取出的平铺行还原成单据: 相同ID的行合成一张单据,
     * 分录行按“分录.id”合并, “xx.id”列还原成引用对象
     *
     * @param datas 平铺行, 须含 id 列
     * @param entityName 单据实体
     * @param entityTypeCache 实体类型缓存
     * @param top 最多还原的单据数
     */
    public static DynamicObjectCollection wrap(DataSet datas, String entityName,
            Map<String, MainEntityType> entityTypeCache, int top) {
        MainEntityType type = entityTypeCache.computeIfAbsent(entityName, MetadataServiceHelper::getDataEntityType);
        DynamicObjectCollection ret = new DynamicObjectCollection(type, null);
        Map<Object, DynamicObject> heads = new HashMap<>();
        Map<String, DynamicObject> entryRows = new HashMap<>();
        String[] cols = datas.getRowMeta().getFieldNames();
        while (datas.hasNext()) {
            Row row = datas.next();
            Object id = row.get("id");
            DynamicObject head = heads.get(id);
            if (head == null) {
                if (ret.size() >= top) {
                    continue;
                }
                head = ret.addNew();
                heads.put(id, head);
            }
            // 先按分录分组本行的列, 分录行的 id 决定合并到哪一行
            Map<String, Map<String, Object>> entryVals = new LinkedHashMap<>();
            for (int i = 0; i < cols.length; i++) {
                String col = cols[i].trim();
                int dot = col.indexOf('.');
                String first = dot > 0 ? col.substring(0, dot) : col;
                if (dot > 0 && type.isCollection(first)) {
                    entryVals.computeIfAbsent(first, k -> new LinkedHashMap<>()).put(col.substring(dot + 1), row.get(i));
                } else {
                    setValue(head, col, row.get(i));
                }
            }
            for (Map.Entry<String, Map<String, Object>> e : entryVals.entrySet()) {
                Object entryId = e.getValue().get("id");
                if (entryId == null) {
                    continue;
                }
                String key = id + "\u0001" + e.getKey() + "\u0001" + entryId;
                DynamicObject entryRow = entryRows.get(key);
                if (entryRow == null) {
                    entryRow = head.getDynamicObjectCollection(e.getKey()).addNew();
                    entryRows.put(key, entryRow);
                }
                for (Map.Entry<String, Object> v : e.getValue().entrySet()) {
                    setValue(entryRow, v.getKey(), v.getValue());
                }
            }
        }
        return ret;
    }

    /**
     * 设置字段值, “引用.字段”设置到引用对象上(引用对象按需创建, 值为空时不创建)
     */
    private static void setValue(DynamicObject obj, String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            obj.set(path, value);
            return;
        }
        String refName = path.substring(0, dot);
        DynamicObject ref = (DynamicObject) obj.get(refName);
        if (ref == null) {
            if (value == null) {
                return;
            }
            IDataEntityProperty prop = obj.getDynamicObjectType().getProperties().get(refName);
            DynamicObjectType refType = prop instanceof DynamicComplexProperty
                    ? ((DynamicComplexProperty) prop).getComplexType() : new DynamicObjectType(refName);
            ref = new DynamicObject(refType);
            obj.set(refName, ref);
        }
        setValue(ref, path.substring(dot + 1), value);
    }
}
