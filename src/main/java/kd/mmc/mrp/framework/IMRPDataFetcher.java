package kd.mmc.mrp.framework;

import java.util.Set;

import kd.mmc.mrp.model.wrapper.DynamicRowSet;

/**
 * 数据获取器
 *
 */
public interface IMRPDataFetcher {

	/**
	 * 获取数据
	 * 
	 * @param entity 实体名称
	 * @param fields 获取字段
	 * @return 数据集
	 */
	public DynamicRowSet fetchDatas(String entity, Set<String> fields);
	
	/**
	 * 获取数据
	 * 
	 * @param entity 实体名称
	 * @param fields 获取字段
	 * @param algoSql 算法过滤语句
	 * @param inSelling TRUE: 获取销售中的数据, FALSE: 获取历史的数据
	 * @return 数据集
	 */
	public DynamicRowSet fetchDatas(String entity, Set<String> fields, String algoSql, boolean inSelling);
	
}
