/*
 * Sets up an in-memory row cache with one empty ColumnDatas per index column; size reports how
 * many rows srcDatas holds.
 */
package kd.mmc.mrp.model.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 特征字段查询和缓存表
 * 需求：是在一批次数据处理过程中，对同一个控制特征字段频次查询性能优化
 * 方案：利用控制字段在数据表中直接建立隐形索引表
 *
 */
public class ExtendDataTable {
	
	protected HashMap<String, ColumnDatas> index = new HashMap<>();
	protected GridData srcDatas = new GridData();
	protected IMRPEnvProvider runParam;
	
	public ExtendDataTable(IMRPEnvProvider runParam, Set<String> indexCols) {
		this.runParam = runParam;
		this.srcDatas.setDatas(new ArrayList<>(10000));
		for(String colLabel : indexCols) {
			// Keys are upper-cased, so labels that differ only in case share one entry.
			this.index.put(colLabel.toUpperCase(), new ColumnDatas());
		}
	}
	
	public void fill(List<String> cols, List<Object[]> rows) {
		
	}

	public int size() {
		return srcDatas.getDatas().size();
	}
	
}
