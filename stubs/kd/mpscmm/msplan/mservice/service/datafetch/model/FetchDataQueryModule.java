// Stand-in for the host platform's FetchDataQueryModule: only what this module calls. The query
// of a data source: the entity, its selected fields ("source as alias") and filters.
package kd.mpscmm.msplan.mservice.service.datafetch.model;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class FetchDataQueryModule {
    private final String mt;
    private final List<String> selFields;
    private final QFilter[] qFilters;

    public FetchDataQueryModule(String mt, List<String> selFields, QFilter[] qFilters) {
        this.mt = mt;
        this.selFields = selFields;
        this.qFilters = qFilters;
    }

    /** The entity queried. */
    public String getMt() {
        return mt;
    }

    /** The selected fields as one select list. */
    public String getOql() {
        return String.join(",", selFields);
    }

    public List<String> getSelFields() {
        return selFields;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }
}
