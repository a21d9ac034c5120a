// Stand-in for the host platform's DataSourceFetchDataUtil: only what this module calls. A data
// source (mrp_resource_dataconfig) queries the srcbill entity of its billfieldtransfer
// (mrp_billfieldtransfer), selecting each entry row's sourcefieldflag as its destfieldflag; the
// source field mapped to ENTRYENTITY.MATERIAL takes the material id filter.
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

public class DataSourceFetchDataUtil {
    public static FetchDataQueryModule getQueryModuleByModel(Long modelId, Set<Long> masterIdSet) {
        return getQueryModuleByModel(modelId, masterIdSet, null);
    }

    /**
     * @param masterIdSet material ids to keep, null for all
     * @param filter      a further filter, may be null
     */
    public static FetchDataQueryModule getQueryModuleByModel(Long modelId, Set<Long> masterIdSet, QFilter filter) {
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(modelId, "mrp_resource_dataconfig");
        DynamicObject transfer = BusinessDataServiceHelper.loadSingle(dataSource.getLong("billfieldtransfer"), "mrp_billfieldtransfer");
        List<String> selFields = new ArrayList<>();
        String materialField = null;
        for (DynamicObject mapping : transfer.getDynamicObjectCollection("entryentity")) {
            String source = mapping.getString("sourcefieldflag");
            String dest = mapping.getString("destfieldflag");
            selFields.add(source + " as " + dest);
            if ("ENTRYENTITY.MATERIAL".equalsIgnoreCase(dest)) {
                materialField = source;
            }
        }
        List<QFilter> filters = new ArrayList<>();
        if (filter != null) {
            filters.add(filter);
        }
        if (masterIdSet != null) {
            if (materialField == null) {
                throw new IllegalStateException(String.format("mrp_resource_dataconfig %s: no field maps to ENTRYENTITY.MATERIAL", modelId));
            }
            filters.add(new QFilter(materialField, "in", masterIdSet));
        }
        return new FetchDataQueryModule(transfer.getString("srcbill"), selFields, filters.toArray(new QFilter[0]));
    }

    public static DataSet getDataSetByModel(Long modelId, Set<Long> masterIdSet) {
        FetchDataQueryModule queryMD = getQueryModuleByModel(modelId, masterIdSet);
        return getDataSetByModel(queryMD, ORM.create().queryDataSet(DataSourceFetchDataUtil.class.getName(), queryMD.getMt(), queryMD.getOql(), queryMD.getqFilters()));
    }

    /** The rows of ds laid out as the module selects them: its aliases, in its order. */
    public static DataSet getDataSetByModel(FetchDataQueryModule queryMD, DataSet ds) {
        List<String> selFields = queryMD.getSelFields();
        String[] names = new String[selFields.size()];
        int[] index = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            String[] parts = selFields.get(i).trim().split("(?i)\\s+as\\s+");
            names[i] = parts[parts.length - 1].trim();
            index[i] = ds.getRowMeta().getFieldIndex(names[i]);
            if (index[i] < 0) {
                throw new IllegalArgumentException(String.format("%s: data set has no field %s", queryMD.getMt(), names[i]));
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Row row : ds) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(index[i]);
            }
            rows.add(values);
        }
        ds.close();
        return DataSet.of(new RowMeta(names), rows);
    }
}
