/*
 * Applies a fixed-lot sizing policy to one requirement-supply mapping during MRP balancing. It
 * first offsets the mapping's remaining demand against surplus held by matching mappings of the
 * same material through richMappingSupply. It then rounds what remains up to whole fixed batches
 * and either resizes the mapping to one batch or splits it into partition-sized clones. Each
 * mapping produced by lot sizing is pushed on a stack that the inherited productRichMapping draws
 * on until the rounding surplus is placed. The provider's unvisited-mapping list is shared state:
 * clones are added and replaced originals removed, so later balancing sees the new rows.
 */
package kd.mmc.mrp.mservice.batchpolicy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.utils.MRPUtil;

//按照批量批次策略处理计划
public class FixedBatchProcessor extends AbstractBatchProcessor {

    public FixedBatchProcessor(IMRPEnvProvider provider) {
        super(provider);
    }
    //计算批次选项是：固定批量
    public void splitOrdersByFixedLotPolicy(RSMapping mapping) {
        // The require row carries every policy parameter; a missing batch increment or fixed batch
        // quantity reads as zero.
        RequireRowData require = mapping.getRequire();
        //批量增量
        BigDecimal batchincrement = require.getBigDecimal(DefaultField.RequireField.BATCHINCREMENT.getName()) == null ? BigDecimal.ZERO : require.getBigDecimal(DefaultField.RequireField.BATCHINCREMENT.getName());
        //固定批量
        BigDecimal batchQty = require.getBigDecimal(DefaultField.RequireField.BATCHINCQTY.getName()) == null ? BigDecimal.ZERO : require.getBigDecimal(DefaultField.RequireField.BATCHINCQTY.getName());
        //固定批量为0，不按批量构建计划单
        if (batchQty.compareTo(BigDecimal.ZERO) == 0) {
            // With no batch size nothing can be rounded, and the division below would fail, so the
            // mapping is left as it is.
            return;
        }

        provider.getRsMappings();
        //用富余供应冲抵后剩余的需求量
        BigDecimal rQty = richMappingSupply(mapping);

        // A zero result means existing surplus already covered the whole demand and
        // richMappingSupply has replaced this mapping, so no lot sizing is needed.
        if (rQty == null || rQty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        //满足批量的需求数量
        BigDecimal mQty = rQty.add(batchincrement).divide(batchQty, 0, RoundingMode.CEILING).multiply(batchQty);

        //分割批量
        BigDecimal partitionbase = require.getBigDecimal(DefaultField.RequireField.PARTITIONQTY.getName());
        // The partition quantity read just above must be non-null and nonzero whenever the split
        // branch runs, because splitMappingByPartitionbase divides by it.
        String separatorsymbol = require.getString(DefaultField.RequireField.SEPARATORSYMBOL.getName());
        //间隔周期
        Integer intervalperiod = Math.abs((require.getInteger(DefaultField.RequireField.INTERVALPERIOD.getName()) == null ? 0 : require.getInteger(DefaultField.RequireField.INTERVALPERIOD.getName())));
        // The requirement date must be present as a Long; it is the start date from which split
        // orders are spaced.
        Date cycleDate = new Date((Long) mapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));
        // Separator "B" flips the sign of each interval step, an empty separator gives zero so
        // every split order gets the same date, and any other value keeps the positive interval.
        if ("B".equals(separatorsymbol)) {
            intervalperiod = -intervalperiod;
        } else if (StringUtils.isEmpty(separatorsymbol)) {
            intervalperiod = 0;
        }
        //用栈记录按批量生成的需求映射，供后续分摊富余量
        Stack<RSMapping> rsMappingStack = new Stack<>();
        //需要生产的数量小于等于固定批量
        if (mQty.compareTo(batchQty) <= 0) {
            // A rounded quantity at or below one batch, including a zero or negative one, is
            // raised to exactly one batch and the mapping itself is resized rather than cloned.
            mQty = batchQty;
            //按固定批量计算
            setCurrentMappingToMinBatch(mapping, batchQty, rsMappingStack);
        } else {
            //需要生产的数量大于固定批量，处理分拆
            splitMappingByPartitionbase(mapping, mQty, partitionbase, cycleDate, intervalperiod, rsMappingStack);
        }
        // Rounding surplus: with rQty 25, increment 0 and batch 10, mQty is ceil(25/10)*10 = 30,
        // so richQty is 5.
        BigDecimal richQty = mQty.subtract(rQty);
        // productRichMapping receives the stack of new mappings and returns the quantity still to
        // place; the loop ends only when that reaches zero or below.
        if (richQty.compareTo(BigDecimal.ZERO) > 0) {
            while (richQty.compareTo(BigDecimal.ZERO) > 0) {
                richQty = productRichMapping(rsMappingStack, mapping, richQty);
            }
        }
    }

    /**
     * Offsets the mapping's demand against surplus on same-material mappings that
     * DataBalanceUtil.isMatch accepts as supply, in list order, and returns zero once covered or
     * else the uncovered rest. Example: demand 25 against surpluses 10 then 30 makes a 10-unit
     * clone and drops the first surplus mapping, then leaves 15 on the second, makes a 15-unit
     * clone and returns zero.
     */
    public BigDecimal richMappingSupply(RSMapping mapping) {
        BigDecimal rQty = mapping.getrQty();
        Map<Long, List<RSMapping>> mappingMap = provider.getRsMappings();
        RequireRowData require = mapping.getRequire();
        // A missing material id converts to 0, which is then looked up like any other key.
        Long mId = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIAL.getName()), 0L);
        if (mappingMap.get(mId) != null) {
            List<RSMapping> mappingList = provider.getRsMappings().get(mId);
            Iterator<RSMapping> rsMappingIterator = mappingList.iterator();
            while (rsMappingIterator.hasNext()) {
                RSMapping xsMapping = rsMappingIterator.next();
                // The surplus mapping is turned into a supply row so the same matching rule used
                // in balancing decides whether it may cover this requirement.
                RowData rowData = DataMatchUtils.rsMappingToSupply(provider, xsMapping);
                if (DataBalanceUtil.isMatch(provider, require, rowData)) {
                    BigDecimal richQty = xsMapping.getrQty();
                    // Surplus larger than demand: the surplus mapping keeps the difference and
                    // stays in the list for later requirements.
                    if (richQty.compareTo(rQty) > 0) {
                        richQty = richQty.subtract(rQty);
                        //将富余里并掉需求
                        mapping.setrQty(rQty);
                        xsMapping.setrQty(richQty);
                        // The clone stands for demand served by existing surplus, so it makes no
                        // planned order or dependent requirement and takes bill number, surplus
                        // date and flexible properties from the surplus mapping.
                        RSMapping splitMapping = mapping.clone();
                        splitMapping.setGenPlanOrder(false);
                        String poNum = xsMapping.getRequire().getString(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
                        splitMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
                        // BATCHPOLICYRICHDATE must be set on the surplus requirement, since it is
                        // unboxed to a long here.
                        long requrireDate = (long) xsMapping.getRequire().getValue(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName());
                        splitMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(), requrireDate);
                        // When isClearSupplys is already set the clone's supplies are emptied;
                        // otherwise they are kept and the flag is set, so only one mapping passing
                        // this rule while the flag is unset keeps its supplies.
                        if (isClearSupplys) {
                            splitMapping.setSupplys(new ArrayList<>());
                        }else {
                            isClearSupplys=true;
                        }
                        splitMapping.setCreateDepentRequire(false);
                        splitMapping.getRequire().update(DefaultField.RequireField.MATERIALFLEXPROPS.getName(),xsMapping.getRequire().getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));
                        provider.calcBalanceDetails().getUnVisitedMappings().add(splitMapping);
                        // The clone replaces the original in the unvisited list so the original is
                        // not balanced a second time.
                        provider.calcBalanceDetails().getUnVisitedMappings().remove(mapping);
                        return BigDecimal.ZERO;
                    } else if (richQty.compareTo(rQty) < 0) {
                        // Surplus smaller than demand: all of it is used, demand shrinks by that
                        // amount, and the loop moves on to the next surplus mapping.
                        rQty = rQty.subtract(richQty);
                        RSMapping splitMapping = mapping.clone();
                        splitMapping.setGenPlanOrder(false);
                        splitMapping.setrQty(richQty);
                        if (splitMapping.getPoList() != null){
                            splitMapping.getPoList().clear();
                        }
                        String poNum = xsMapping.getRequire().getString(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
                        splitMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
                        long requrireDate = (long) xsMapping.getRequire().getValue(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName());
                        splitMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(), requrireDate);
                        if (isClearSupplys) {
                            splitMapping.setSupplys(new ArrayList<>());
                        }else {
                            isClearSupplys=true;
                        }
                        splitMapping.setCreateDepentRequire(false);
                        splitMapping.getRequire().update(DefaultField.RequireField.MATERIALFLEXPROPS.getName(),xsMapping.getRequire().getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));
                        provider.calcBalanceDetails().getUnVisitedMappings().add(splitMapping);
                        // The surplus is fully consumed, so its mapping leaves the material's
                        // list; removing through the iterator keeps the ongoing iteration valid.
                        rsMappingIterator.remove();
                    }else {
                        // Equal quantities: the surplus is used exactly and the demand fully
                        // covered, so both the surplus mapping and the original leave their lists.
                        RSMapping splitMapping = mapping.clone();
                        splitMapping.setGenPlanOrder(false);
                        splitMapping.setrQty(rQty);
                        String poNum = xsMapping.getRequire().getString(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
                        splitMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
                        long requrireDate = (long) xsMapping.getRequire().getValue(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName());
                        splitMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(), requrireDate);
                        if (isClearSupplys) {
                            splitMapping.setSupplys(new ArrayList<>());
                        }else {
                            isClearSupplys=true;
                        }
                        splitMapping.setCreateDepentRequire(false);
                        splitMapping.getRequire().update(DefaultField.RequireField.MATERIALFLEXPROPS.getName(),xsMapping.getRequire().getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));
                        provider.calcBalanceDetails().getUnVisitedMappings().add( splitMapping);
                        rsMappingIterator.remove();
                        provider.calcBalanceDetails().getUnVisitedMappings().remove(mapping);
                        return BigDecimal.ZERO;
                    }
                }
            }
        }
        // Reached when no surplus covered the full demand; the value is the original demand or
        // what partial offsets left of it.
        return rQty;
    }


    /**
     * Resizes the mapping in place to one batch and gives it a fresh bill number from its
     * production organisation; it stays in the unvisited list because nothing replaces it.
     */
    public void setCurrentMappingToMinBatch(RSMapping mapping, BigDecimal minBatchQty, Stack<RSMapping> rsMappingStack) {
        RequireRowData require = mapping.getRequire();
        //重新设置计划订单数量及批量
        mapping.setrQty(minBatchQty);
        Long reqOrg = require.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
        String poNum = MRPUtil.genPONum(provider, String.valueOf(reqOrg));
        mapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
        if (isClearSupplys){
            mapping.setSupplys(new ArrayList<>());
        }else {
            isClearSupplys=true;
        }
        // Pushed so the rounding surplus can be assigned to it afterwards.
        rsMappingStack.push(mapping);
    }

    /**
     * Splits mQty into clones of partitionbase each plus one remainder clone; with mQty 30 and
     * partitionbase 12 that is two clones of 12 and one of 6.
     */
    public void splitMappingByPartitionbase(RSMapping mapping, BigDecimal mQty, BigDecimal partitionbase, Date cycleDate, int intervalperiod, Stack<RSMapping> rsMappingStack) {
        RequireRowData require = mapping.getRequire();
        //订单分拆成需要天数的计划
        int orders = mQty.divide(partitionbase, 0, RoundingMode.FLOOR).intValue();
        //生产剩余的数量
        BigDecimal lastQty = mQty.subtract(partitionbase.multiply(new BigDecimal(orders)));
        for (int o = 0; o < orders; o++) {
            RSMapping rsmapping = mapping.clone();
            // Each clone gets its dates from the running cycleDate before it is advanced, so with
            // interval 0 every clone keeps the start date.
            MRPUtil.updateDates(o, cycleDate, intervalperiod, rsmapping, provider);
            cycleDate = MRPUtil.addDays(cycleDate, intervalperiod);
            rsmapping.setrQty(partitionbase);
            Long reqOrg = require.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
            String poNum = MRPUtil.genPONum(provider, String.valueOf(reqOrg));
            rsmapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
            if (isClearSupplys) {
                rsmapping.setSupplys(new ArrayList<>());
            }else {
                isClearSupplys=true;
            }
            rsMappingStack.push(rsmapping);
            // Clones join the unvisited list so they are balanced in later passes.
            provider.calcBalanceDetails().getUnVisitedMappings().add(rsmapping);
        }
        if (lastQty.compareTo(BigDecimal.ZERO) > 0) {
            RSMapping rsmapping = mapping.clone();
            // The remainder uses index orders and the already-advanced date, which places it one
            // interval after the last full partition.
            MRPUtil.updateDates(orders, cycleDate, intervalperiod, rsmapping, provider);
            rsmapping.setrQty(lastQty);
            Long reqOrg = require.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
            String poNum = MRPUtil.genPONum(provider, String.valueOf(reqOrg));
            rsmapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
            if (isClearSupplys) {
                rsmapping.setSupplys(new ArrayList<>());
            }else {
                isClearSupplys=true;
            }
            rsMappingStack.push(rsmapping);
            provider.calcBalanceDetails().getUnVisitedMappings().add(rsmapping);
        }
        // The original is removed because the clones now carry its whole quantity.
        provider.calcBalanceDetails().getUnVisitedMappings().remove(mapping);
    }
}
