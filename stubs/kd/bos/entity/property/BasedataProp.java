// Stand-in for the host platform's BasedataProp: a field that references base data.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataProp extends DynamicComplexProperty {
    public BasedataProp(String name, DynamicObjectType baseType) {
        super(name, baseType);
    }

    public String getBaseEntityId() {
        return getComplexType().getName();
    }
}
