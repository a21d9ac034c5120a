// Stand-in for the host platform's ORM: records of every entity kept in one in-memory store,
// queried by QFilter and field list for real.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlRequest;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.servicehelper.MetadataServiceHelper;

public class ORM {
    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();

    public static ORM create() {
        return new ORM();
    }

    // Each account keeps its own tables; the account list itself is shared.
    public static Map<Object, DynamicObject> table(String entity) {
        String account = kd.bos.context.RequestContext.get().getAccountId();
        String name = entity.toLowerCase();
        String key = ("bos_account".equals(name) || account == null ? "" : account) + "/" + name;
        return STORE.computeIfAbsent(key, k -> java.util.Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
    }

    public long genLongId(String entity) {
        return ID.genLongId();
    }

    /** The stored records of an entity that meet every filter, in insertion order. */
    public List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        synchronized (table(entity)) {
            next: for (DynamicObject o : table(entity).values()) {
                if (filters != null) {
                    for (QFilter f : filters) {
                        if (f != null && !f.test(o)) continue next;
                    }
                }
                out.add(o);
            }
        }
        return out;
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters) {
        return queryDataSet(algoKey, entity, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    /**
     * Rows of the selected fields ("a, b.c as x, entry.d"); a field in an entry gives a row for
     * each entry row. orderBy is "field [desc]".
     */
    public DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        String[] items = selectFields.split(",");
        String[] paths = new String[items.length], names = new String[items.length];
        String entry = null;
        for (int i = 0; i < items.length; i++) {
            String[] p = items[i].trim().split("(?i)\\s+as\\s+");
            paths[i] = p[0].trim();
            names[i] = p.length > 1 ? p[1].trim() : paths[i];
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject o : find(entity, filters)) {
            for (String path : paths) {
                int dot = path.indexOf('.');
                if (dot > 0 && o.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = path.substring(0, dot);
                }
            }
            List<DynamicObject> entryRows = entry == null ? Arrays.asList((DynamicObject) null) : o.getDynamicObjectCollection(entry);
            for (DynamicObject e : entryRows) {
                Object[] row = new Object[paths.length];
                for (int i = 0; i < paths.length; i++) {
                    row[i] = value(o, e, entry, paths[i]);
                }
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // Only the first field and its direction count in this stub; the real orderBy takes
            // several comma-separated fields, as SQL ORDER BY does.
            String[] ob = orderBy.trim().split("\\s+");
            int idx = new RowMeta(names).getFieldIndex(ob[0]);
            Comparator<Object[]> c = Comparator.comparing(r -> (Comparable) r[idx], Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(ob.length > 1 && ob[1].equalsIgnoreCase("desc") ? c.reversed() : c);
        }
        if (top >= 0 && rows.size() > top) {
            rows = new ArrayList<>(rows.subList(0, top));
        }
        return DataSet.of(new RowMeta(names), rows);
    }

    private static Object value(DynamicObject o, DynamicObject entryRow, String entry, String path) {
        Object v = entry != null && path.startsWith(entry + ".") ? entryRow.get(path.substring(entry.length() + 1)) : o.get(path);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** The rows of queryDataSet as flat records, a value for each selected field. */
    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DataSet ds = queryDataSet(ORM.class.getName(), entity, selectFields, filters);
        RowMeta meta = ds.getRowMeta();
        DynamicObjectCollection out = new DynamicObjectCollection(new DynamicObjectType(entity), null);
        for (Row r : ds) {
            DynamicObject o = out.addNew();
            for (int i = 0; i < meta.getFieldCount(); i++) {
                o.set(meta.getFieldName(i), r.get(i));
            }
        }
        return out;
    }

    /**
     * In this stub selectFields is ignored and the stored record itself comes back with all its
     * fields, unlike the real query, which loads only the listed fields.
     */
    public DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = find(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * In this stub orderBy, start and limit are ignored, so the statement text has no ordering or
     * paging, unlike the real query SQL.
     */
    public SqlTreeNode getQuerySql(String entity, String selectFields, QFilter[] filters, String orderBy, int start, int limit) {
        StringBuilder where = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) where.append(where.length() == 0 ? " where " : " and ").append(f);
        }
        return new SqlTreeNode(new SqlRequest("mmc", "select " + selectFields + " from " + entity + where, null));
    }

    public Object insert(DynamicObject obj) {
        return save(obj);
    }

    public void update(DynamicObject obj) {
        save(obj);
    }

    public Object save(DynamicObject obj) {
        if (obj.getPkValue() == null || Long.valueOf(0L).equals(obj.getPkValue())) {
            obj.set("id", ID.genLongId());
        }
        table(obj.getDynamicObjectType().getName()).put(key(obj.getPkValue()), obj);
        return obj.getPkValue();
    }

    public void save(List<DynamicObject> objs) {
        objs.forEach(this::save);
    }

    public void delete(DynamicObject obj) {
        table(obj.getDynamicObjectType().getName()).remove(key(obj.getPkValue()));
    }

    public int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = find(entity, filters);
        found.forEach(this::delete);
        return found.size();
    }

    public static Object key(Object pk) {
        if (pk instanceof Number || pk != null && pk.toString().matches("-?\\d{1,18}")) {
            return Long.valueOf(pk.toString());
        }
        return pk == null ? null : pk.toString();
    }
}
