/*
 * Holds one row as a values array read through a map from column name to position, which several
 * rows may share. Lookups by name go through that map, and typed getters return a value unchanged
 * when it already has the wanted type. Other values are converted with DataType.convertValue, and
 * null passes straight through. update writes into the array in place, and clone copies only the
 * array.
 */
package kd.mmc.mrp.model.table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.mmc.mrp.model.enums.ResType;

public class RowData implements Cloneable, Serializable{
	private static final long serialVersionUID = 1L;
	protected ResType rowType;
	protected Map<String, Integer> columns;
	protected Object[] values;

	public RowData(Map<String, Integer> columns, Object[] values, ResType rowType) {
		this.columns = columns;
		this.values = values;
		this.rowType = rowType;
	}
	
	public RowData() {
	}

	/**
	 * Returns null both for an unknown column and for a stored null, so the two cannot be told
	 * apart. The no-argument constructor leaves columns null, so it must be set before any lookup.
	 */
	public Object getValue(String col) {
		if(!columns.containsKey(col)) {
			return null;
		}
		return values[columns.get(col)];
	}

	public Object[] getValues(){
		return values;
	}
	
	/**
	 * An unknown column name is ignored, and the array is left unchanged.
	 */
	public void update(String col, Object newVal) {
		Integer idx = columns.get(col);
		if(idx == null) {
			return;
		}
		values[idx] = newVal;
	}

	/**
	 * Writes by position with no check other than the array's own bounds.
	 */
	public void update(Integer idx, Object newVal) {
		values[idx] = newVal;
	}
	@Deprecated
	public Map<String, Object> toMap(){
		return new MapWrapper(columns, values);
	}

	/**
	 * Replaces the array reference, so the new array must follow the column map's positions.
	 */
	public void updateAll(Object[] values){
		this.values = values;
	}
	

	@Override
	public RowData clone() {
		// The array copy is shallow: the column map and any mutable cell objects stay shared with
		// the original.
		return new RowData(columns, values.clone(), rowType);
	}

	@Override
	public String toString() {
		// Prints the row type, then one [name : value] pair per column in the map's iteration
		// order.
		StringBuilder sb = new StringBuilder();
		sb.append(rowType).append(':');
		for(Map.Entry<String, Integer> entry : columns.entrySet()) {
			sb.append('[').append(entry.getKey()).append(" : ");
			sb.append(values[entry.getValue()]).append(']');
		}
		return sb.toString();
	}

	public Map<Integer, String> getIntToStrCols() {
		// Turns the column map around; when two names share a position, the one met first in
		// iteration order is kept.
		return columns.entrySet().stream().collect(Collectors.toMap(
				Map.Entry::getValue,
				Map.Entry::getKey,
				(a, b) -> a)
		);
	}

	public Object get(String col){
		return getValue(col);
	}

	public Object get(int idx){
		return values[idx];
	}

	/**
	 * Every typed getter works this way: null stays null, a value of the wanted type is returned
	 * as is, and anything else goes through DataType.convertValue and is cast.
	 */
	public String getString(int index) {
		Object v = get(index);
		if(v == null) {
			return null;
		}else if(v instanceof String) {
			return (String)v;
		}else {
			return (String)DataType.convertValue(DataType.StringType, v);
		}
	}

	public String getString(String field) {
		Object v = get(field);
		if(v == null) {
			return null;
		}else if(v instanceof String) {
			return (String)v;
		}else {
			return (String)DataType.convertValue(DataType.StringType, v);
		}
	}

	public Integer getInteger(int index) {
		Object v = get(index);
		if(v == null) {
			return null;
		}else if(v instanceof Integer) {
			return (Integer)v;
		}else {
			return (Integer)DataType.convertValue(DataType.IntegerType, v);
		}
	}
	
	public Integer getInteger(String field) {
		Object v = get(field);
		if(v == null) {
			return null;
		}else if(v instanceof Integer) {
			return (Integer)v;
		}else {
			return (Integer)DataType.convertValue(DataType.IntegerType, v);
		}
	}
	
	public Long getLong(int index) {
		Object v = get(index);
		if(v == null) {
			return null;
		}else if(v instanceof Long) {
			return (Long)v;
		}else {
			return (Long)DataType.convertValue(DataType.LongType, v);
		}
	}

	public Long getLong(String field) {
		Object v = get(field);
		if(v == null) {
			return null;
		}else if(v instanceof Long) {
			return (Long)v;
		}else {
			return (Long)DataType.convertValue(DataType.LongType, v);
		}
	}

	public Boolean getBoolean(int index) {
		Object v = get(index);
		if(v == null) {
			return null;
		}else if(v instanceof Boolean) {
			return (Boolean)v;
		}else {
			return (Boolean)DataType.convertValue(DataType.BooleanType, v);
		}
	}

	public Boolean getBoolean(String field) {
		Object v = get(field);
		if(v == null) {
			return null;
		}else if(v instanceof Boolean) {
			return (Boolean)v;
		}else {
			return (Boolean)DataType.convertValue(DataType.BooleanType, v);
		}
	}

	public BigDecimal getBigDecimal(int index) {
		Object v = get(index);
		if(v == null) {
			return null;
		}else if(v instanceof BigDecimal) {
			return (BigDecimal)v;
		}else {
			return (BigDecimal)DataType.convertValue(DataType.BigDecimalType, v);
		}
	}

	public BigDecimal getBigDecimal(String field) {
		Object v = get(field);
		if(v == null) {
			return null;
		}else if(v instanceof BigDecimal) {
			return (BigDecimal)v;
		}else {
			return (BigDecimal)DataType.convertValue(DataType.BigDecimalType, v);
		}
	}

	public Double getDouble(int index) {
		Object v = get(index);
		if(v == null) {
			return null;
		}else if(v instanceof Double) {
			return (Double)v;
		}else {
			return (Double)DataType.convertValue(DataType.DoubleType, v);
		}
	}

	public Double getDouble(String field) {
		Object v = get(field);
		if(v == null) {
			return null;
		}else if(v instanceof Double) {
			return (Double)v;
		}else {
			return (Double)DataType.convertValue(DataType.DoubleType, v);
		}
	}

	/**
	 * Because Timestamp extends java.util.Date, a Timestamp cell is returned unchanged here.
	 */
	public Date getDate(int index) {
		Object v = get(index);
		if(v == null) {
			return null;
		}else if(v instanceof Date) {
			return (Date)v;
		}else {
			return (Date)DataType.convertValue(DataType.DateType, v);
		}
	}

	public Date getDate(String field) {
		Object v = get(field);
		if(v == null) {
			return null;
		}else if(v instanceof Date) {
			return (Date)v;
		}else {
			return (Date)DataType.convertValue(DataType.DateType, v);
		}
	}
	public Timestamp getTimestamp(int index) {
		Object v = get(index);
		if(v == null) {
			return null;
		}else if(v instanceof Timestamp) {
			return (Timestamp)v;
		}else {
			return (Timestamp)DataType.convertValue(DataType.TimestampType, v);
		}
	}

	public Timestamp getTimestamp(String field) {
		Object v = get(field);
		if(v == null) {
			return null;
		}else if(v instanceof Timestamp) {
			return (Timestamp)v;
		}else {
			return (Timestamp)DataType.convertValue(DataType.TimestampType, v);
		}
	}

	public ResType getRowType() {
		return rowType;
	}

}
