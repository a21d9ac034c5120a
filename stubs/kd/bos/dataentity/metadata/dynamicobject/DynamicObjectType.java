// Stand-in for the host platform's DynamicObjectType: an entity's name and fields. Fields come
// from stubs/metadata.json (see EntityMetadata) and grow by the values a record is given.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    @Override
    public DataEntityPropertyCollection getProperties() { return properties; }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        IDataEntityProperty pk = properties.get("id");
        return pk != null ? pk : new DynamicProperty("id", Long.class);
    }

    @Override
    public String getDBRouteKey() { return "mmc"; }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public boolean isCollection(String name) {
        return properties.get(name) instanceof DynamicCollectionProperty;
    }

    public DynamicObjectType getItemType(String name) {
        IDataEntityProperty p = properties.get(name);
        return p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType() : new DynamicObjectType(name);
    }

    public void addIfAbsent(String name, Object value) {
        if (value == null || properties.containsKey(name)) {
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            properties.add(new DynamicCollectionProperty(name, ((DynamicObjectCollection) value).getDynamicObjectType()));
        } else if (value instanceof DynamicObject) {
            properties.add(new DynamicComplexProperty(name, ((DynamicObject) value).getDynamicObjectType()));
        } else {
            Class<?> c = value instanceof BigDecimal ? BigDecimal.class : value instanceof Date ? Date.class : value.getClass();
            properties.add(new DynamicProperty(name, c));
        }
    }
}
