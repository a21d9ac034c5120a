// Stand-in for the host platform's DynamicObject: a record of named values of one entity type.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    /** A record of no particular entity. */
    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() { return type; }

    public DynamicObjectType getDataEntityType() { return type; }

    /**
     * Always reads the "id" value, whatever the type's getPrimaryKey names; the platform's
     * DynamicObject takes the key from its type's primary key property.
     */
    public Object getPkValue() { return values.get("id"); }

    public DynamicObject getParent() { return parent; }

    public void setParent(DynamicObject parent) { this.parent = parent; }

    public Map<String, Object> getValues() { return values; }

    /** Reads a value; "a.b" reads b of the referenced object a. */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        Object v = values.get(name);
        if (v == null && !values.containsKey(name) && type.isCollection(name)) {
            DynamicObjectCollection c = new DynamicObjectCollection(type.getItemType(name), this);
            values.put(name, c);
            return c;
        }
        return v;
    }

    /**
     * Any name is accepted here, and the first non-null value adds it to the shared type; the
     * platform's DynamicObject rejects a property its type does not define.
     */
    public void set(String name, Object value) {
        type.addIfAbsent(name, value);
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : String.valueOf(v);
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) v = ((DynamicObject) v).getPkValue();
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Number ? new Date(((Number) v).longValue()) : (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            v = new DynamicObjectCollection(type.getItemType(name), this);
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
