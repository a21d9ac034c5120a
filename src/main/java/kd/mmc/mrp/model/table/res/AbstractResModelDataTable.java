/*
 * Stores resource model data as Object[] rows in a GridData. colIdx maps upper-case column labels
 * to positions in each row, and index keeps one ColumnDatas per indexed label, mapping a cell
 * value to row numbers. fill(cols, rows, ...) routes each source column through fieldsMap into a
 * row and checks the required columns. Subclass hooks then default, validate, enrich and split the
 * row, and each resulting piece is appended and registered in every index. updateValue,
 * applyColValues and clear keep srcDatas and index in step, and getCol hands out a copy of an
 * index column carrying the row filter stored by setFilter under filterKeyName.
 */
package kd.mmc.mrp.model.table.res;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.MultiThreadCacheManager;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 实体数据的抽象表
 */
public abstract class AbstractResModelDataTable implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Upper-case column label to a ColumnDatas of value-to-row-number entries; only labels present
     * as keys are indexed.
     */
    protected HashMap<String, ColumnDatas> index = new HashMap<>();

    protected GridData srcDatas = new GridData();

    /**
     * Column label to array position; its size fixes the length of every row built by fill.
     */
    protected Map<String, Integer> colIdx = new HashMap<>();

    /**
     * Upper-case source column name to the labels it feeds, so one source value can be written
     * into several row positions.
     */
    private HashMap<String, ArrayList<String>> fieldsMap = new HashMap<>();

    /**
     * Required column label to the type that decides, in isNull, what counts as empty.
     */
    private Map<String, Class<?>> notNullableColMap = new HashMap<>();

    private HashSet<String> srcDataKeys = new HashSet<>();

    /**
     * Being transient, this is null after deserialization, yet it is still passed to isValidData.
     */
    protected transient CalEnv runParam;

    /**
     * 数据过滤器key,一些需要过滤才能获取数据的情况此字段必须设置
     */
    protected MultiThreadCacheKey filterKeyName = MultiThreadCacheKey.KEY_COMMON_FILTER;

    protected AbstractResModelDataTable() {

    }

    /**
     * Index keys are upper-cased here, so lookups must use upper-case labels, matching the names
     * fill derives.
     */
    protected AbstractResModelDataTable(CalEnv runParam, Set<String> indexCols) {
        for (String colLabel : indexCols) {
            index.put(colLabel.toUpperCase(), new ColumnDatas());
        }
        this.runParam = runParam;
    }

    public GridData getSrcDatas() {
        return srcDatas;
    }

    public void setSrcDatas(GridData srcDatas) {
        this.srcDatas = srcDatas;
    }

    public Map<String, Integer> getColIdx() {
        return colIdx;
    }

    public void setColIdx(Map<String, Integer> colIdx) {
        this.colIdx = colIdx;
    }

    public HashMap<String, ArrayList<String>> getFieldsMap() {
        return fieldsMap;
    }

    public void setFieldsMap(HashMap<String, ArrayList<String>> fieldsMap) {
        this.fieldsMap = fieldsMap;
    }

    public Map<String, Class<?>> getNotNullableColMap() {
        return notNullableColMap;
    }

    public void setNotNullableColMap(Map<String, Class<?>> notNullableColMap) {
        this.notNullableColMap = notNullableColMap;
    }

    public HashSet<String> getSrcDataKeys() {
        return srcDataKeys;
    }

    public void setSrcDataKeys(HashSet<String> srcDataKeys) {
        this.srcDataKeys = srcDataKeys;
    }

    /**
     * 填充数据
     * 
     * @param cols
     *            列名(存储方案名)
     * @param rows
     *            数据
     * @param modelId
     *            实体模型id
     * @param resDataId
     *            实体id
     * @param resDataName
     *            实体名
     * @param modelName
     *            实体模型名
     */
    public StringBuilder fill( List<String> cols,  List<Object[]> rows,
         String modelId,  String resDataId,  String resDataName,
         String modelName) {
        // New rows are numbered after the existing ones; these numbers are what the indexes store.
        int rowIdx = srcDatas.getDatas().size();
        StringBuilder message = new StringBuilder();
        //首先排除空行
        if (rows == null || rows.isEmpty()) {
            return message;
        }
        final Iterator<Object[]> iter = rows.iterator();
        while (iter.hasNext()) {
	  final Object[] next = iter.next();
            // Positions that no source column maps to stay null; next[i] assumes each source row
            // is at least as long as cols.
            Object[] row = new Object[colIdx.size()];
	   	    for (int i = 0; i < cols.size(); i++) {
	            String colName = cols.get(i).toUpperCase();
	            ArrayList<String> colLabels = fieldsMap.get(colName);
	            Object cll = next[i];
	            // A column with no fieldsMap entry is used under its own name if colIdx knows it,
	            // otherwise it is dropped silently.
	            if (colLabels == null) {
	            	if (colIdx.get(colName) == null) continue;
	            	colLabels = new ArrayList<>();
	            	colLabels.add(colName);
	            }
	            for (String colLabel : colLabels) {
	                // A mapped label missing from colIdx aborts the whole call, and rows appended
	                // earlier in this call stay in the table.
	                if (colIdx.get(colLabel) == null) {
	                    String name = getAlias4Name(colLabel);
	                    throw new MRPBizException(Errors.getBillfieldNotexist(), String.format(
	                    		ResManager.loadKDString("由于实体字段%1$s被调整或者删除,请重新维护实体字段映射[%2$s]数据中字段映射信息配置的字段标识为%3$s的数据。", "AbstractResModelDataTable_0", "mmc-mrp-mservice", new Object[0]), 
	                    		name,
	                            modelName, colLabel));
	                }
	                row[colIdx.get(colLabel)] = cll;
	            }
	        }
	   	        // A false result from the default hook skips the row without any message.
	   	        if (!setDefaultData(row)) continue;
		           	// The first missing required column also appends the row's logo, then every
		           	// missing column adds one line. Example: with A and B both empty, message
		           	// gains logo, "[A]\r\n", "[B]\r\n".
		           	boolean hasAllRequired = true;
			        for (Map.Entry<String, Class<?>> entry : notNullableColMap.entrySet()) {
			            String notNullCol = entry.getKey();
			            Class<?> colClass = entry.getValue();
			            Integer idx = colIdx.get(notNullCol);
			
			            // A required label absent from colIdx counts as empty.
			            if (idx == null || isNull(row[idx], colClass)) {
		                	
			            	String logo = getLogo(row);
			            	if (hasAllRequired && logo != null) {
			            		message.append(logo);
			            	}
			            	hasAllRequired = false;
			                String name = getAlias4Name(notNullCol);
	                        message.append('[').append(name).append(']').append("\r\n");
			            }
			        }
			        if (!hasAllRequired) continue;
			        if (!isValidData(runParam, row)) continue;
			        // The whole row passes through afterFillRow before splitting and each piece
			        // passes again. With the default split the same array is processed twice, so
			        // overrides must tolerate repetition.
			        afterFillRow(row, modelId, resDataName, resDataId);
			        
			        Object[][] splits = splitRow(row);
			        for (int j = 0; j < splits.length; j++) {
			            row = splits[j];
		
			            afterFillRow(row, modelId, resDataName, resDataId);
		
			            for (Map.Entry<String, ColumnDatas> entry : index.entrySet()) {
			                Integer idx = colIdx.get(entry.getKey());
			                if (idx == null) {
			                    continue;
			                }
			                // Index values are cast to Comparable, and pieces of one row get
			                // consecutive row numbers.
			                index.get(entry.getKey()).put((Comparable<?>) row[idx], rowIdx);
			            }
			            rowIdx++;
			            srcDatas.getDatas().add(row);
			        }  
	    
        }
        // Holds only required-column problems and is empty when every row passed that check.
        return message;
    }
    
    protected boolean setDefaultData( Object[] rowData) {
    	return true;
    }

    public abstract String getLogo( Object[] rowData);
    
    public abstract String getAlias4Name(String name);

    /**
     * Long values that convert to zero or less count as empty, as do blank Strings; for other
     * types only null is empty.
     */
    private boolean isNull(Object cll,  Class<?> colClass) {
        if (cll == null) {
            return true;
        }
        if (colClass == Long.class) {
            if (MRPUtil.convert(cll, Long.valueOf(0)) <= 0) {
                return true;
            }
        }
        if (colClass == String.class) {
            if (MRPUtil.convert(cll, "").trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 对当前表应用额外的列值录入 该方法只对新加入的列有效,如果旧的列已存在值则不处理
     * 
     * @param colVals
     *            [ 行号 -> [ 列名 -> 列数据 ] ]
     */
    public void applyColValues(HashMap<Integer,  HashMap<String, Object>> colVals) {
        // colVals is keyed by row number, and rows without an entry are left untouched.
        for (int i = 0; i < size(); i++) {
             HashMap<String, Object> ext = colVals.get(i);
            if (ext == null) {
                continue;
            }

            for (Map.Entry<String, Object> entry : ext.entrySet()) {
                Integer col = colIdx.get(entry.getKey());
                if (col == null) {
                    continue;
                }
                ColumnDatas cd = index.get(entry.getKey());
                Object attr = ext.get(entry.getKey());
                if (col != null) {
                    Object oldVal = srcDatas.getDatas().get(i)[col];
                    // Only an empty cell is written: null or a number whose int value is 0. For
                    // example, an old 0 is replaced by a new 5, while an old 3 is kept.
                    if (oldVal == null || (oldVal instanceof Number) && ((Number) oldVal).intValue() == 0) {
                        if (attr != null) {
                            srcDatas.getDatas().get(i)[col] = attr;
                        }
                        // When the cell was empty and an index column was found, the new value
                        // replaces the old one there for this row.
                        if (cd != null) {
                            cd.remove(oldVal, i);
                            cd.put((Comparable<?>) attr, i);
                        }
                    }
                }
            }
        }
    }

    /**
     * 往表中新增一行(RowData) 的处理函数,根据需要进行覆写
     * 
     * @param data
     *            需要添加到表的数据
     */
    public int fill(RowData data) {
        // Values are taken as they are, without mapping or required-column checks, and the array
        // must cover every colIdx position. The new row number is returned.
        Object[] row = data.getValues();
        int rowIdx = srcDatas.getDatas().size();
        for (Map.Entry<String, Integer> entry : colIdx.entrySet()) {
            if (index.containsKey(entry.getKey())) {
                index.get(entry.getKey()).put((Comparable<?>) row[colIdx.get(entry.getKey())], rowIdx);
            }
        }
        srcDatas.getDatas().add(row);
        return srcDatas.getDatas().size() - 1;
    }
    
    /**
     * 往表中新增一行(RowData) 不做索引
     * 
     * @param data
     *            需要添加到表的数据
     */
    public int fillNoIndex(RowData data) {
        // The row is not registered in any ColumnDatas, so columns returned by getCol will not
        // list it.
        Object[] row = data.getValues();
        srcDatas.getDatas().add(row);
        return srcDatas.getDatas().size() - 1;
    }
    
    /**
     * 填充多条RowData
     */
    public int[] fill( RowData[] datas) {
        // A null array yields an empty result, and results line up with the input order.
        if (datas == null) {
            return new int[0];
        }
        int[] ret = new int[datas.length];
        for (int i = 0; i < datas.length; i++) {
            ret[i] = fill(datas[i]);
        }
        return ret;
    }

    /**
     * 清空索引列表
     * 
     * @param colLabel
     */
    public void clearIndex(String colLabel) {
        // The label is used as given, not upper-cased as the constructor and addIndexCol do.
        index.put(colLabel, new ColumnDatas());
    }

    /**
     * 更新表中某个单元格的值
     */
    public void updateValue( String colLabel,  Integer rowIdx,  Object newVal) {
        // An unknown label gives a null col, which fails on unboxing. The index entry is moved by
        // removing the old value before adding the new one.
        Integer col = colIdx.get(colLabel);
        Object old = srcDatas.getDatas().get(rowIdx)[col];
        srcDatas.getDatas().get(rowIdx)[col] = newVal;
        ColumnDatas column = index.get(colLabel);
        if (column != null) {
            column.remove(old, rowIdx);
            column.put((Comparable<?>) srcDatas.getDatas().get(rowIdx)[col], rowIdx);
        }
    }

    /**
     * 在实体数据填充完成后针对行数据进行额外的处理,根据需要进行覆写
     * 
     * @param row
     * @param modelId
     * @param resDataName
     * @param resDataId
     */
    protected abstract void afterFillRow( Object[] row,  String modelId, 
         String resDataName,  String resDataId);

    /**
     * 如果需要对行进行拆分,则在此进行拆分,返回行数组
     * 
     * @param row
     * @return
     */
    protected Object[][] splitRow( Object[] row) {
        // By default the row is returned as a single piece.
        return new Object[][] { row };
    }

    /**
     * 判断该行的数据结构是否正确,正确的数据才需要进行填充
     * 
     * @param runParam
     * @param rowData
     *            行数据
     * @return true - 数据结构正确需要填充,false - 数据结构不正确不需要填充
     */
    protected boolean isValidData( CalEnv runParam,  Object[] rowData) {

        return true;
    }

    /**
     * 获取指定行的行数据
     * 
     * @param rowIdx
     *            行号
     * @return RowData - 行数据
     */
    public abstract RowData fetchRow(int rowIdx);

    /**
     * 批量获取指定行的行数据
     * 
     * @param rowIdxs
     *            行号集合
     * @return List<RowData> - 行数据集合
     */
    public abstract List<? extends RowData> fetchRow( Collection<Integer> rowIdxs);

    /**
     * 获取一个单元格的值
     * 
     * @param colLabel
     * @param rowIdx
     * @return
     */
    public Object getValue( String colLabel, int rowIdx) {
        // An unknown label yields null, while an out-of-range rowIdx throws.
        Integer idx = colIdx.get(colLabel);
        if (idx == null) {
            return null;
        }
        return srcDatas.getDatas().get(rowIdx)[idx];
    }

    public Integer size() {
        return srcDatas.getDatas().size();
    }

    /**
     * 设置行号过滤器 表将只返回行号在过滤器中的行数据 多线程写操作需要加同步关键字,读操作不需要加同步
     */
    public synchronized void setFilter( Set<Integer> filter) {
        // Synchronization is on this table instance, and every table sharing filterKeyName reads
        // the same cached filter.
        MultiThreadCacheManager.setCacheData(filterKeyName, filter);
    }

    public ColumnDatas getCol( String colLabel) {
        // A label that is not indexed leaves col null and clone fails. Cloning lets the filter be
        // set without altering the shared index.
        ColumnDatas col = index.get(colLabel.toUpperCase());
        ColumnDatas ret = col.clone();
        @SuppressWarnings("unchecked")
        Set<Integer> filter = (Set<Integer>) MultiThreadCacheManager.getCacheData(filterKeyName);
        ret.setFilter(filter);
        return ret;
    }

    public void clear() {
        // Rows and index contents are emptied, while colIdx, fieldsMap and the set of indexed
        // labels remain. Overwriting existing keys leaves the key set unchanged, so the loop can
        // keep iterating.
        srcDatas.getDatas().clear();
        for (String key : index.keySet()) {
            index.put(key, new ColumnDatas());
        }
    }

    public void addIndexCol( String colLabel) {
        // Any existing index for the label is replaced by an empty one, and rows already in the
        // table are not added to it.
        index.put(colLabel.toUpperCase(), new ColumnDatas());
    }
}
