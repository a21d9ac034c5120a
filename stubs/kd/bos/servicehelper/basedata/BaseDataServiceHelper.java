// Stand-in for the host platform's base data service: base data is used by the org that owns it.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static void clearCache(DynamicObject obj) {
        // the stand-in keeps no cache beside the store
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
