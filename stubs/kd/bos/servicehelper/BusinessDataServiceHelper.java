// Stand-in for the host platform's business data service: loads records from the ORM store.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return ORM.create().newDynamicObject(entity);
    }

    public static DynamicObject[] load(Long[] ids, MainEntityType type) {
        return ORM.create().find(type.getName(), new QFilter[] { new QFilter("id", "in", Arrays.asList(ids)) }).toArray(new DynamicObject[0]);
    }

    /**
     * The fields argument is ignored in this stub, so whole records load; the platform loads only
     * the listed fields.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return ORM.create().find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject o : ORM.create().find(entity, filters)) {
            out.put(o.getPkValue(), o);
        }
        return out;
    }

    /**
     * Here too the fields are ignored, and every call reads the store because this stub keeps no
     * cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject o = ORM.table(entity).get(ORM.key(pk));
        if (o == null) {
            throw new IllegalStateException(String.format("%s: no data for id %s", entity, pk));
        }
        return o;
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = ORM.create().find(entity, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }
}
