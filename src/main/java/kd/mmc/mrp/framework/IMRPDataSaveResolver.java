package kd.mmc.mrp.framework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;

/**
 * MRP结果数据保存及关联关系处理接口
 * 
 *
 */
public interface IMRPDataSaveResolver {

	/**
	 * 保存计算结果
	 * 
	 * @param env 运行出计算结果
	 * @param mappings 供需关系数据
	 */
	public ArrayList<HashMap<String, Object>> saveMapping(IMRPEnvProvider env, List<DataBalanceTable.RSMapping> mappings);
	
	/**
	 * 保存冗余资源
	 * 
	 * @param env 运行出计算结果
	 * @param balance 供需余额数据
	 */
	public void saveRedundantSupply(IMRPEnvProvider env, RowData balance);
	
	/**
	 * 生成预留记录
	 * 
	 * @param env 运行出计算结果
	 * @param m 供需余额数据
	 */
	public void saveReserveRecord(IMRPEnvProvider env, DataBalanceTable.RSMapping m);
	
	/**
	 * 生成委外PO
	 * 
	 * @param env 运行出计算结果
	 * @param b 供需余额数据
	 * @param mappingEntities 供需关系记录
	 * @param requireRows 需求单据
	 */
	public void createFabPOEntry(IMRPEnvProvider env, HashMap<String, Object> b, ArrayList<HashMap<String, Object>> mappingEntities, List<RequireRowData> requireRows);
	
}
