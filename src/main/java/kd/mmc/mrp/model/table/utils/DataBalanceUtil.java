package kd.mmc.mrp.model.table.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.fomula.Expr;
import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.BillAdjustStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.InvSupplyStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.AdjustParameter;
import kd.mmc.mrp.model.table.AdjustSuggestTable;
import kd.mmc.mrp.model.table.DataBalanceTable.MatchType;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.FlexFieldDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;

public class DataBalanceUtil {

	/* 单需求时间平推 */
	public static List<Integer> singleSamePeriodOccupy(RequireRowData requireData, IMRPEnvProvider ctx) {
		List<Integer> occupys = new ArrayList<>();

		BigDecimal rQty = MRPUtil.toBigDecimal(requireData.getValue(RequireField.QTY.getName()));
		if (rQty.compareTo(BigDecimal.ZERO) == 0) {
			requireData.setNewQrequireQty(BigDecimal.ZERO);
			return occupys;
		}

		SupplymentDataTable supplyTbl = ctx.supplyDatas();

		java.util.Date requireDate = new Date((Long) requireData.getValue(RequireField.DATE.getName()));
		Timestamp today = new Timestamp(MRPUtil.normalize(ctx.getPlanDate()).getTime());
		if (!ctx.isAllowPast() && requireDate.getTime() < today.getTime()) {
			requireDate = new Date(today.getTime());
			requireData.update(RequireField.DATE.getName(), today.getTime());
		}

		String requireProductOrgUnitID = String.valueOf(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
		String requireSupplyOrgId = String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));

		MRPWorkCalendarManager wcm = ctx.dateManager();

		// 时区支持
		OrgBasedCalendarModel rOcm = wcm.get(requireSupplyOrgId, requireProductOrgUnitID);
		requireDate = rOcm.getDate(requireDate, true).getTime();
		int requirePeriod = rOcm.getWorkDaySeq(requireDate);

		// 查找对应的供给数据
		List<Integer> supplys = DataMatchUtils.findSupplysUtil(false, requireData, ctx);
		if (supplys.isEmpty()) {
			requireData.setNewQrequireQty(rQty);
			return occupys;
		}

		// 按优先级排序
		Object strategy = requireData.getValue(RequireField.PLAN_STRATEGY.getName());
		if (strategy == null)
			strategy = requireData.getValue(RequireField.DEFAULT_PLAN_STRATEGY.getName());
		supplys = supplyTbl.sortByPriority(requireSupplyOrgId, supplys,
				strategy == null ? null : String.valueOf(strategy));

		List<RowData> supplyDatas = supplyTbl.fetchRow(supplys);
		boolean isBalanced = false;
		HashSet<String> reqOrgs = ctx.getRequirorgs();

		for (int i = 0; i < supplyDatas.size(); i++) {
			RowData supply = supplyDatas.get(i);
			// 异常期初跳过
			if (supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()) != null) {
				continue;
			}
			Date supplyDate = new Date((Long) supply.getValue(DefaultField.SupplyField.DATE.getName()));
			String requireProductOrgUnitID1 = String
					.valueOf(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));
			String supplyProductOrgUnitID = String.valueOf(supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));

			if (!reqOrgs.contains(supplyProductOrgUnitID) && !reqOrgs.contains(requireProductOrgUnitID1)) {
				supplyProductOrgUnitID = String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
			}

			int supplyPeriod = -1;
			// 判断是否代储存库存
			if (MRPUtil.convert(supply.getValue(SupplyField.ISSTORAGEDATA.getName()), 0) != 0) {
				supplyPeriod = requirePeriod;
				BigDecimal dt = MRPUtil
						.toBigDecimal(supply.getValue(DefaultField.SupplyField.__WASTE_STORAGE_DEAL_TIME__.getName()));
				// a. 记忆照应时间大于需求日期，先不考虑
				if (dt != null) {
					int n = dt.setScale(0, RoundingMode.CEILING).intValue();
					// 更新到当前日期+处理天数
					supplyPeriod = rOcm.getWorkDaySeq(new Date()) + n;
					supply.update(DefaultField.SupplyField.DATE.getName(),
							MRPUtil.normalize(new Date()).getTime() + n * 86400000L);
					// i. 更新库存日期为当前日期+处理天数，并与需求日期值比较
					// ii. 记忆照应时间小于等于需求日期,认定期间等于需求期间
					if (requirePeriod < supplyPeriod) {
						continue;
					} else {
						supplyPeriod = requirePeriod;
					}
				}
			} else {
				// 按供给组织日历计算供给期间
				OrgBasedCalendarModel sOcm = wcm.get(supplyProductOrgUnitID, requireProductOrgUnitID1);
				supplyPeriod = sOcm.getWorkDaySeq(supplyDate);
			}

			// 判断期间是否相等
			if (supplyPeriod == requirePeriod && rQty.compareTo(BigDecimal.ZERO) != 0) {
				BigDecimal sQty = MRPUtil.toBigDecimal(supply.getValue(SupplyField.QTY.getName()));
				rQty = rQty.subtract(sQty);

				String modelID = (String) supply.getValue(SupplyField.BILL_ENTITY.getName());
				// 判断供需调整类型
				BillSplitStrategy ajustType = ctx.strategys().getOrDefault(modelID, BillSplitStrategy.PART);

				int cmp = rQty.compareTo(BigDecimal.ZERO);

				if (cmp >= 0) {
					// 不满足拆分或者调整等于需求
					occupys.add(supplys.get(i));
				} else {
					if (BillSplitStrategy.PART == ajustType) {
						// 部分占用，拆分数据
						if (MRPUtil.convert(supply.getValue(SupplyField.ISSTORAGEDATA.getName()), false)) {
							// 仅用于库存拆分处理
							RowData[] datas = supplyTbl.splitStorage(supply, sQty.add(rQty));
							supplyTbl.fill(datas);
							occupys.add(supplys.get(i));
						} else {
							int split = supplyTbl.fill(supplyTbl.split(supply, sQty.add(rQty), ctx));
							occupys.add(split);
						}
					} else if (BillSplitStrategy.WHOLE == ajustType) {
						// 整行占用
						occupys.add(supplys.get(i));
					} else if (BillSplitStrategy.NONE == ajustType) {
						// 无需调整的进占用
						occupys.add(supplys.get(i));
					}
				}
				// 需求调整后检查收敛
				if (cmp <= 0) {
					isBalanced = true;
					break;
				}
			}
		}

		requireData.getOccupys().addAll(occupys);
		requireData.setBalanced(isBalanced);

		if (isBalanced) {
			requireData.setNewQrequireQty(BigDecimal.ZERO);
		} else {
			requireData.setNewQrequireQty(rQty);
		}
		return occupys;
	}

	/* 单需求调整占用, 处理延迟|提前 */
	public static MatchType singleModifyOccupy(RequireRowData requireData, IMRPEnvProvider ctx,
			List<RowData> occupyData) {
		int planOutLook = ctx.getPlanOutLook();
		MRPWorkCalendarManager wcm = ctx.dateManager();

		SupplymentDataTable supplyTbl = ctx.supplyDatas();
		AdjustParameter adjustParameter = getAdjustParameter(ctx, requireData);

		int advanceAdjust = adjustParameter.getAdvanceAdjust();
		int delayAdjust = adjustParameter.getDelayAdjust();
		int tolerOfDelay = adjustParameter.getTolerOfDelay();
		int tolerOfForward = adjustParameter.getTolerOfForward();

		BigDecimal rQty = requireData.getNewQrequireQty();

		if (rQty == null) {
			rQty = new BigDecimal(String.valueOf(requireData.getValue(RequireField.QTY.getName())));
		}
		if (rQty.compareTo(BigDecimal.ZERO) == 0) {
			return null;
		}
		if (requireData.isBalanced())
			return null;

		java.util.Date requireDate = new Date((Long) requireData.getValue(RequireField.DATE.getName()));
		String supplyOrgId = String.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
		String requireProductOrgUnitID = String.valueOf(requireData.getValue(RequireField.PRODUCTIONORGUNIT.getName()));

		OrgBasedCalendarModel requireCal = wcm.get(supplyOrgId, requireProductOrgUnitID);
		int periodAdjust = wcm.getPlanDatePeriod(supplyOrgId, requireProductOrgUnitID) + planOutLook;
		int requirePeriod = requireCal.getWorkDaySeq(requireDate);
		if (requirePeriod > periodAdjust) {// 展望不匹配
			occupyData.addAll(supplyTbl.fetchRow(requireData.getOccupys(), true));
			return MatchType.LESS;
		}

		List<Integer> supplys = DataMatchUtils.findSupplysUtil(false, requireData, ctx);
		if (supplys.isEmpty()) {
			occupyData.addAll(supplyTbl.fetchRow(requireData.getOccupys(), true));
			return MatchType.LESS;
		}

		Object strategy = requireData.getValue(RequireField.PLAN_STRATEGY.getName());
		if (strategy == null)
			strategy = requireData.getValue(RequireField.DEFAULT_PLAN_STRATEGY.getName());
		supplys = supplyTbl.sortByPriority(supplyOrgId, supplys, strategy == null ? null : String.valueOf(strategy));

		List<RowData> supplyDatas = supplyTbl.fetchRow(supplys);

		BigDecimal sumSQty = BigDecimal.ZERO;
		boolean isSurplus = false;
		HashSet<String> reqOrgs = ctx.getRequirorgs();

		for (int idx = 0; idx < supplyDatas.size(); idx++) {
			RowData supply = supplyDatas.get(idx);
			if ("tmp_safe_inv".equals(supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()))) {
				continue;
			}
			// 异常期初跳过
			if (supply.getValue(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName()) != null) {
				continue;
			}
			Date supplyDate = new Date((Long) supply.getValue(DefaultField.SupplyField.DATE.getName()));
			String supplyProductOrgUnitID = String.valueOf(supply.getValue(SupplyField.SUPPLYORGUNIT.getName()));

			if (!reqOrgs.contains(supplyProductOrgUnitID) && !reqOrgs.contains(requireProductOrgUnitID)) {
				supplyProductOrgUnitID = supplyOrgId;
			}

			int advancePeriodAdjust = wcm.getPlanDatePeriod(supplyProductOrgUnitID, requireProductOrgUnitID)
					+ advanceAdjust;
			int delayPeriodAdjust = wcm.getPlanDatePeriod(supplyProductOrgUnitID, requireProductOrgUnitID) - delayAdjust;
			int supplyPeriod = wcm.get(supplyProductOrgUnitID, requireProductOrgUnitID).getWorkDaySeq(supplyDate);

			if (supplyPeriod > advancePeriodAdjust || supplyPeriod < delayPeriodAdjust)
				continue;

			AdjustSuggestTable suggestTable = getAdjustSuggestTable(ctx, requireData, supply, requirePeriod,
					supplyPeriod, tolerOfDelay, tolerOfForward, requireCal);

			BigDecimal sQty = MRPUtil.toBigDecimal(supply.getValue(SupplyField.QTY.getName()));

			sumSQty = sumSQty.add(sQty);

			int balance = rQty.compareTo(sumSQty);

			if (balance <= 0) {
				isSurplus = true;
				if (balance == 0) {
					lessOrEqualsDataBalance(ctx, supply, suggestTable);
					requireData.getOccupys().add(supplys.get(idx));
					break;
				} else {
					BigDecimal unUsedQty = sumSQty.subtract(rQty);
					int splitIdx = surplusDataBalance(ctx, supply, suggestTable, supplyTbl, unUsedQty);
					if (splitIdx >= 0) {
						requireData.getOccupys().add(splitIdx);
					} else {
						requireData.getOccupys().add(supplys.get(idx));
					}
					break;
				}
			} else {
				lessOrEqualsDataBalance(ctx, supply, suggestTable);
				requireData.getOccupys().add(supplys.get(idx));
				continue;
			}

		}

		MatchType matchType = null;
		occupyData.addAll(supplyTbl.fetchRow(requireData.getOccupys(), true));
		if (!isSurplus) {
			matchType = MatchType.LESS;
		} else {
			matchType = MatchType.EQUAL;
		}

		supplyTbl.lock(requireData.getOccupys(), requireData.getRowIdx());
		return matchType;
	}

	public static void lessOrEqualsDataBalance(IMRPEnvProvider ctx, RowData supply, AdjustSuggestTable suggestTable) {

		String modelID = (String) supply.getValue(SupplyField.BILL_ENTITY.getName());
		// 判断供需调整类型
		BillSplitStrategy ajustType = ctx.strategys().getOrDefault(modelID, BillSplitStrategy.PART);
		BigDecimal sQty = MRPUtil.toBigDecimal(supply.getValue(SupplyField.ORIGINQTY.getName()));
		if (BillSplitStrategy.WHOLE != ajustType) {
			// 部分调整和不调整
			supply.update(SupplyField.__ADJUST_QTY__.name(), sQty);
			supply.update(SupplyField.__IS_ADJUST__.name(), suggestTable.isAdjust() ? 1 : 0);
			supply.update(SupplyField.__ADJUST_FLAG__.name(), suggestTable.getAdjustFlag());
			supply.update(SupplyField.__ADJUST_PLAN_DATE__.name(),
					suggestTable.getAdjustPlanDate() == null ? null : suggestTable.getAdjustPlanDate().getTime());
		} else {
			// 整行调整并记录已经拆分，调整过不在进行调整
			Object splited = supply.get(SupplyField.__IS_SPLITED__.name());
			if (splited == null) {
				// 未拆分
				supply.update(SupplyField.__ADJUST_QTY__.name(), sQty);
				supply.update(SupplyField.__IS_ADJUST__.name(), suggestTable.isAdjust() ? 1 : 0);
				supply.update(SupplyField.__ADJUST_FLAG__.name(), suggestTable.getAdjustFlag());
				supply.update(SupplyField.__ADJUST_PLAN_DATE__.name(),
						suggestTable.getAdjustPlanDate() == null ? null : suggestTable.getAdjustPlanDate().getTime());
				supply.update(SupplyField.__IS_SPLITED__.name(), true);
			}
			supply.update(SupplyField.__HAS_WHOLE_ADJUST__.name(), true);
		}
	}

	public static int surplusDataBalance(IMRPEnvProvider ctx, RowData supply, AdjustSuggestTable suggestTable,
			SupplymentDataTable supplyTbl, BigDecimal unUsedQty) {

		String modelID = (String) supply.getValue(SupplyField.BILL_ENTITY.getName());
		// 判断供需调整类型
		BillSplitStrategy ajustType = ctx.strategys().getOrDefault(modelID, BillSplitStrategy.PART);
		BigDecimal sQty = MRPUtil.toBigDecimal(supply.getValue(SupplyField.QTY.getName()));

		BigDecimal originQty = MRPUtil.toBigDecimal(supply.getValue(SupplyField.ORIGINQTY.getName()));
		int splitIdx = -1;

		if (BillSplitStrategy.PART == ajustType) {
			// 部分占用，拆分数据

			RowData splitCopy = supplyTbl.split(supply, sQty.subtract(unUsedQty), ctx);
			BigDecimal splitCopyOriginQty = MRPUtil.toBigDecimal(splitCopy.getValue(SupplyField.ORIGINQTY.getName()));
			splitCopy.update(SupplyField.__ADJUST_QTY__.name(), splitCopyOriginQty);
			splitCopy.update(SupplyField.__IS_ADJUST__.name(), suggestTable.isAdjust() ? 1 : 0);
			splitCopy.update(SupplyField.__ADJUST_FLAG__.name(), suggestTable.getAdjustFlag());
			splitCopy.update(SupplyField.__ADJUST_PLAN_DATE__.name(),
					suggestTable.getAdjustPlanDate() == null ? null : suggestTable.getAdjustPlanDate().getTime());

			splitIdx = supplyTbl.fill(splitCopy);
		} else if (BillSplitStrategy.WHOLE == ajustType) {
			// 整行占用, 是否已拆分为整行调整
			RowData splitCopy = supplyTbl.split(supply, sQty.subtract(unUsedQty), ctx);
			Object splited = supply.get(SupplyField.__IS_SPLITED__.name());
			if (splited != null) {
				// 已拆分拆分行数量为0
				splitCopy.update(SupplyField.__ADJUST_FLAG__.name(), null);
				splitCopy.update(SupplyField.__ADJUST_PLAN_DATE__.name(), null);
				splitCopy.update(SupplyField.__ADJUST_QTY__.name(), BigDecimal.ZERO);
			} else {
				// 未拆分
				splitCopy.update(SupplyField.__ADJUST_QTY__.name(), originQty);
				splitCopy.update(SupplyField.__IS_ADJUST__.name(), suggestTable.isAdjust() ? 1 : 0);
				splitCopy.update(SupplyField.__ADJUST_FLAG__.name(), suggestTable.getAdjustFlag());
				splitCopy.update(SupplyField.__ADJUST_PLAN_DATE__.name(),
						suggestTable.getAdjustPlanDate() == null ? null : suggestTable.getAdjustPlanDate().getTime());
				supply.update(SupplyField.__IS_SPLITED__.name(), true);
				supply.update(SupplyField.__HAS_WHOLE_ADJUST__.name(), true);
			}

			splitIdx = supplyTbl.fill(splitCopy);
		} else if (BillSplitStrategy.NONE == ajustType) {
			supply.update(SupplyField.__IS_ADJUST__.name(), 0);
		}
		return splitIdx;
	}

	// 获取调整参数 求需求上的调整参数
	public static AdjustParameter getAdjustParameter(IMRPEnvProvider ctx, RequireRowData requireData) {
		// 计划方案上的调整参数
		Object planAdvanceAdjust = ctx.advanceAdjustPeriod();
		Object plandelayAdjust = ctx.delayAdjustPeriod();
		Object planTolerOfDelay = ctx.getTolerOfDelay();
		Object planTolerOfForward = ctx.getTolerOfForward();
		boolean isPlanGramSet = false;

		if (ctx.getAdjustEffectSet() != null && ctx.getAdjustEffectSet().equalsIgnoreCase("B"))
			isPlanGramSet = true;
		// 获取计划方案调整参数

		Integer advanceAdjust = getIntValue(planAdvanceAdjust, null);
		Integer delayAdjust = getIntValue(plandelayAdjust, null);
		Integer tolerOfDelay = getIntValue(planTolerOfDelay, null);
		Integer tolerOfForward = getIntValue(planTolerOfForward, null);

		// 获取需求上对应的调整参数
		Object mAdvanceAdjust = requireData.getValue(RequireField.ADVANCE_ADJUST_PERIOD.getName());
		Object mdelayAdjust = requireData.getValue(RequireField.DELAY_ADJUST_PERIOD.getName());
		Object mTolerOfDelay = requireData.getValue(RequireField.TOLER_OF_DELAY.getName());
		Object mTolerOfForward = requireData.getValue(RequireField.TOLER_OF_FORWARD.getName());
		if (isPlanGramSet
				&& (advanceAdjust != null || delayAdjust != null || tolerOfDelay != null || tolerOfForward != null)) {
			// 调整建议生效设置为"B"且计划方案上有调整参数时，不再取需求上的值
		} else {
			advanceAdjust = getIntValue(mAdvanceAdjust, null);
			delayAdjust = getIntValue(mdelayAdjust, null);
			tolerOfDelay = getIntValue(mTolerOfDelay, null);
			tolerOfForward = getIntValue(mTolerOfForward, null);

			if (advanceAdjust == null && delayAdjust == null && tolerOfDelay == null && tolerOfForward == null) {
				// 如果需求上没有调整参数，则取计划方案上的调整参数
				advanceAdjust = getIntValue(planAdvanceAdjust, 0);
				delayAdjust = getIntValue(plandelayAdjust, 0);
				tolerOfDelay = getIntValue(planTolerOfDelay, 0);
				tolerOfForward = getIntValue(planTolerOfForward, 0);
			}

		}

		advanceAdjust = getIntValue(advanceAdjust, 0);
		delayAdjust = getIntValue(delayAdjust, 0);
		tolerOfDelay = getIntValue(tolerOfDelay, 0);
		tolerOfForward = getIntValue(tolerOfForward, 0);

		AdjustParameter adjustParameter = new AdjustParameter();
		adjustParameter.setAdvanceAdjust(advanceAdjust);
		adjustParameter.setDelayAdjust(delayAdjust);
		adjustParameter.setTolerOfDelay(tolerOfDelay);
		adjustParameter.setTolerOfForward(tolerOfForward);

		return adjustParameter;
	}

	// 获取调整建议表(内部转换使用)
	public static AdjustSuggestTable getAdjustSuggestTable(IMRPEnvProvider ctx, RequireRowData requireData,
														   RowData supply, int requirePeriod, int supplyPeriod, Integer tolerOfDelay,
														   Integer tolerOfForward, OrgBasedCalendarModel rOcm) {
		Timestamp today = new Timestamp(ctx.getPlanDate().getTime());
		Date requireDate = new Date((Long) requireData.getValue(RequireField.DATE.getName()));
		Date supplyDate = new Date((Long) supply.getValue(SupplyField.DATE.getName()));

		boolean isAdjust = false;
		int adjustFlag = BillAdjustStrategy.NONE.getValue();
		Timestamp adjustPlanDate = null;

		int mAttr = MRPUtil.convert(requireData.getValue(RequireField.MATERIALATTR.getName()),
				MaterialAttribute.OTHER.getValue());

		if (!MRPUtil.convert(supply.getValue(SupplyField.ISSTORAGEDATA.getName()), false)) {// 供给不是库存代储存时，给出调整建议

			if (requirePeriod == supplyPeriod) {// 期间相等不调整
				isAdjust = false;
			} else if (requirePeriod > supplyPeriod) {// 供给出早需求
				if ((requirePeriod - supplyPeriod) <= tolerOfDelay) { // 误差内也要建议
					isAdjust = false;
					adjustFlag = BillAdjustStrategy.DELAY_OCCUPY.getValue();
				} else {
					isAdjust = true;
					adjustFlag = BillAdjustStrategy.DELAY.getValue();
					if (mAttr == MaterialAttribute.PURCHASEDPART.getValue()) // 采购件取需求日期
						adjustPlanDate = new Timestamp(requireDate.getTime());
					else // 其他取所在期间日期
						adjustPlanDate = new Timestamp(rOcm.getDate(requireDate, true).getTimeInMillis());
				}
			} else {// 供给滞后需求
				if ((supplyPeriod - requirePeriod) <= tolerOfForward) { // 误差内也要建议
					isAdjust = false;
					adjustFlag = BillAdjustStrategy.ADVANCE_OCCUPY.getValue();
				} else {
					isAdjust = true;
					adjustFlag = BillAdjustStrategy.ADVANCE.getValue();
					if (mAttr == MaterialAttribute.PURCHASEDPART.getValue()) // 采购件取需求日期
						adjustPlanDate = new Timestamp(requireDate.getTime());
					else // 其他取所在期间日期
						adjustPlanDate = new Timestamp(rOcm.getDate(requireDate, true).getTimeInMillis());
				}
			}

			// 如果不允许调整到以前日期
			if (!ctx.isAllowPast()) {
				if (adjustFlag == BillAdjustStrategy.ADVANCE.getValue()) {
					// 如果供给已经在以前时间，则建议类型调整为延迟
					if (supplyDate.compareTo(today) < 0) {
						adjustFlag = BillAdjustStrategy.DELAY.getValue();
						adjustPlanDate = today;
					} else {
						// 调整到以前，则调整日期为今天
						if (adjustPlanDate != null && adjustPlanDate.compareTo(today) <= 0) {
							adjustPlanDate = today;
							// 供给已经是今天，则提前建议变为无
							if (supplyDate.compareTo(today) == 0) {
								adjustFlag = BillAdjustStrategy.NONE.getValue();
							}
						}
					}
				} else if (adjustFlag == BillAdjustStrategy.DELAY.getValue()) {
					// 调整到以前，则调整日期为今天
					if (adjustPlanDate != null && adjustPlanDate.compareTo(today) < 0) {
						adjustPlanDate = today;
					}
				}
			}

		} else {// 供给是库存代储存时
			// 不需要给出调整建议
		}

		AdjustSuggestTable suggestTable = new AdjustSuggestTable();
		suggestTable.setAdjust(isAdjust);
		suggestTable.setAdjustFlag(adjustFlag);
		suggestTable.setAdjustPlanDate(adjustPlanDate);
		return suggestTable;
	}

	private static Integer getIntValue(Object value, Integer defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		return (Integer) value;
	}

	public static void clearRequireData(RequireRowData dependent) {
		dependent.update(RequireField.__END_DATE__.getName(), null);
		dependent.update(RequireField.__START_DATE__.getName(), null);
		dependent.update(RequireField.DEMANDMERGERULE.getName(), null);
		dependent.update(RequireField.__MATERIALPLAN__.getName(), null);
		dependent.update(RequireField.__PLAN_USER__.getName(), null);
		dependent.update(RequireField.REQUIREOPERAOTR.getName(), null);
		dependent.update(RequireField.__PLAN_TAG__.getName(), null);
		dependent.update(RequireField.DEFAULT_PLAN_STRATEGY.getName(), null);
		dependent.update(RequireField.DELAY_ADJUST_PERIOD.getName(), null);
		dependent.update(RequireField.ADVANCE_ADJUST_PERIOD.getName(), null);
		dependent.update(RequireField.TOLER_OF_FORWARD.getName(), null);
		dependent.update(RequireField.TOLER_OF_DELAY.getName(), null);
		dependent.update(RequireField.__IS_MERGE_.getName(), null);
		dependent.update(RequireField.__MERGE_REQBILL_NUM_.getName(), null);
		dependent.update(RequireField.__MERGE_REQBILL_ID_.getName(), null);
		dependent.update(RequireField.__MERGE_REQBILL_ENTRYID_.getName(), null);
		dependent.update(RequireField.__MERGE_REQBILL_ENTRYSEQ_.getName(), null);
		dependent.update(RequireField.__MERGE_REQQTY_.getName(), null);
		dependent.update(RequireField.__REPLACE_STRUCT__.getName(), null);
		dependent.update(RequireField.EXCEPTIONMESSAGE.getName(), null);
		dependent.update(RequireField.EXCEPTIONNUMBER.getName(), null);
		dependent.update(RequireField.__SRC_DATE__.getName(), null);
		dependent.update(RequireField.PLAN_STRATEGY.getName(), null);
		dependent.update(RequireField.IS_TRACK_MATCH.getName(), null);
		dependent.update(RequireField.CONFIGPROPERTIES.getName(), null);
		dependent.update(RequireField.__REQUIRE_ORG_CHAIN__.getName(), null);
		dependent.update(RequireField.PLANMODE.getName(), null);
		dependent.update(RequireField.__ORIGIN_REQUIRE_ORG__.getName(), null);
		dependent.update(RequireField.__INVLEVEL_BILLNUMBER__.getName(), null);
		dependent.update(RequireField.__INVLEVEL_REQUIRE__.getName(), null);
		dependent.update(RequireField.__INV_PO_QTY__.getName(), null);
		dependent.update(RequireField.__PO_ID__.getName(), null);
		dependent.update(RequireField.BATCHINCREMENT.getName(), null);
		dependent.update(RequireField.BATCHINCQTY.getName(), null);
		dependent.update(RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), null);
		dependent.update(RequireField.BATCHPOLICYRICHDATE.getName(), null);
		dependent.update(RequireField.BATCHPOLICYRICHQTY.getName(), null);
		dependent.update(RequireField.MINBATCHQTY.getName(), null);
		dependent.update(RequireField.MAXBATCHQTY.getName(), null);
		dependent.update(RequireField.PARTITIONQTY.getName(), null);
		dependent.update(RequireField.SEPARATORSYMBOL.getName(), null);
		dependent.update(RequireField.INTERVALPERIOD.getName(), null);
		dependent.update(RequireField.__IS_INTERNAL_GROSS_DEMAND__.getName(), null);
		dependent.update(RequireField.__INTERNAL_TRANSFER_UUID__.getName(), null);
		dependent.update(RequireField.__IS_SRC_INTERNAL_.getName(), null);
		dependent.update(RequireField.RESERVEDTYPE.getName(), null);
	}

	public static RequireRowData fillDependentRequire(RowData bomEntryRow, RequireRowData dependent,
													  IMRPEnvProvider ctx) {
		boolean isBomPass = false;
		if (bomEntryRow == null) {

			isBomPass = MRPUtil.convert(dependent.getValue(RequireField.__IS_EXPANDABLE__.getName()), true);

		} else {
			isBomPass = MRPUtil.convert(bomEntryRow.getValue(BOMField.ISPASSREQ.getName()), true);
		}

		RequireRowData row;
		if (!isBomPass) {
			row = new RequireRowData(-1, dependent);

		} else {
			row = new RequireRowData(ctx.requireDatas().fill(dependent), dependent);
		}
		row.setBomRow(bomEntryRow);
		return row;
	}

	/**
	 * 预留指定强控匹配 联产品匹配
	 *
	 * @return true 匹配
	 */
	public static boolean isMatch(IMRPEnvProvider ctx, RequireRowData requireData, RowData supplyData) {
		PlanModel planModel = ctx.getService(PlanModel.class);
		List<FieldMapping> fieldMappings = ctx.r2s();
		boolean isCenterWarehouseCycle = planModel.isCenterWarehouse()
				&& DataBalanceUtil.isCenterWarehouseCycleMatch(ctx, requireData, supplyData);
		for (FieldMapping relation : fieldMappings) {
			// 联产品匹配上游进行了处理
			if ("5".equals(relation.getConverttype())) {
				// 联产品运算时单元不一致，需要特殊处理
				continue;
			}
			Object reqVal = requireData.getValue(relation.getFrom());
			Object supVal = supplyData.getValue(relation.getTo());
			if (!isEqual(reqVal, supVal)) {
				if (!isCenterWarehouseCycle)
					return false;
				else {
					if (!StringUtils.equalsIgnoreCase(relation.getFrom(),
							DefaultField.RequireField.SUPPLYORGUNIT.getName())
							&& !StringUtils.equalsIgnoreCase(relation.getFrom(),
									DefaultField.RequireField.PRODUCTIONORGUNIT.getName()))
						return false;
				}
			}
		}

		boolean isFlexPropMatch = ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
		if (!isFlexPropMatch)
			return true;

		return validateFlexPropsMatch(ctx, requireData, supplyData);
	}

	public static boolean validateFlexPropsMatch(IMRPEnvProvider ctx, RequireRowData requireData, RowData supplyData) {
		MRPRedisStore store = MRPCacheManager.getDStore(ctx.getMRPContextId());

		FlexFieldDataTable flexFieldDataTable = ctx.getFlexDataTable();
		Set<String> materialFlexFields = flexFieldDataTable.reloadMterialExtendPropSettings(store,
				requireData.getString(RequireField.MATERIAL.getName()));

		long requireFlexedProp = requireData.getLong(DefaultField.RequireField.MATERIALFLEXPROPS.getName()) == null
				? 0
				: requireData.getLong(DefaultField.RequireField.MATERIALFLEXPROPS.getName());
		long supplyFlexedProp = supplyData.getLong(SupplyField.MATERIALFLEXPROPS.getName()) == null ? 0
				: supplyData.getLong(SupplyField.MATERIALFLEXPROPS.getName());

		Map requireMap = flexFieldDataTable.doMapGet(MRPUtil.convert(requireFlexedProp, 0L));

		Map supplyMap = flexFieldDataTable.doMapGet(MRPUtil.convert(supplyFlexedProp, 0L));

		return isFlexPropsEqual(materialFlexFields, requireMap, supplyMap);
	}

	public static boolean isMatchFlex(IMRPEnvProvider ctx, RequireRowData requireData, Long requireFlexedProp,
			Long supplyFlexedProp) {
		MRPRedisStore store = MRPCacheManager.getDStore(ctx.getMRPContextId());

		FlexFieldDataTable flexFieldDataTable = ctx.getFlexDataTable();
		Set<String> materialFlexFields = flexFieldDataTable.reloadMterialExtendPropSettings(store,
				requireData.getString(RequireField.MATERIAL.getName()));

		Map requireMap = flexFieldDataTable.doMapGet(MRPUtil.convert(requireFlexedProp, 0L));

		Map supplyMap = flexFieldDataTable.doMapGet(MRPUtil.convert(supplyFlexedProp, 0L));

		return isFlexPropsEqual(materialFlexFields, requireMap, supplyMap);

	}

	private static boolean isFlexPropsEqual(Set<String> fields, Map requireMap, Map supplyMap) {

		if (fields.isEmpty())
			return true;
		for (String materialExtProp : fields) {
			if (!equals(requireMap.get(materialExtProp), supplyMap.get(materialExtProp)))
				return false;
		}
		return true;
	}

	private static boolean equals(Object one, Object other) {
		if (one == null && other == null) {
			return true;
		}
		if (one == null || other == null) {
			return false;
		}
		return one.equals(other);
	}

	/**
	 * 预留指定强控匹配 联产品匹配
	 * 
	 * @return true 匹配
	 */
	public static boolean isMatch(IMRPEnvProvider ctx, RequireRowData requireData, RowData supplyData,
			List<FieldMapping> fieldMappings) {
		PlanModel planModel = ctx.getService(PlanModel.class);
		boolean isCenterWarehouseCycle = planModel.isCenterWarehouse()
				&& DataBalanceUtil.isCenterWarehouseCycleMatch(ctx, requireData, supplyData);
		for (FieldMapping relation : fieldMappings) {
			Object reqVal = requireData.getValue(relation.getFrom());
			Object supVal = supplyData.getValue(relation.getTo());
			if (!isEqual(reqVal, supVal) && (!isCenterWarehouseCycle
					|| !StringUtils.equalsIgnoreCase(relation.getFrom(),
							DefaultField.RequireField.SUPPLYORGUNIT.getName())
							&& !StringUtils.equalsIgnoreCase(relation.getFrom(),
									DefaultField.RequireField.PRODUCTIONORGUNIT.getName()))) {
				Expr formula = relation.getValueFormula();
				if (formula == null) {
					return false;
				}
				ExprContext exprCtx = new ExprContext();
				exprCtx.addPreDefinedParam("requireData", requireData.toMap());
				exprCtx.addPreDefinedParam("supplyData", supplyData.toMap());
				Object result = formula.execute(exprCtx);
				if (MRPUtil.isTrue(result)) {
					return false;
				}
			}
		}
		Boolean isStorageSupply = MRPUtil.convert(supplyData.getValue(SupplyField.ISSTORAGEDATA.getName()), false);
		if (isStorageSupply) {
			CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
			String requireSupplyOrgId = String
					.valueOf(requireData.getValue(RequireField.SUPPLYORGUNIT.getName()));
			SupplyStruct struct = planModel.getPriorityRelations().get(requireSupplyOrgId);
			DynamicObject invacc = cacheDatas.reloadDataById("im_inv_realbalance", supplyData.getValue(SupplyField.BILLID.getName()));
			ResDataModelCollection service = ctx.getService(ResDataModelCollection.class);
			SupplymentDataTable supplyTbl = service.getSupply().getTable();
			return service.isStorageSupplyMatch(supplyTbl, struct, invacc, supplyData.getValues(),
					isCenterWarehouseCycle, planModel, 0, new ArrayList<>());
		} else {
			boolean isFlexPropMatch = ctx.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
			if (!isFlexPropMatch)
				return true;
			return validateFlexPropsMatch(ctx, requireData, supplyData);
		}
	}

	/**
	 * 是否存在中心仓循环 需求和供给都是中心仓，且中心仓库位相等
	 */
	public static boolean isCenterWarehouseCycleMatch(IMRPEnvProvider ctx, RowData requireData, RowData supplyData) {
		String requireOrg = requireData.getString(DefaultField.RequireField.SUPPLYORGUNIT.getName());
		String supplyOrg = supplyData.getString(DefaultField.SupplyField.SUPPLYORGUNIT.getName());
		SupplyStruct ssr = ctx.getPriorityRelations().get(requireOrg);
		SupplyStruct sss = ctx.getPriorityRelations().get(supplyOrg);
		if (ssr == null || ssr.getInvSupplys() == null || sss == null || sss.getInvSupplys() == null)
			return false;
		for (Map.Entry<String, InvSupplyStruct> itemR : ssr.getInvSupplys().entrySet()) {
			// 不是中心仓
			if (!itemR.getValue().isContainsCenterWarehouse())
				continue;

			String keyR = String.format("%s\u0001%s", itemR.getValue().getCenterWarehouseId(),
					(itemR.getValue().getCenterLocationId() == null ? "" : itemR.getValue().getCenterLocationId()));
			for (Map.Entry<String, InvSupplyStruct> itemS : sss.getInvSupplys().entrySet()) {
				if (itemS.getValue().isContainsCenterWarehouse()) {
					String keyS = String.format("%s\u0001%s", itemS.getValue().getCenterWarehouseId(),
							(itemS.getValue().getCenterLocationId() == null ? ""
									: itemS.getValue().getCenterLocationId()));
					return StringUtils.equals(keyS, keyR);
				}
			}
		}
		return false;
	}

	public static boolean isInPeriod(RequireRowData requireRow, RowData supplyRow, IMRPEnvProvider ctx) {
		Boolean isStorageSupply = MRPUtil.convert(supplyRow.getValue(SupplyField.ISSTORAGEDATA.getName()), false);
		if (isStorageSupply) {
			return true;
		}

		AdjustParameter adjustParameter = getAdjustParameter(ctx, requireRow);
		int advanceAdjust = adjustParameter.getAdvanceAdjust();
		int delayAdjust = adjustParameter.getDelayAdjust();
		Date supplyDate = new Date(supplyRow.getLong(SupplyField.DATE.getName()));
		Date requireDate = new Date(requireRow.getLong(RequireField.DATE.getName()));
		String supplyProductOrgUnitID = String.valueOf(supplyRow.getValue(SupplyField.SUPPLYORGUNIT.getName()));
		String requireOrgID = String.valueOf(requireRow.getValue(RequireField.PRODUCTIONORGUNIT.getName()));

		OrgBasedCalendarModel sOcm = ctx.dateManager().get(requireOrgID, supplyProductOrgUnitID);

		// 供需期间
		int period = sOcm.getWorkDaySeq(requireDate);
		int advancePeriodAdjust = (period + advanceAdjust);
		int delayPeriodAdjust = (period - delayAdjust);
		int supplyPeriod = sOcm.getWorkDaySeq(supplyDate);

		return (supplyPeriod <= advancePeriodAdjust && supplyPeriod >= delayPeriodAdjust);
	}

	public static boolean isEqual(Object reqVal, Object supVal) {
		if (reqVal == null && supVal == null) {
			return true;
		}
		// 有些是自定义字段可能需要处理只有有值的时候才需要判断
		// 预留作用为0，供给为null
		if ((reqVal == null && (StringUtils.isBlank(supVal) || Objects.equals(0L, MRPUtil.convert(supVal, 0L))))
				|| (supVal == null && (StringUtils.isBlank(reqVal) || Objects.equals(0L, MRPUtil.convert(reqVal, 0L))))) {
			return true;
		}
		if (reqVal == null || supVal == null) {
			return false;
		}
		if (supVal.getClass() != reqVal.getClass()) {
			if (supVal instanceof String)
				reqVal = DataType.convertValue(DataType.StringType, reqVal);
			else if (supVal instanceof Long) {
				reqVal = DataType.convertValue(DataType.LongType, reqVal);
			} else if (supVal instanceof Integer) {
				supVal = DataType.convertValue(DataType.LongType, supVal);
				reqVal = DataType.convertValue(DataType.LongType, reqVal);
			}
		}
		return ((Comparable) supVal).compareTo(reqVal) == 0;
	}

}
