// Stand-in for the host platform's DynamicObjectCollection: the rows of an entry of a record.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;
    private final DynamicObject parent;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() { return type; }

    public DynamicObject getParent() { return parent; }

    public DynamicObject addNew() {
        DynamicObject o = new DynamicObject(type);
        o.setParent(parent);
        add(o);
        return o;
    }
}
