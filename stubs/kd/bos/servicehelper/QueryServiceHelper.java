// Stand-in for the host platform's query service: flat rows from the ORM store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DataSet ds = queryDataSet(QueryServiceHelper.class.getName(), entity, fields, filters, null);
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

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return ORM.create().queryDataSet(algoKey, entity, fields, filters, orderBy);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return ORM.create().queryDataSet(algoKey, entity, fields, filters, orderBy, top);
    }
}
