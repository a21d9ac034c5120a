// Stand-in for the host platform's MMCSnapDataVisitor: only what this module calls. A data
// version's snapshot of an entity is kept in the ORM store as the table
// "snapshot/<version id>/<entity>".
package kd.mpscmm.msplan.mservice.service.datasync;

import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class MMCSnapDataVisitor {
    /** Rows of the entity's snapshot in the data version, or null when the version has none. */
    public DataSet localFastDataVisit(Long versionId, String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        String snapshot = "snapshot/" + versionId + "/" + entity;
        if (ORM.table(snapshot).isEmpty()) {
            return null;
        }
        return ORM.create().queryDataSet(algoKey == null ? MMCSnapDataVisitor.class.getName() : algoKey, snapshot, selectFields, filters, orderBy);
    }
}
