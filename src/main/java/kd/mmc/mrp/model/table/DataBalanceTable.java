/*
 * Keeps the supply-demand balance for a planning run. addMapping pairs each requirement row with
 * its matched supply rows and subtracts their quantities from the requirement's QTY. It files each
 * new pairing under its row index, under its date and supply organization, and in either the
 * exception queue or the unvisited queue. Callers walk unvisited pairings in batches, may copy
 * pairings into the split queue with cloneMapping, then call finish to move every queue into
 * mappings for later batch reads. Only addMapping, cloneMapping and getNewRequireIndex are
 * synchronized, so only they lock the table.
 */
package kd.mmc.mrp.model.table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.wrapper.SimplePlanOrder;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 数据表示：供需平衡表，每一行数据就一条供需关系
 *
 */
public class DataBalanceTable implements Serializable{
	
	private static final long serialVersionUID = 1L;

	/**
	 * Row指针和Require的对应关系
	 */
	private HashMap<Integer, RSMapping> allMappings = new HashMap<>();

	/**
	 * 未进行供给匹配的需求，在 finish 时转移到 mappings
	 */
	private List<RSMapping> unVisitedMappings = new ArrayList<>();
	
	/**
	 * 已经进行过供给匹配的供需映射关系
	 */
	private List<RSMapping> mappings = new ArrayList<>();
	
	/**
	 * 承载：所有的需求拷贝出来的行数据都放在这个队列中
	 */
	private List<RSMapping> splitMappings = new ArrayList<>();
	/**
	 * finish and getMergeMappings add this map's values in HashMap iteration order, which is not
	 * fixed.
	 */
	private Map<String, RSMapping> mergedMappings = new HashMap<>();
	
	/**
	 * Pairings grouped by their DATE value in ascending order, then by supply organization id as
	 * text; the inner TreeMap sorts ids as strings, so "10" comes before "9".
	 */
	private TreeMap<Long, Map<String, List<RSMapping>>> groupMappings = new TreeMap<>();
	
	/**
	 * 需求异常的数据
	 */
	private List<RSMapping> exceptionMappings = new ArrayList<>();

	public DataBalanceTable() {
	}
	
	/**
	 * Returns one more than the largest registered row index, or 0 when there is none; for
	 * example, keys {0, 3, 7} give 8. Gaps are not reused, and after clear() numbering restarts at
	 * 0.
	 */
	public synchronized int getNewRequireIndex() {
		if(allMappings.isEmpty()) {
			return 0;
		}else {
			List<Integer> allIndexs = new ArrayList<>(allMappings.keySet());
			allIndexs.sort(Integer::compareTo);
			return allIndexs.get(allIndexs.size() - 1) + 1;
		}
	}
	
	/**
	 * The first call for a row index registers a new pairing; later calls add supplies to the
	 * existing one, and every call overwrites the match type. Zero-quantity rows are removed from
	 * the caller's own supplys list.
	 */
	public synchronized void addMapping(RequireRowData require, List<RowData> supplys, MatchType mt) {
		RSMapping mapping = allMappings.get(require.getRowIdx());
		BigDecimal srcVal = MRPUtil.convert(
				require.getValue(DefaultField.RequireField.QTY.getName()),
				BigDecimal.ZERO
			);
		//已有该需求，将产生过供给匹配
		if(mapping != null) {
			//净需求（扣除掉已经供给匹配掉的部分，剩下的就是净需求）
			BigDecimal netDemandQty = srcVal;
			// A pairing registered without supplies starts an empty list, so its first supplies
			// are subtracted like any later ones.
			if(mapping.supplys == null && supplys != null) {
				mapping.supplys = new ArrayList<>();
			}
			//存在供给匹配过的需求行
			if(mapping.supplys != null) {
				// Later supplies are appended to those already held, and the passed row's current
				// QTY drops by their total; a row already at QTY 20 that gets a further supply of
				// 15 ends at 5.
				if(supplys != null) {
					for(Iterator<RowData> iter = supplys.iterator();iter.hasNext();) {
						RowData supply = iter.next();
						BigDecimal sQty = MRPUtil.convert(
								supply.getValue(DefaultField.SupplyField.QTY.getName()),
								BigDecimal.ZERO
							);
						if (sQty.compareTo(BigDecimal.ZERO) == 0) {
							iter.remove();
						}else {
							netDemandQty = netDemandQty.subtract(sQty);
						}
					}
					mapping.supplys.addAll(supplys);
				}
			}
			require.update(
				DefaultField.RequireField.QTY.getName(),
				netDemandQty
			);
		}else {
			// First registration: for example, QTY 100 with supplies 30, 0 and 50 leaves the list
			// as [30, 50] and QTY as 20. With null supplies, QTY is left as it was.
			BigDecimal netDemandQty = srcVal;
			if(supplys != null) {
				for(Iterator<RowData> iter = supplys.iterator();iter.hasNext();) {
					RowData supply = iter.next();
					BigDecimal sQty = MRPUtil.convert(
							supply.getValue(DefaultField.SupplyField.QTY.getName()),
							BigDecimal.ZERO
						);
					if (sQty.compareTo(BigDecimal.ZERO) == 0) {
						iter.remove();
					}else {
						netDemandQty = netDemandQty.subtract(sQty);
					}
				}
				require.update(
						DefaultField.RequireField.QTY.getName(),
						netDemandQty
					);
			}
			mapping = new RSMapping();
			mapping.require = require;
			mapping.supplys = supplys;
			mapping.isCopied = false;
			//异常数据需求单独存放，不进入待匹配队列
			String exp = String.valueOf(require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()));
			// MRPUtil.removeException picks the queue from the exception number as text, and a
			// missing value becomes the string "null" first. Exception pairings skip unvisited
			// batching but still reach mappings in finish.
			if (MRPUtil.removeException(exp)) {
				exceptionMappings.add(mapping);
			}else {
				unVisitedMappings.add(mapping);
			}

			//维护数据
			allMappings.put(require.getRowIdx(),mapping);

			// 按日期、供应组织分组
			Long date = (Long) require.getValue(DefaultField.RequireField.DATE.getName());

			// The DATE field is cast directly to Long; a group is created the first time its date
			// or organization is seen.
			Map<String, List<RSMapping>> group;
			if (!groupMappings.containsKey(date)) {
				groupMappings.put(date, group = new TreeMap<>());
			} else {
				group = groupMappings.get(date);
			}

			String supplyOrgId = String.valueOf(require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
			List<RSMapping> mappings;
			if (!group.containsKey(supplyOrgId)) {
				group.put(supplyOrgId, mappings = new ArrayList<>());
			} else {
				mappings = group.get(supplyOrgId);
			}
			mappings.add(mapping);
			// __SUPPLY_QTY__ keeps the quantity read before any subtraction (100 in the example
			// above), while QTY holds the net demand.
			require.update(
					DefaultField.RequireField.__SUPPLY_QTY__.getName(),
					srcVal
				);
		}
		mapping.mt = mt;
	}
	
	public TreeMap<Long, Map<String, List<RSMapping>>> getGroupMappings() {
		return groupMappings;
	}

	/**
	 * 按批次取未匹配的需求
	 * @param startIdx 批量起点
	 * @param endIdx 批量终点
	 * @return
	 */
	public Iterator<RSMapping> getUnVisitedMappings(int startIdx, int endIdx){
		//待迭代的数据
		return unVisitedMappings.subList(startIdx, endIdx).iterator();
	}

	/**
	 * 待迭代的是 unVisitedMappings 所有的数据
	 * @return
	 */
	public List<RSMapping> getUnVisitedMappings(){ return unVisitedMappings; }
	
	public int getUnVisitedSize() {
		return unVisitedMappings.size();
	}

	public List<RSMapping> getMappings(){ return mappings; }

	/**
	 * 从 mappings 里面按批次取
	 * @param startIdx 批量起点
	 * @param endIdx 批量终点
	 * @return
	 */
	public Iterator<RSMapping> getMappings(int startIdx, int endIdx){
		//待迭代的数据
		return mappings.subList(startIdx, endIdx).iterator();
	}
	
	/**
	 * 最后，将各队列中的数据转移到 mappings 中
	 */
	public void finish(){
		// The queues are moved in a fixed order: unvisited, merged, split, then exception. The
		// four queues are then emptied, so a second call adds only what was queued since.
		// allMappings and groupMappings are left untouched.
		mappings.addAll(unVisitedMappings);
		//合并需求（mergedMappings）
		mappings.addAll(mergedMappings.values());
		//拆分需求
		mappings.addAll(splitMappings);
		//异常需求
		mappings.addAll(exceptionMappings);


		unVisitedMappings.clear();
		mergedMappings.clear();
		splitMappings.clear();
		exceptionMappings.clear();
	}
	
	public RSMapping getMappingByRequireRowIdx(int rowIdx) {
		return allMappings.get(rowIdx);
	}

	/**
	 * Builds a fresh list on each call, so after finish it is empty.
	 */
	public List<RSMapping> getMergeMappings(){
		//合并需求和拆分需求
		List<RSMapping> mappings = new ArrayList<>();
		mappings.addAll(mergedMappings.values());
		mappings.addAll(splitMappings);
		return mappings;
	}
	
	public List<RSMapping> getExceptionMappings() {
		return exceptionMappings;
	}

	public void setExceptionMappings(List<RSMapping> exceptionMappings) {
		this.exceptionMappings = exceptionMappings;
	}

	/**
	 * 拷贝需求数据，作为拷贝需求加入队列 splitMappings 中，原需求标记为已拷贝
	 * @param mapping
	 * @return
	 */
	public synchronized RSMapping cloneMapping(RSMapping mapping) {
		// The copy gets its own requirement values but, since super.clone is shallow, shares the
		// supply, child and other lists with the original. Only the copy goes into splitMappings
		// and is not registered in allMappings.
		RSMapping newMapping = mapping.clone();
		newMapping.isCopied = false;
		mapping.isCopied = true;

		splitMappings.add(newMapping);
		return newMapping;
	}
	
	/**
	 * Resets the row-index map, the date groups and mappings; the unvisited, split, merged and
	 * exception queues keep their contents.
	 */
	public void clear(){
		allMappings.clear();
		groupMappings.clear();
		mappings.clear();
	}
	
	public static class RSMapping implements Cloneable, Serializable{
		private static final long serialVersionUID = 1043465666790761083L;

		/**
		 * 需求单行数据
		 */
		private RequireRowData require;
		/**
		 * 供给单行数据
		 */
		private List<RowData> supplys;
		/**
		 * 匹配结果：LESS：供大于求，EQUAL：供需相等，MORE：供不应求
		 */
		private MatchType mt;
		/**
		 * BOM行数据
		 */
		private RowData bom;
		/**
		 * 该需求行数据的直属子需求数据
		 */
		private List<RequireRowData> children;
		/**
		 * 该需求数量
		 */
		private BigDecimal rQty;
		/**
		 * 需求数据是否已被拷贝
		 */
		private boolean isCopied;
		/**
		 * 关联的PO数据
		 */
		private List<SimplePlanOrder> poList;
		/**
		 * 扣减时使用的数量，为空时取 rQty
		 */
		private BigDecimal reducePoQty;
		
		/**
		 * 合并需求的供给匹配结果
		 */
		private List<RowData> reduceSupplys;
		
		/**
		 * 直接关联该需求的 订单或是需求
		 */
		private List<RequireRowData> cops;
		/**
		 * 是否生成计划订单，默认生成
		 */
		private boolean isGenPlanOrder = true;
		/**
		 * 是否清除直属子需求数据，默认不删除
		 */
		private boolean isClearRequire = false;
		/**
		 * 是否生成直属子需求
		 */
		private boolean isCreateDepentRequire = true;
		/**
		 * 虚拟用量
		 */
		private BigDecimal virtualQty = null;


		/**
		 * 分配场景中的子需求
		 */
		private List<RSMapping> childMappings;

		/**
		 * 是否需要重新计算BOM下阶级需求详情
		 */
		private boolean isCalDetail = true;

		/**
		 * 合并前的数量
		 */
		private BigDecimal beforeMergedQty;

		public BigDecimal getBeforeMergedQty() {
			return beforeMergedQty;
		}

		public void setBeforeMergedQty(BigDecimal beforeMergedQty) {
			this.beforeMergedQty = beforeMergedQty;
		}

		public boolean isCalDetail() {
			return isCalDetail;
		}

		public void setCalDetail(boolean calDetail) {
			isCalDetail = calDetail;
		}

		public List<RSMapping> getChildMappings() {
			return childMappings;
		}

		public void setChildMappings(List<RSMapping> childMappings) {
			this.childMappings = childMappings;
		}
		
		public boolean isGenPlanOrder() {
			return isGenPlanOrder;
		}
		
		public void setGenPlanOrder(boolean genPlanOrder) {
			this.isGenPlanOrder = genPlanOrder;
		}

		public boolean isCreateDepentRequire() {
			return isCreateDepentRequire;
		}

		public void setCreateDepentRequire(boolean createDepentRequire) {
			this.isCreateDepentRequire = createDepentRequire;
		}

		public boolean isClearRequire() {
			return isClearRequire;
		}

		public void setClearRequire(boolean clearRequire) {
			this.isClearRequire = clearRequire;
		}

		public List<RequireRowData> getCops() {
			return cops;
		}

		public void setCops(List<RequireRowData> cops) {
			this.cops = cops;
		}

		public RequireRowData getRequire() {
			return require;
		}
		public void setRequire(RequireRowData require) {
			this.require = require;
		}
		public List<RowData> getSupplys() {
			return supplys;
		}
		public void setSupplys(List<RowData> supplys) {
			this.supplys = supplys;
		}
		public MatchType getMt() {
			return mt;
		}
		public void setMt(MatchType mt) {
			this.mt = mt;
		}
		public RowData getBom() {
			return bom;
		}
		public void setBom(RowData bom) {
			this.bom = bom;
		}
		public List<RequireRowData> getChildren() {
			return children;
		}
		public void setChildren(List<RequireRowData> children) {
			this.children = children;
		}
		public BigDecimal getrQty() {
			return rQty;
		}
		public BigDecimal getVirtualQty() {
			return virtualQty;
		}
		public void setrQty(BigDecimal rQty) {
			this.rQty = rQty;
		}
		public void setVirtualQty(BigDecimal virtualQty) {
			this.virtualQty = virtualQty;
		}
		public boolean isCopied() {
			return isCopied;
		}
		
		public void setCopied(boolean copied) {
			this.isCopied = copied;
		}

		public List<SimplePlanOrder> getPoList() {
			return poList;
		}
		
		/**
		 * The list is created on the first add, so getPoList returns null until then.
		 */
		public void addPo(SimplePlanOrder po) {
			if(poList == null) {
				poList = new ArrayList<>();
			}
			poList.add(po);
		}

		private boolean isExceptionData = false;

		public boolean isExceptionData() {
			return isExceptionData;
		}

		public void setExceptionData(boolean exceptionData) {
			isExceptionData = exceptionData;
		}

		/**
		 * 供需合并或是拆分扣减操作
		 * @param subtrahend
		 */
		public void reduce(IMRPEnvProvider runParam, BigDecimal subtrahend){
			// rQty must already be set. Each child's QTY falls by its __REAL_QUATA__ times
			// subtrahend, and the child's own pairing is reduced by that same share. For example,
			// rQty 10 minus 4 gives 6, and a child with QTY 20 and quota 2 drops to 12, so its
			// pairing is reduced by 8.
			rQty = rQty.subtract(subtrahend);
			if(children != null){
				for (int i = 0; i < children.size(); i++) {
					RequireRowData child = children.get(i);
					BigDecimal val = MRPUtil.convert(
							child.getValue(DefaultField.RequireField.QTY.getName()),
							BigDecimal.ZERO
					);
					BigDecimal quota = MRPUtil.convert(
							child.getValue(DefaultField.RequireField.__REAL_QUATA__.name()),
							BigDecimal.ZERO
					);
					// 按用量比例扣减
					BigDecimal share = MRPUtil.multiply(quota, subtrahend);
					val = val.subtract(share);
					child.update(DefaultField.RequireField.QTY.getName(), val);

					//更新BOM环境中的子需求
					RSMapping maping = runParam.calcBalanceDetails().getMappingByRequireRowIdx(child.getRowIdx());
					if(maping != null) {
						maping.reduce(runParam,share);
					}
					
				}
			}
		}

		@Override
		public RSMapping clone() {
			// After the shallow copy, the copy gets its own requirement row, virtualQty is cleared
			// and isCalDetail is reset to true; require must not be null.
			RSMapping info = null;
			try {
				info = (RSMapping)super.clone();
				info.require = info.require.clone();
				info.setVirtualQty(null);
				info.setCalDetail(true);
				return info;
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException("clone RSMapping failed", e);
			}
		}

		public void setReducePoQty(BigDecimal reducePoQty) {
			this.reducePoQty = reducePoQty;
		}

		public BigDecimal getReducePoQty() {
			// Falls back to rQty while no separate deduction quantity has been set.
			return reducePoQty == null ? rQty : reducePoQty;
		}

		public List<RowData> getReduceSupplys() {
			return supplys;
		}
	}

	public enum MatchType{
		/**
		 * 供大于求
		 */
		LESS,
		/**
		 * 等供等求
		 */
		EQUAL,
		/**
		 * 供不应求
		 */
		MORE;
	}
}
