/*
 * Caches the rows of the table "t_mrp_" plus priorityId in memory. Callers register index columns
 * with addIndexCol; refresh then queries FWEIGHT plus those columns through the "scm" route. fill
 * appends each row to srcDatas and records its index-column values with the row position in the
 * matching ColumnDatas. getCol and getValue read from that cache.
 */
package kd.mmc.mrp.model.table;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.mmc.mrp.framework.CalEnv;

/**
 * 建立优先级数据表的缓存
 *
 */
public class DynamicPriorityLevelDataTable {
	
	protected String refTablName;
	
	
	protected HashMap<String, ColumnDatas> index = new HashMap<>();
	protected GridData srcDatas = new GridData();
	protected HashMap<String, Integer> colIdx = new HashMap<>();
	protected CalEnv runParam;
	
	public DynamicPriorityLevelDataTable(CalEnv runParam, String priorityId) {
		this.runParam = runParam;
		this.refTablName = "t_mrp_" + priorityId;
		//初始化大小为1W
		this.srcDatas.setDatas(new ArrayList<>(10000));
	}
	
	private void fill(ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		//建立列索引
		if(colIdx.isEmpty()) {
			for(int i = 1, n = meta.getColumnCount(); i <= n; i++) {
				colIdx.put(meta.getColumnLabel(i).toUpperCase(), i - 1);
			}
		}
		
		List<Object[]> datas = new ArrayList<Object[]>(0);
		// Row numbers continue from the rows already cached, so another refresh adds rows to the
		// cache instead of replacing them.
		int rowIdx = srcDatas.getDatas().size();
		while(rs.next()) {
			Object[] row = new Object[colIdx.size()];
			for(int i =1, n = meta.getColumnCount(); i <= n; i++) {
				row[i - 1] = rs.getObject(i);
			}
			for(Map.Entry<String, ColumnDatas> entry : index.entrySet()) {
				Integer idx = colIdx.get(entry.getKey().toUpperCase());
				index.get(entry.getKey()).put((Comparable) row[idx], rowIdx);
			}
			rowIdx ++;
			datas.add(row);
		}
		
		srcDatas.getDatas().addAll(datas);
	}
	
	public void addIndexCol(String colLabel) {
		if(!index.containsKey(colLabel)) {
			index.put(colLabel, new ColumnDatas());
		}
	}
	
	/**
	 * Index columns must be added before this call, since only they are selected besides FWEIGHT;
	 * their labels go into the SQL text exactly as given.
	 */
	public void refresh() {
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT FWEIGHT");
		for(String colName : index.keySet()) {
			sql.append(", ").append(colName);
		}
		sql.append(" FROM ").append(refTablName);
		
		DB.query(new DBRoute("scm"), sql.toString(), new ResultSetHandler<Void>() {

			@Override
			public Void handle(ResultSet rs) throws Exception {
				fill(rs);
				return null;
			}
		});
	}

	
	public ColumnDatas getCol(String colLabel) {
		return index.get(colLabel);
	}

	public Object getValue(String colLabel, int rowIdx) {
		Integer idx = colIdx.get(colLabel.toUpperCase());
		return srcDatas.getDatas().get(rowIdx)[idx];
	}

	public GridData getSrcDatas() {
		return srcDatas;
	}

}
