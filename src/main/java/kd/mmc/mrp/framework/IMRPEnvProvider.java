/*
 * Extends CalEnv with the contract for one MRP calculation run. It covers plan, organization and
 * run-log identity, matching and priority strategies, period and threshold settings, and the field
 * mappings between BOM, requirement, supply and purchase data. It also exposes the requirement,
 * supply, BOM and balance tables and the steps that create, load, merge, save, restore and tear
 * down run data. The default methods return empty collections, zero, null or fresh objects, so an
 * implementation overrides only what it uses. The two resolver defaults read a
 * ResDataModelCollection from CalEnv's service container, so they need an implementation that
 * registers and returns that service.
 */
package kd.mmc.mrp.framework;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.step.IMRPCallableConfigurator;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.MRPCooperateParamStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.ExtendDataTable;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.FlexFieldDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.vo.MergeCycleVo;

/**
 * mrp 执行环境接口
 * 
 * 
 */

public interface IMRPEnvProvider extends CalEnv {

	// 基本属性
	
	/**
	 * 获取运行记录编号
	 * 
	 * @return 运行记录编号
	 */
	public String getRunLogNumber();
	
	/**
	 * 获取运行记录对象
	 * 
	 * @return 运行记录对象
	 */
	default DynamicObject getRunLog() {
		// Builds a new empty DynamicObject on every call and stores it nowhere, so values written
		// to it are not visible on the next call unless an implementation overrides this.
		return new DynamicObject();
	}
	
	
	/**
	 * 是否调试模式
	 * 
	 * @return true: 调试模式; false: 非调试模式
	 */
	public boolean isDebugMode();
	
	
	/**
	 * 获取运行的计划组织ID
	 * 
	 * @return 计划组织id
	 */
	public String getPlanOrgId();
	
	
	/**
	 * 获取计划组织的库存组织id
	 * 
	 * @return 库存组织id
	 */
	public Long getCompOrgId();
	
	/**
	 * 获取计划方案ID
	 * 
	 * @return 计划方案id
	 */
	public String getPlanId();
	
	/**
	 * 是否允许计划过期的需求
	 * 
	 * @return true: 允许; false: 不允许
	 */
	public boolean isAllowPast();
	
	/**
	 * 初始化运行环境
	 * 
	 * @return 初始化状态
	 */
	public int initRuntimeEnv();
	
	/**
	 * 初始化工作日历
	 * 
	 * @return 初始化状态
	 */
	public int initWorkCalendars();
	
	/**
	 * 检查环境状态
	 */
	public void testEnvStatus();

	/**
	 * 匹配策略
	 * 
	 * @return
	 */
	public HashMap<String, BillSplitStrategy> strategys();
	
	/**
	 * 优先级 优先需求还是优先供应
	 * 
	 * @return
	 */
	public PriorityLevelApplyType getPriorityLevelApplyType();
	
	/**
	 * 优先级 优先需求还是优先供应
	 * 
	 * @return
	 */
	public PriorityLevelCalcMode getPriorityLevelCalcMode();
	
	/**
	 * 频繁变动阈值
	 * 
	 * @return
	 */
	public Object getTolerOfForward();

	/**
	 * 频繁变动阈值
	 * 
	 * @return
	 */
	public Object getTolerOfDelay();
	
	/**
	 * 计划展望期
	 *
	 * @return int
	 */
	public int getPlanOutLook();
	
	/**
	 * 提前备料天数
	 * 
	 * @return
	 */
	public Object advanceAdjustPeriod();

	/**
	 * 延后备料天数
	 * 
	 * @return
	 */
	public Object delayAdjustPeriod();
	
	/**
	 * 需求提前期
	 */
	public int requireDelayPeriod();
	
	/**
	 * 供应提前期
	 */
	public int supplyDelayPeriod();
	
	
	/**
	 * BOM字段映射
	 * 
	 * @return
	 */
	public List<FieldMapping> b2r();

	/**
	 * 需求字段映射
	 * 
	 * @return
	 */
	public List<FieldMapping> r2s(boolean isMTO);
	
	
	/**
	 * 供应字段映射
	 * 
	 * @return
	 */
	public List<FieldMapping> r2s();
	
	/**
	 * PUR
	 * 
	 * @return
	 */
	public List<FieldMapping> r2po();
	
	/**
	 * FAB
	 * 
	 * @return
	 */
	public List<FieldMapping> b2po();
	
	
	/**
	 * 需求表字段
	 * 
	 * @return
	 */
	public List<FieldMapping> requireFields();
	
	/**
	 * 需求bom字段
	 * 
	 * @return
	 */
	public List<FieldMapping> bomFields();
	
	
	/**
	 * 需求数据表管理类
	 * 
	 * @return 需求数据表管理类
	 */
	public RequirementDataTable requireDatas();
	
	
	/**
	 * 供应数据表管理类
	 * 
	 * @return 供应数据表管理类
	 */
	public SupplymentDataTable supplyDatas();

	
	/**
	 * bom用料数据表管理类
	 * 
	 * @return bom用料数据表管理类
	 */
	public BOMStructDataTable bomDatas();
	
	
	/**
	 * 计算时的余额表管理类
	 * 
	 * @return 计算时的余额表管理类
	 */
	public DataBalanceTable calcBalanceDetails();
	
	
	/**
	 * 组织关系信息
	 * 
	 * @return 组织关系信息
	 */
	public ExtendDataTable orgRelationDatas();
	
	/**
	 * 物料组织扩展信息
	 * 
	 * @return 物料组织扩展信息
	 */
	public ExtendDataTable materialExtDatas();
	

	/**
	 * 是否计算所有物料的需求
	 * 
	 * @return 是否计算所有物料的需求
	 */
	public boolean isCalcNetDemand();
	
	
	/**
	 * 是否损耗率
	 * 
	 * @return 是否损耗率
	 */
	public boolean isScrapRation();
	
	
	/**
	 * 是否使用产出率
	 * 
	 * @return 是否使用产出率
	 */
	public boolean isYield();
	
	
	/**
	 * 是否算替代
	 * 
	 * @return 是否算替代
	 */
	public boolean isReplace();

	/**
	 * 先物料替代
	 * 
	 * @return 先物料替代
	 */
	public boolean isRelaceFirst();
	
	
	/**
	 * 是否生成预留
	 * 
	 * @return 是否生成预留
	 */
	public boolean isGenReservation();
	
	
	/**
	 * 发起异步运行任务
	 * @param task
	 */
	public void runTask(MRPEvent task);
	
	
	/**
	 * 等待异步运行结束
	 */
	public void wait4Response();
	
	
	/**
	 * 获取消息管理器
	 * 
	 * @return 消息队列管理器
	 */
	public IMRPEventManager getMQManager();
	
	
	/**
	 * 创建保存机制
	 * 
	 * @return 关联关系处理类
	 */
	public IMRPDataSaveResolver createMappingSaver();
	
	
	/**
	 * 创建数据获取器
	 * 
	 * @return 数据获取器
	 */
	public IMRPDataFetcher createDataFetcher();
	
	/**
	 * 清理无效的预留
	 */
	public void clearUnRelatedReservations();
	
	/**
	 * 创建物料清单的BOM用量
	 */
	public BOMStructDataTable createBOMDatas(IMRPExecuteLogRecorder logger);
	
	
	/**
	 * 创建需求数据
	 */
	public int createRequireDatas(IMRPExecuteLogRecorder logger);
	
	
	/**
	 * 创建供应数据
	 */
	public int createSupplyDatas(IMRPExecuteLogRecorder logger);
	
	
	/**
	 * 重置数据表
	 */
	public void restoreTableDatas(String fromSourceType, String fromSource, String forSourceType, List<Object[]> rowIds, boolean restoreHard);

	/**
	 * 生成MRP关系表
	 */
	public ExtendDataTable createOrgRelationDatas();
	
	/**
	 * 生成MRP关系表
	 */
	public ExtendDataTable createMaterialExtDatas();
	
	/**
	 * 重置状态
	 */
	public void restore(String rollbackTs);
	
	
	/**
	 * 恢复BOM
	 */
	public void restoreBOM();
	
	/**
	 * 获取供应优先级
	 * 
	 * @return 供应优先级
	 */
	public HashMap<String, SupplyStruct> getPriorityRelations();
	
	/**
	 * 创建供应来源池配置器
	 * 
	 * @return 供应来源池配置器 
	 */
	public IMRPCallableConfigurator createCallableConfigurator();
	
	
	/**
	 * 计算需求表后预加载所有供应需要的物料扩展属性
	 */
	public void loadRequireMaterialExtProps();
	
	
	/**
	 * 计算供应表后预加载所有供应需要的物料扩展属性
	 */
	public void loadSupplyMaterialExtProps();
	
	
	/**
	 * 计算BOM表后预加载所有供应需要的物料扩展属性
	 */
	public void loadBOMMaterialExtProps();
	
	
	/**
	 * 计算需求表后预加载所有供应需要的物料扩展属性
	 */
	public void loadRequireMaterialExtProps(RequireRowData r);
	
	
	/**
	 * 计算BOM表后预加载所有供应需要的物料扩展属性
	 */
	public void loadSupplyMaterialExtProps(RowData vo);
	
	
	/**
	 * 计算环境初始化前预加载所有系统配置对应视图
	 */
	default void preLoadSysConfiguration() {		
	}
	
	
	/**
	 * 保存运算过程迹
	 * 
	 * @return 错误码
	 */
	public int saveCalcDetails();
	
	/**
	 * 保存库存运算过程迹
	 *
	 * @return 错误码
	 */
	default int saveInvCalcDetails() {
		// Implementations without an inventory calculation-detail step inherit this no-op, which
		// reports 0 as its code.
		return 0;
	}
	
	/**
	 * 运算方案的运算模式ID
	 * 
	 * @return 运算方案的运算模式ID
	 */
	public String getRunMode();
	
	
	/**
	 * 运算方案的运算模式名称
	 * 
	 * @return 运算方案的运算模式名称
	 */
	public String getRunModeName();
	
	
	/**
	 * 计划组织
	 * 
	 * @return 计划组织
	 */
	public String getRunLogPlanOrgId();
	
	
	/**
	 * 清理运行环境
	 */
	public void clearRuntimeEnv();
	
	
	/**
	 * 需求聚合
	 */
	public void requirementMerge();
	
	
	/**
	 * 获取计划日期
	 * 
	 * @return 计划日期
	 */
	public Date getPlanDate();
	
	/**
	 * 获取计划Ts
	 * 
	 * @return 计划ts
	 */
	public Long getPlanTs();
	
	
	/**
	 * 运行计划组织名称
	 * 
	 * @return 运行计划组织名称
	 */
	public String getRunLogPlanOrgName();


	/**
	 * 供应排序
	 * 
	 * @return
	 */
	public List<Integer> sortByPriority(SupplymentDataTable supplyTable, String priorityKey, List<Integer> groupedSupplyIndex, String material);
	
	/**
	 * 供应排序
	 * 
	 * @return
	 */
	public List<Integer> sortByPriority(SupplymentDataTable supplyTable, String priorityKey, List<Integer> groupedSupplyIndex, String material, boolean sort);
	
	
	/**
	 * 创建物料条件
	 * 
	 * @return 创建物料条件
	 */
	public int createMaterialTableDatas();
	
	
	/**
	 * 是否MRP方案
	 * 
	 * @return true: MRP方案; false: MPS/再订货点方案
	 */
	public boolean isMRP();
	
	
	/**
	 * 是否MPS方案
	 * 
	 * @return true: MPS方案; false: MRP/再订货点方案
	 */
	public boolean isMPS();

	
	/**
	 * 是否再订货点方案
	 * 
	 * @return true: 再订货点方案; false: MRP/MPS方案
	 */
	public boolean isReorderPoint();
	
	
	/**
	 * 标准件计算
	 * 
	 * @return true: 计算; false: 不计算
	 */
	public boolean isStandardPart();


	
	/**
	 * 专用件计算
	 * 
	 * @return true: 计算; false: 不计算
	 */
	public boolean isSpecialPart();


	
	/**
	 * 选配件计算
	 * 
	 * @return true: 计算; false: 不计算
	 */
	public boolean isChoosablePart();
	
	
	/**
	 * 不识别件计算
	 * 
	 * @return true: 计算; false: 不计算
	 */
	public boolean isUnrecongnisePart();
	
	
	/**
	 * 获取物料对象
	 * 
	 * @return 
	 */
	public String[] getMaterialDataById(String id);
	
	/**
	 * 获取计划组织
	 * 
	 * @return 
	 */
	public String[] getOrgById(String id);
	
	/**
	 * 获取组织属性
	 * 
	 * @return 获取组织属性
	 */
	@Deprecated
	public String getMaterialAttr(String materialId, String dataId);
	
	
	/**
	 * Builds a merge table for the given exportKey; this contract puts no constraint on the
	 * key's value.
	 */
	public MergeDataTable createMergeTable(String exportKey);
	
	
	/**
	 * 获取订单摘要
	 * 
	 */
	public String getAdjustEffectSet();
	


	/**
	 * 创建用于再订货点循环计算的UOM转换器
	 * 
	 * @return UOM集合
	 */
	public HashMap<Integer, String> getUnit(Object unit);
	
	/**
	 * 获取请购组织
	 * 
	 * @return 请购组织
	 */
	public HashSet<String> getRequirorgs();
	
	/**
	 * 供应到请购参与供应来源池的补足处理
	 * @param requireRows 需求
	 * @return 补足的供应
	 */
	public List<RowData[]> createCollaborateSupply(List<RequireRowData> requireRows);
	
	/**
	 * 保存预测表
	 * @return 
	 */
	public int savePurForecast();

	/**
	 * 保存很多信息
	 * 
	 * @return 
	 */
	public int saveRuntimeData();

	
	/**
	 * 根据供应类型获取关联单据
	 */
	public String getRelatedSupplyBillType(int supplyType);
	
	/**
	 * 卸载数据
	 */
	public void tearDown();
	
	
	public boolean isOnWayTransfer(String orgKey);


	/**
	 * 委外单据解析逻辑
	 */
	public OORBillResolveStrategy getOORDataResolveStrategy();


	public MRPCooperateParamStruct getMRPCooperateParamStruct(Long orgId, String id);


	/**
	 * Values are strings only; they are read back through getCustomParams with the same key.
	 */
	public void putCustomParams(String key, String value);
	
	/** 获取自定义参数
	 * 
	 * @param key
	 * @return 自定义参数
	 */
	public String getCustomParams(String key);
	
	public IMRPEnvProvider copy();


	/**
	 * Overload of getSupplyPrioritys(String). That one returns a boxed Integer, so a caller that
	 * unboxes it must cope with null if an implementation has no priority for a type.
	 */
	public int[] getSupplyPrioritys();
	
	
	/**
	 * 根据订单类型获取供应优先级
	 * 
	 * @param type 单据类型
	 * @return 供应优先级
	 */
	public Integer getSupplyPrioritys(String type);


	/**
	 * Paired with getCurrentResolveMaterial; the contract holds a single material key, so the
	 * getter returns whatever was set last.
	 */
	public void setCurrentResolveMaterial(String materialKey);


	public String getCurrentResolveMaterial();

	
	/**
	 * 主表线程已被KILL时的处理逻辑
	 */
	public void onMasterLost();


	public Long getDetailId();

	/**
	 * 根据物料id、计划组织id，获取物料计划属性信息
	 * @param materialId	物料id
	 * @param orgId	计划组织Id
	 * @return map,key，value
	 * 				key为物料属性字段的key，value为物料属性数据
	 */
	@Deprecated
	public HashMap<String, Object> getMaterialPlanInfo(String materialId, String orgId);

	/**
	 * 根据物料id、计划组织id，获取物料计划属性信息
	 * @param materialId	物料id
	 * @param orgId	计划组织Id
	 * @return map,key，value
	 * 				key为物料属性字段的key，value为物料属性数据
	 */
	public HashMap<String, Object> getMaterialPlanInfo(String materialId, String orgId, Map<String, Object> params);
	
	/**
	 * 获取启用的物料ID
	 * 
	 * @return 启用的物料ID集合
	 */
	default Set<String> getEnableMaterialIds() {
		// A new empty set on each call. Adding ids to it does not change what later calls return.
		return new HashSet<String>();
	}
	

	default Object getPlanDataByParam(String planParam) {
		// Callers relying on this default receive null for every planParam and must check for it.
		return null;
	}


	default List<Long> getAllPlanTags() {
		// A fresh empty list sized 0, so iterating it does nothing and adding to it is not
		// retained.
		return new ArrayList<Long>(0);
	}

	default String[] getPlanTagInfo(String id) {
		// A zero-length array rather than null, so callers may test length without a null check.
		return new String[0];
	}

	default Map<Long, List<MergeCycleVo>> getSpecialCycleCache() {
		// Each of these map defaults builds a new empty map per call, so writes made through the
		// returned map are dropped and the next call is empty again.
		return new HashMap<Long, List<MergeCycleVo>>();
	}


	default Map<String, BigDecimal> getRichQtyMap() {
		return new HashMap<String, BigDecimal>();
	}


	default Map<Long, List<DataBalanceTable.RSMapping>> getRsMappings() {
		// With the default, no supply-demand mappings are grouped under any id.
		return new HashMap<>();
	}

	
	
	/**
	 * Precondition: getService must return a ResDataModelCollection whose getRequire() is
	 * non-null, because both calls are chained without a check. getDataSourceResolver, by
	 * contrast, tolerates a missing requirement model.
	 */
	default IMRPDataMatchPlugin getMatchResolver() {
		
		// The generic return of getService is inferred from this assignment, so the cast is
		// unchecked; a service registered under this class with another type fails here.
		ResDataModelCollection rdc = getService(ResDataModelCollection.class);
		return rdc.getRequire().getMatchResolver();
		
	}
	

	default IMRPDataSourceResolver getDataSourceResolver() {
		
		// The collection itself must still be non-null; only a missing requirement model is
		// handled below.
		ResDataModelCollection rdc = getService(ResDataModelCollection.class);
		
		// A collection without a requirement model gets a permissive resolver instead of a
		// failure, so data loading still proceeds.
		if(rdc.getRequire() == null) {
			// 如果没有需求模型, 那么返回都是true
			return new IMRPDataSourceResolver() {


				@Override
				public boolean isValidRowData(String resId, String resNumber, Row row) {
					// Every row passes. For example, any resId and resNumber with any Row returns
					// true, so nothing is filtered out at row level.
					return true;
				}


				@Override
				public String getAlgoFilterStr(String resId, String resNumber) {
					// No algorithm filter string is supplied; callers receive null rather than an
					// empty string and must handle that.
					return null;
				}


			};
		}
		
		// When a requirement model exists, its resolver is used as is, with no fallback wrapping.
		return rdc.getRequire().getDataSourceResolver();

	}



	default FlexFieldDataTable getFlexDataTable() {
		// Builds a new table bound to this environment on every call and caches nothing, so
		// repeated calls repeat the construction work and do not share state.
		return new FlexFieldDataTable(this, false);
	}


	default int saveSimulateDatas() {
		// Implementations without a simulation mode inherit a no-op that returns 0.
		return 0;
	}


	default Map<String, List<Map<String, Object>>> getReserveCacheData() {
		// Sized 0 and rebuilt per call, so reserve data written to it is not kept.
		return new HashMap<String, List<Map<String, Object>>>(0);
	}


	default Map<String, Set<String>> getRemovePlanOrders() {
		// Same pattern: an empty map per call, so no plan orders are ever reported as removed by
		// default.
		return new HashMap<String, Set<String>>(0);
	}


	/**
	 * By default the value is discarded, so getLocalParams cannot return it; the two must be
	 * overridden together for local parameters to round-trip.
	 */
	default void putLocalParam(String key, Object val) {
	}


	default <T> T getLocalParams(String key) {
		
		// Always null by default, whatever the key. An override's result is cast unchecked to the
		// caller's T.
		return null;
	}




	
}
