package kd.mmc.mrp.integrate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlRequest;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.QueryTimeout;
import kd.mmc.mrp.framework.IMRPDataFetcher;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;
import kd.mpscmm.msplan.mservice.service.datasync.MMCSnapDataVisitor;

import org.apache.log4j.Logger;

public class KDCloudDataFetcher implements IMRPDataFetcher {
	private static Logger logger = Logger.getLogger(KDCloudDataFetcher.class);

	private IMRPEnvProvider ctx;
	private long ts_query_begin = System.currentTimeMillis();
	private long ts_query_end = 0;
	private long ts_next_begin = 0;
	private long ts_next_last = 0;
	private int nextRowCount = 0;
	private int maxArraySize = 0;

	public KDCloudDataFetcher(IMRPEnvProvider ctx) {
		this.ctx = ctx;
	}

	@Override
	public DynamicRowSet fetchDatas(String modelId, Set<String> metaCols) {
		return fetchDatas(modelId, metaCols, null, false);
	}
	@Override
	public DynamicRowSet fetchDatas(String modelId, Set<String> metaCols, String filter, boolean isSelectFilter) {
		ORM orm = ORM.create();
		DynamicObject mrpDs = BusinessDataServiceHelper.loadSingle(Long.valueOf(modelId), "mrp_resource_dataconfig");

		IMRPDataSourceResolver dataResolver = ctx.getDataSourceResolver();
		String resId = String.valueOf(mrpDs.get("id"));
		String resNumber = mrpDs.getString("number");

		FetchDataQueryModule dataQueryModule;
		if (filter != null && !isSelectFilter) {
			dataQueryModule = DataSourceUtil.getQueryModuleByModelFilter(Long.valueOf(modelId), QFilter.fromSerializedString(filter));
		} else {
			dataQueryModule = DataSourceUtil.getQueryModuleByModel(Long.valueOf(modelId), null);
		}

		HashMap<String, ArrayList<Object[]>> all = new HashMap<>();
		String mt = dataQueryModule.getMt();
		String oql = dataQueryModule.getOql();
		String className = this.getClass().getName();
		QFilter[] qFilters = dataQueryModule.getqFilters();
		DataSet ds = null;
		
		DynamicObject runlog = BusinessDataServiceHelper.loadSingle("mrp_caculate_log", "id, dataversion",
				new QFilter[] { new QFilter("number", "=", this.ctx.getRunLogNumber()) });
		DynamicObject dataVersion = null;
		if (runlog != null) {
			dataVersion = runlog.getDynamicObject("dataversion");
		}
		if (dataVersion != null) {
			Long versionId = dataVersion.getLong("id");
			MMCSnapDataVisitor visitor = new MMCSnapDataVisitor();
			ds = visitor.localFastDataVisit(versionId, null, mt, oql, qFilters, null);
		}
		if (ds== null) {
			ds = loadRealTimeDatas(orm, mt, qFilters, mrpDs, className, oql);
		}
		String algoFilter = null;
		if (dataResolver != null && (algoFilter = dataResolver.getAlgoFilterStr(resId, resNumber)) != null) {
			ds = ds.where(algoFilter);
		}
		ds = DataSourceUtil.getDataSetByModel(dataQueryModule, ds);
		if (filter != null && isSelectFilter) {
			QFilter qFilter = QFilter.fromSerializedString(filter);
			ds = ds.filter(qFilter.toString());
		}

		DynamicRowSet set = null;
		try (QueryTimeout timeout = DB.timeout(1200)) {
			set = visitDataSet(ds, metaCols, all, dataResolver, resId, resNumber);

		} catch (Exception e) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			String msg = "beginQuery:" + sdf.format(new Date(ts_query_begin)) + ", endQuery:"
					+ sdf.format(new Date(ts_query_end)) + ", beginNext:" + sdf.format(new Date(ts_next_begin))
					+ ", lastNext:" + sdf.format(new Date(ts_next_last)) + ", nextRowCount:" + nextRowCount
					+ ", maxArraySize:" + maxArraySize + ", allMapSize:" + all.size() + ", OQL selectFields: "
					+ dataQueryModule.getSelFields();
			throw new RuntimeException(msg, e);

		} finally {
			ds.close();
		}
		return set;
	}

	private DataSet loadRealTimeDatas(ORM orm, String mt, QFilter[] filters, DynamicObject mrpDs, String className, String oql) {
		try {
			SqlTreeNode root = orm.getQuerySql(mt, oql, filters, null, 0, -1);
			logSql(this.ctx, root, mrpDs.getString("name"), mrpDs.getString("number"), className, mt);
		} catch (Throwable ex) {
			logger.error(String.format("mrprunner-fetch-datas-%s-parseSQLFailed", className), ex);
		}
		return orm.queryDataSet(className, mt, oql, filters, null);
	}

	private DynamicRowSet visitDataSet(DataSet ds, Set<String> metaCols, 
			HashMap<String, ArrayList<Object[]>> all, IMRPDataSourceResolver dataResolver, String resId, String resNumber) {
		ts_query_end = System.currentTimeMillis();
		int i;
		StringBuilder metaKey = new StringBuilder();
		// 获取meta定义
		RowMeta meta = ds.getRowMeta();
		String[] metas = new String[meta.getFieldCount()];
		String name;
		int idx = 0;
		int len = meta.getFieldCount();
		for (i = 0; i < len; i++) {
			name = meta.getFieldName(i);
			metas[idx++] = name;
		}

		// 开始存储数据
		ts_next_begin = System.currentTimeMillis();
		while (ds.hasNext()) {
			Row data = ds.next();

			// 过滤无效行
			if (dataResolver != null && !dataResolver.isValidRowData(resId, resNumber, data)) {
				continue;
			}

			nextRowCount++;
			ts_next_last = System.currentTimeMillis();
			Object[] row = new Object[metas.length];

			// 取字段值，并生成metaKey
			metaKey.setLength(0);
			String label;
			Object val;
			for (i = 0; i < row.length; i++) {
				label = metas[i];
				val = data.get(label);
				row[i] = val;
				if (metaCols.contains(label)) {
					if (metaKey.length() != 0) {
						metaKey.append('\u0001');
					}
					metaKey.append(row[i]);
				}
			}

			// 换入对应的key的map中
			ArrayList<Object[]> datas = all.get(metaKey.toString());
			if (datas == null) {
				all.put(metaKey.toString(), datas = new ArrayList<>());
			}
			datas.add(row);
			if (maxArraySize < datas.size()) {
				maxArraySize = datas.size();
			}
		}

		// 数据集结构包装
		DynamicRowSet rs = new DynamicRowSet();
		rs.setMetas(metas);
		rs.setRows(all);

		return rs;
	}

	public static void logSql(IMRPEnvProvider ctx, SqlTreeNode node, String dsName, String dsNumber, String className, String mt) {
		SqlRequest req = node.getValue();
		if (req != null) {
			logger.warn(String.format("mrprunner-fetch-datas-%s, rl: %s, dsname: %s(%s), mt: %s, route: %s, sql: %s, ppk: %s",
					className, ctx.getRunLogNumber(), dsName, dsNumber, mt, req.getDbRoute(), req.getSql(), req.getParentFK()));
		}

		List<SqlTreeNode> children = node.getChildren();
		if (children == null) {
			return;
		}
		for (SqlTreeNode c : children) {
			logSql(ctx, c, dsName, dsNumber, className, mt);
		}
	}

}
