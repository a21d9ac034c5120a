// Stand-in for the host platform's metadata service: entity types read from metadata.json
// (in stubs/), {"entity": {"field": "string|long|int|decimal|date|boolean|ref:entity|mulref:entity",
// "entry": {...}}}; an entity not listed gets its fields from the values it is given.
package kd.bos.servicehelper;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public class MetadataServiceHelper {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static JSONObject metadata;

    public static synchronized MainEntityType getDataEntityType(String name) {
        MainEntityType t = TYPES.get(name);
        if (t == null) {
            t = new MainEntityType(name);
            TYPES.put(name, t);
            JSONObject fields = metadata().getJSONObject(name);
            if (fields != null) {
                fill(t, fields);
            }
        }
        return t;
    }

    private static void fill(DynamicObjectType t, JSONObject fields) {
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            Object v = f.getValue();
            if (v instanceof JSONObject) {
                EntityType entry = new EntityType(f.getKey());
                fill(entry, (JSONObject) v);
                t.getProperties().add(new DynamicCollectionProperty(f.getKey(), entry));
                continue;
            }
            String type = v.toString();
            if (type.contains(":")) {
                String ref = type.substring(type.indexOf(':') + 1);
                t.getProperties().add(new BasedataProp(f.getKey(), ref.equals(t.getName()) ? t : getDataEntityType(ref)));
                continue;
            }
            Class<?> c = type.equals("long") ? Long.class : type.equals("int") ? Integer.class : type.equals("decimal") ? BigDecimal.class
                    : type.equals("date") ? Date.class : type.equals("boolean") ? Boolean.class : String.class;
            t.getProperties().add(new DynamicProperty(f.getKey(), c));
        }
    }

    private static JSONObject metadata() {
        if (metadata == null) {
            try (InputStream in = MetadataServiceHelper.class.getResourceAsStream("/metadata.json")) {
                metadata = in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return metadata;
    }
}
