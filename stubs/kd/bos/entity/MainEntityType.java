// Stand-in for the host platform's MainEntityType: an entity with its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }

    /** This entity and each of its entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                all.put(p.getName(), (EntityType) ((DynamicCollectionProperty) p).getItemType());
            }
        }
        return all;
    }
}
