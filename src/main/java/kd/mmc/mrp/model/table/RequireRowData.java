/*
 * Extends RowData for requirements: a REQUIRE-typed row that also carries its row index, an
 * ordered set of occupied positions, a balanced flag, a new requirement quantity and a BOM row.
 */
package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.model.enums.ResType;

public class RequireRowData extends RowData{
	private static final long serialVersionUID = 1L;
	/**
	 * 占用数据的整数的相对位置集合，使用有序Set
	 */
	private Set<Integer> occupys = new LinkedHashSet<>();//去除重复
	
	private boolean isBalanced = false;								//记录此次求平衡过没有
	private BigDecimal newQrequireQty;
	private Integer rowIdx;
	private RowData bomRow;



	/**
	 * Shares the given row's column map and values array instead of copying them.
	 */
	public RequireRowData(Integer rowIdx, RowData rowData) {
		this(rowIdx, rowData.columns, rowData.values);
	}

	public RequireRowData(Integer rowIdx, Map<String,Integer> columns, Object[] values) {
		super(columns, values, ResType.REQUIRE);
		this.rowIdx = rowIdx;
	}
	public RequireRowData() {
	}
	public Integer getRowIdx() {
		return rowIdx;
	}
	public void setRowIdx(Integer rowIdx) {
		this.rowIdx = rowIdx;
	}
	public BigDecimal getNewQrequireQty() {
		return newQrequireQty;
	}
	public void setNewQrequireQty(BigDecimal newQrequireQty) {
		this.newQrequireQty = newQrequireQty;
	}
	
	@Deprecated
	public List<Integer> getOccupyList() {
		return new ArrayList<Integer>(occupys);
	}
	
	public Set<Integer> getOccupys() {
		return occupys;
	}
	
	public void setBalanced(boolean isBalanced){
		this.isBalanced = isBalanced;
	}
	public boolean isBalanced() {
		return isBalanced;
	}
	public RowData getBomRow() {
		return bomRow;
	}
	public void setBomRow(RowData bomRow) {
		this.bomRow = bomRow;
	}

	@Override
	public RequireRowData clone() {
		// Copies the values array and keeps rowIdx and the shared column map. occupys, isBalanced,
		// newQrequireQty and bomRow start at their defaults in the copy.
		return new RequireRowData(rowIdx, this.columns, values.clone());
	}
}
