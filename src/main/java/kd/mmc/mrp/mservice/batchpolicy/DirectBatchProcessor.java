/*
 * Applies a direct lot-size policy to one demand mapping during MRP balancing. The demand first
 * uses up matching supply already planned for the same material. What remains is rounded up to the
 * batch multiple and turned into one or more order rows, each stamped with a newly generated order
 * number and id. splitOrdersByDirectLotPolicy drives the flow: richMappingSupply and
 * richSupplyChildMappings consume existing supply, and the minimum-batch, default, partition-base
 * and maximum-batch methods decide how the rounded quantity becomes rows. Both split methods pass
 * each new row to splitOrderByMergedMapping, which shares its quantity between the parent's own
 * need (beforeMergedQty) and its merged child mappings, and carries leftovers to later splits in a
 * list. All methods share the provider's unvisited-mapping collection and the inherited
 * isClearSupplys flag; created rows go on a stack that productRichMapping uses to place the
 * rounding surplus.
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

/**
 * @Description : 直接批量
 */
public class DirectBatchProcessor extends AbstractBatchProcessor{

    /**
     * Passes the environment provider to the base class; the methods below use the inherited
     * provider for existing mappings by material, the unvisited-mapping collection and
     * order-number generation.
     */
    public DirectBatchProcessor(IMRPEnvProvider provider){
        super(provider);
    }
    /**
     * Runs the steps in a fixed order: consume matching existing supply, round the rest up to the
     * batch multiple, pick one of four row-building branches, then hand the rounding surplus to
     * productRichMapping. Early returns skip rounding and splitting entirely.
     */
    public void splitOrdersByDirectLotPolicy(RSMapping mapping) {
        RequireRowData require = mapping.getRequire();

        // A missing batch increment counts as zero and adds nothing before rounding.
        BigDecimal batchincrement = require.getBigDecimal(DefaultField.RequireField.BATCHINCREMENT.getName()) == null ? BigDecimal.ZERO : require.getBigDecimal(DefaultField.RequireField.BATCHINCREMENT.getName());
        BigDecimal batchQty = require.getBigDecimal(
                DefaultField.RequireField.BATCHINCQTY.getName()) == null ? BigDecimal.ZERO : require.getBigDecimal(
                DefaultField.RequireField.BATCHINCQTY.getName());
        // A zero or missing batch multiple switches the policy off for this mapping, which also
        // keeps the division by batchQty below from dividing by zero.
        if (batchQty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        //如果是直接批量，均可以使用匹配的供需关系
        BigDecimal rQty = richMappingSupply(mapping);
        // richMappingSupply returns the part of the need that matching existing supply could not
        // cover; null or zero means existing orders take it all, so no new order is made.
        if (rQty == null || rQty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // The need is recorded only when nothing set it earlier, so a beforeMergedQty already
        // written, for instance by richMappingSupply, is kept for the row-building methods to
        // share out.
        if (mapping.getBeforeMergedQty() == null) {
            mapping.setBeforeMergedQty(rQty);
        }

        // Rounds need plus increment up to whole multiples: need 23, increment 2 and multiple 10
        // give 25 / 10 = 2.5, ceiling 3, so mQty = 30.
        BigDecimal mQty = rQty.add(batchincrement).divide(batchQty,0, RoundingMode.CEILING).multiply(batchQty);

        // These three have no null default, so the branch tests below expect them to be set.
        BigDecimal minBatchQty = require.getBigDecimal(DefaultField.RequireField.MINBATCHQTY.getName());
        BigDecimal maxBatchQty = require.getBigDecimal(DefaultField.RequireField.MAXBATCHQTY.getName());
        BigDecimal partitionbase = require.getBigDecimal(DefaultField.RequireField.PARTITIONQTY.getName());

        String separatorsymbol = require.getString(DefaultField.RequireField.SEPARATORSYMBOL.getName());
        //记录拆调之后的数据
        List<RSMapping> richMapping = new ArrayList<>(16);

        // The interval is made non-negative first. Separator B then turns it into a backward step,
        // an empty separator sets it to 0 so every row gets the same start, and any other value
        // steps forward: for interval 3 that gives -3, 0 or 3.
        Integer intervalperiod = Math.abs((require.getInteger(DefaultField.RequireField.INTERVALPERIOD.getName()) == null ? 0 : require.getInteger(DefaultField.RequireField.INTERVALPERIOD.getName())));
        if ("B".equals(separatorsymbol)) {
            intervalperiod = -intervalperiod;
        } else if (StringUtils.isEmpty(separatorsymbol)) {
            intervalperiod = 0;
        }

        // DATE is held as epoch milliseconds. date keeps the raw requirement date for the
        // single-row branches; cycleDate is shifted by MRPUtil.getDateByCalendar and is the start
        // for the split branches.
        Date cycleDate = new Date((Long)mapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));
        Date date = cycleDate;
        cycleDate = MRPUtil.getDateByCalendar(cycleDate,mapping,provider);

        // Every row created below is pushed here for productRichMapping. Branches are tested in
        // order, so a positive minimum batch that covers mQty wins over any split rule, and a
        // positive partition base wins over the maximum batch.
        Stack<RSMapping> rsMappingStack = new Stack<>();


        //如果最小批量大于0 且建议订单数小于等于最小批量
        if (minBatchQty.compareTo(BigDecimal.ZERO) > 0 && mQty.compareTo(minBatchQty) <= 0) {
            //直接批量 大于0小于等于最小批量 按最小生产批量设置当前行
            mQty = minBatchQty;
            // Only this branch raises mQty, so the surplus below becomes minimum minus need: need
            // 23 and minimum 50 give 27.
            setCurrentMappingToMinBatch(mapping, date, intervalperiod, minBatchQty, rQty,rsMappingStack);
        //如果建议订单数大于最小批量    拆分基数大于0
        } else if (mQty.compareTo(minBatchQty) > 0 && partitionbase.compareTo(BigDecimal.ZERO) > 0) {
            // 按拆分基串调整需求伙伴
            splitMappingByPartitionbase(mapping, mQty, partitionbase, rQty,cycleDate, intervalperiod,rsMappingStack,richMapping);
        //如果 最大批量小于等0且拆分基小于等于0  把QTY直接赋值当前mapping
        } else if (maxBatchQty.compareTo(BigDecimal.ZERO) <= 0 && partitionbase.compareTo(BigDecimal.ZERO) <= 0) {
            // With neither a maximum batch nor a partition base, one row carries the whole rounded
            // quantity on the raw requirement date.
            setDefaultCurrentMaping(mapping, date, intervalperiod, mQty,rsMappingStack);
        //如果 最大批量大于0且拆分基小于等于0        按最大批量拆分
        } else if (maxBatchQty.compareTo(BigDecimal.ZERO) > 0 && partitionbase.compareTo(BigDecimal.ZERO) <= 0) {
            //按最大批量拆调需求伙伴
            splitMappingsByMaxBatchQty(mapping, mQty, maxBatchQty, intervalperiod,cycleDate, rsMappingStack,richMapping);
        }

        // Surplus of the order quantity over the real need, e.g. mQty 30 less need 23 is 7.
        BigDecimal richQty = mQty.subtract(rQty);
        if (richQty.compareTo(BigDecimal.ZERO) > 0) {
            // Each productRichMapping call returns what is still unplaced. The loop ends only when
            // that value reaches zero or below, so it relies on each call shrinking it.
            while (richQty.compareTo(BigDecimal.ZERO) > 0) {
                richQty = productRichMapping(rsMappingStack, mapping, richQty);
            }
        }

    }

    /**
     * @description：如果 最小批量大于0 且建议订单数小于等于最小批量     执行方法
     * @param mapping 调整行
     * @param date 当前时间
     * @param intervalperiod 间隔时间
     * @param minBatchQty 最小批量
     * @param rQty 可替代/可转存/可转移供应
     * @param rsMappingStack 操作mapping的堆栈
     * @return : void
     */
    public void setCurrentMappingToMinBatch(RSMapping mapping, Date date, int intervalperiod, BigDecimal minBatchQty,
                                             BigDecimal rQty,Stack<RSMapping> rsMappingStack) {
        // Makes the mapping itself one order of the minimum batch size instead of cloning it.
        RequireRowData require = mapping.getRequire();
        // updateDates gets index 0 and the raw date; the split methods make the same call with
        // each order's index.
        MRPUtil.updateDates(0,date,intervalperiod,mapping,provider);

        // virtualQty keeps the need recorded by the caller, while rQty is raised to the full
        // minimum batch.
        mapping.setVirtualQty(mapping.getBeforeMergedQty());
        mapping.setrQty(minBatchQty);

        // A new order number is drawn for the production organisation and a new numeric id for the
        // order; both are written into the require row.
        Long reqOrg = require.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
        String poNum = MRPUtil.genPONum(provider,String.valueOf(reqOrg));
        Long poId = MRPUtil.genLongId();

        mapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
        mapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);

        // If the inherited isClearSupplys flag is set, the row's supply list is replaced with an
        // empty one. If it is unset, nothing is cleared and the flag is set, so only a row handled
        // while the flag is false keeps its supplies.
        if (isClearSupplys) {
            mapping.setSupplys(new ArrayList<>());
        } else {
            isClearSupplys = true;
        }

        rsMappingStack.push(mapping);
        // All merged children are covered by this one order, so each gets its number, its id and
        // the parent's date as BATCHPOLICYRICHDATE. They stay in the child list.
        if (mapping.getChildMappings() != null && !mapping.getChildMappings().isEmpty()) {
            for (RSMapping child : mapping.getChildMappings()) {
                child.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
                child.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
                child.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(), mapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));
            }
        }
    }

    /**
     * @description：如果 当前QTY大于最小批量 且 拆分基大于0   执行方法
     * @param mapping 调整行
     * @param mQty 建议订单数qty * 生产批量倍数
     * @param partitionbase 拆分基
     * @param rQty 可替代/可转存/可转移供应
     * @param cycleDate 清零后当前时间
     * @param intervalperiod 间隔时间
     * @param rsMappingStack 操作mapping的堆栈
     * @return : void
     */
    public void splitMappingByPartitionbase(RSMapping mapping, BigDecimal mQty, BigDecimal partitionbase, BigDecimal rQty, Date cycleDate, int intervalperiod, Stack<RSMapping> rsMappingStack, List<RSMapping> richMapping) {
        // Cuts mQty into full partition-base orders plus one remainder order, each a clone of the
        // mapping, then drops the original from the unvisited set.
        RequireRowData require = mapping.getRequire();
        // mQty 30 and partition base 12 give orders = 2 and lastQty = 30 - 24 = 6, so rows of 12,
        // 12 and 6.
        int orders = mQty.divide(partitionbase,0,RoundingMode.FLOOR).intValue();
        BigDecimal lastQty = mQty.subtract((partitionbase.multiply(new BigDecimal(orders))));
        RSMapping rsmapping;
        String poNum;
        Long poId;
        //按拆分规则循环N个调整行
        for (int o = 0; o < orders; o++) {
            rsmapping = mapping.clone();
            //修改起止时间
            MRPUtil.updateDates(o,cycleDate,intervalperiod,rsmapping,provider);
            // cycleDate is moved by the signed interval after each full order, so the next
            // updateDates call gets the shifted start.
            cycleDate = MRPUtil.addDays(cycleDate,intervalperiod);
            // rQty and virtualQty both start at the partition base; splitOrderByMergedMapping then
            // draws virtualQty down as it serves the parent's need and its children.
            rsmapping.setrQty(partitionbase);
            //这里把需要计算的量也放到virtualQty
            rsmapping.setVirtualQty(partitionbase);

            Long reqOrg = require.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
            // Each split order gets its own number and id, while the single-row branches stamp the
            // mapping itself.
            poNum = MRPUtil.genPONum(provider,String.valueOf(reqOrg));
            poId = MRPUtil.genLongId();

            rsmapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
            rsmapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
            rsMappingStack.push(rsmapping);
            // The push comes first because splitOrderByMergedMapping may swap its own reference
            // for a clone of a child; the stack keeps the split row itself.
            splitOrderByMergedMapping(provider,mapping,rsmapping,poNum,poId, richMapping);
        }
        //不能整除的余量
        if (lastQty.compareTo(BigDecimal.ZERO) > 0) {
            // The remainder order uses index orders and the cycleDate already advanced past the
            // last full order. With no full orders it uses the starting date.
            rsmapping = mapping.clone();
            MRPUtil.updateDates(orders,cycleDate,intervalperiod,rsmapping,provider);
            rsmapping.setrQty(lastQty);
            //这里把需要计算的量也放到virtualQty
            rsmapping.setVirtualQty(lastQty);

            Long reqOrg = require.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
            poNum = MRPUtil.genPONum(provider,String.valueOf(reqOrg));
            poId = MRPUtil.genLongId();

            rsmapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
            rsmapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
            rsMappingStack.push(rsmapping);
            splitOrderByMergedMapping(provider,mapping,rsmapping,poNum,poId,richMapping);
        }
        // The new rows now stand for the mapping, which splitOrderByMergedMapping has already
        // placed in the unvisited set, so the original is removed from it.
        provider.calcBalanceDetails().getUnVisitedMappings().remove(mapping);
    }

    /**
     * @description：如果 最大批量和拆分基都小于等于0   执行方法
     * @param mapping 调整行
     * @param date 当前时间
     * @param intervalperiod 间隔时间
     * @param mQty 生产批量倍数后的数量
     * @param rsMappingStack 操作mapping的堆栈
     * @return : void
     */
    public void setDefaultCurrentMaping(RSMapping mapping, Date date, int intervalperiod, BigDecimal mQty,Stack<RSMapping> rsMappingStack) {
        // Like the minimum-batch case it reuses the mapping as one order, but rQty is the rounded
        // quantity mQty.
        RequireRowData require = mapping.getRequire();
        MRPUtil.updateDates(0,date,intervalperiod,mapping,provider);

        mapping.setrQty(mQty);
        // For need 23 rounded to 30, rQty is 30 and virtualQty 23.
        mapping.setVirtualQty(mapping.getBeforeMergedQty());

        Long reqOrg = require.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
        String poNum = MRPUtil.genPONum(provider,String.valueOf(reqOrg));
        Long poId = MRPUtil.genLongId();

        mapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
        mapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);

        if (isClearSupplys) {
            mapping.setSupplys(new ArrayList<>());
        } else {
            isClearSupplys = true;
        }
        rsMappingStack.push(mapping);
        if (mapping.getChildMappings() != null && !mapping.getChildMappings().isEmpty()) {
            for (RSMapping child : mapping.getChildMappings()) {
                child.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
                child.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
                child.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(), mapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));
            }
        }
    }

    /**
     * @description：如果 最大批量大于0 且 拆分基小于等于0   执行方法
     * @param mapping 调整行
     * @param mQty 建议订单数qty * 生产批量倍数
     * @param maxBatchQty 最大批量
     * @param intervalperiod 间隔时间
     * @param cycleDate 清零后当前时间
     * @param rsMappingStack 操作mapping的堆栈
     * @param richMapping 记录拆调之后的数据
     * @return : void
     */
    public void splitMappingsByMaxBatchQty(RSMapping mapping, BigDecimal mQty, BigDecimal maxBatchQty, int intervalperiod, Date cycleDate, Stack<RSMapping> rsMappingStack, List<RSMapping> richMapping) {
        // Same scheme as splitMappingByPartitionbase with the maximum batch as the piece size, so
        // no row exceeds it.
        RequireRowData require = mapping.getRequire();
        // mQty 30 and maximum 12 give two orders of 12 and a last one of 6; mQty 24 gives exactly
        // two and no remainder row.
        int orders = mQty.divide(maxBatchQty,0,RoundingMode.FLOOR).intValue();
        BigDecimal lastQty = mQty.subtract((maxBatchQty.multiply(new BigDecimal(orders))));
        RSMapping rsmapping;
        String poNum;
        Long poId;
        for (int o = 0; o < orders; o++) {
            rsmapping = mapping.clone();
            MRPUtil.updateDates(o,cycleDate,intervalperiod,rsmapping,provider);
            cycleDate = MRPUtil.addDays(cycleDate,intervalperiod);
            rsmapping.setrQty(maxBatchQty);
            //这里把需要计算的量也放到virtualQty
            rsmapping.setVirtualQty(maxBatchQty);


            Long reqOrg = require.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
            poNum = MRPUtil.genPONum(provider,String.valueOf(reqOrg));
            poId = MRPUtil.genLongId();

            rsmapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
            rsmapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
            rsMappingStack.push(rsmapping);
            splitOrderByMergedMapping(provider,mapping,rsmapping,poNum,poId, richMapping);
        }
        if (lastQty.compareTo(BigDecimal.ZERO) > 0) {
            rsmapping = mapping.clone();
            MRPUtil.updateDates(orders,cycleDate,intervalperiod,rsmapping,provider);
            cycleDate = MRPUtil.addDays(cycleDate,intervalperiod);
            rsmapping.setrQty(lastQty);
            //这里把需要计算的量也放到virtualQty
            rsmapping.setVirtualQty(lastQty);


            Long reqOrg = require.getLong(DefaultField.RequireField.PRODUCTIONORGUNIT.getName());
            poNum = MRPUtil.genPONum(provider,String.valueOf(reqOrg));
            poId = MRPUtil.genLongId();

            rsmapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(),
                    poNum);
            rsmapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
            rsMappingStack.push(rsmapping);
            splitOrderByMergedMapping(provider,mapping,rsmapping,poNum,poId, richMapping);
        }
        // The original mapping is replaced by its split rows in the unvisited set.
        provider.calcBalanceDetails().getUnVisitedMappings().remove(mapping);
    }

    /**
    * @description：判断是否进行清空新供应集合
    */
    private void setIsClearSupplys(RSMapping mapping) {
        // Clears the row's supplies when isClearSupplys is set; otherwise it sets the flag and
        // leaves this one row's supplies as they are.
        if (isClearSupplys) {
            mapping.setSupplys(new ArrayList<>());
        } else {
            isClearSupplys = true;
        }
    }

    /**
     * Shares one split row's virtualQty out in this order: the parent's own need still in
     * beforeMergedQty, then each merged child. Children draw first on leftovers of earlier splits
     * kept in richMappings. Whichever row ends up standing for the split is added to the unvisited
     * set.
     */
    public void splitOrderByMergedMapping(IMRPEnvProvider provider,RSMapping mapping, RSMapping rsmapping, String poNum,
                                           Long poId,List<RSMapping> richMappings) {
        RSMapping newnxMapping;
        // Set when a child is fully served from this split; such a row gets setCalDetail(false) at
        // the end instead of supply clearing.
        boolean isRichAdjust = false;
        if (mapping.getChildMappings() != null && !mapping.getChildMappings().isEmpty()) {
            //判断当前调整行合并需求伙伴的qty是不是大于供需的数量
            //大于说明需要新建一行
            if (mapping.getBeforeMergedQty() != null &&
                    mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0 &&
                    mapping.getBeforeMergedQty().compareTo(rsmapping.getVirtualQty()) <= 0 ) {
                //新建供需关系的行
                newnxMapping = mapping.clone();
                // The parent's remaining own need fits in this split, so a non-planning copy with
                // that quantity is linked to the split's order; own need 10 in a split of 12 gives
                // a copy of 10.
                newnxMapping.setrQty(mapping.getBeforeMergedQty());
                newnxMapping.setGenPlanOrder(false);
                newnxMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
                newnxMapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
                newnxMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(),
                        rsmapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));
                setIsClearSupplys(newnxMapping);
                newnxMapping.setCreateDepentRequire(false);
                provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);

                // Subtracts the beforeMergedQty held on rsmapping itself, not the parent's field
                // that is zeroed next.
                rsmapping.setVirtualQty(rsmapping.getVirtualQty().subtract(rsmapping.getBeforeMergedQty()));

                // With the parent's own need at zero, later splits skip both parent branches and
                // go straight to the children.
                mapping.setBeforeMergedQty(BigDecimal.ZERO);
                mapping.setCalDetail(false);
                // A split used up by the parent's need is marked setCalDetail(false), and the
                // child loop stops drawing on it.
                if (rsmapping.getVirtualQty().compareTo(BigDecimal.ZERO) == 0) {
                    rsmapping.setCalDetail(false);
                }

            } else if (mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0) {
                //如果需求伙伴大于供应的数量,需要在新建一行
                mapping.setBeforeMergedQty(mapping.getBeforeMergedQty().subtract(rsmapping.getVirtualQty()));

                // The parent's own need exceeds this split, so the whole split goes to it: own
                // need 25 and a split of 12 leave 13 for the next split and make a copy of 12
                // here.
                newnxMapping = mapping.clone();
                newnxMapping.setrQty(rsmapping.getVirtualQty());
                newnxMapping.setGenPlanOrder(false);
                newnxMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
                newnxMapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
                newnxMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(),
                        rsmapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));
                setIsClearSupplys(newnxMapping);
                newnxMapping.setCreateDepentRequire(false);
                provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);

                // The split is spent, so it is queued with zero virtualQty and the method returns
                // before any child is served.
                rsmapping.setVirtualQty(BigDecimal.ZERO);
                rsmapping.setCalDetail(false);
                provider.calcBalanceDetails().getUnVisitedMappings().add(rsmapping);
                return;
            }

            // Children are walked in list order; removing one from the parent's list marks it as
            // covered by some order.
            Iterator<RSMapping> mappingIterator = mapping.getChildMappings().iterator();
            // Set once a child has taken the rest of this split through partCloneMapping; after
            // that only leftovers from earlier splits can serve further children.
            boolean currentRsMappingOver = false;
            while (mappingIterator.hasNext()) {
                boolean hasVirtualRichSupply = false;
                RSMapping childMapping = mappingIterator.next();
                //如果还有剩余的可替代/可转存/可转移供应 则优先满足
                if (!richMappings.isEmpty()) {
                    // Leftovers from earlier splits of this parent are tried before the current
                    // split.
                    Iterator<RSMapping> richIterator = richMappings.iterator();
                    boolean isNext = true;
                    // isNext ends the scan once a leftover fully covers the child; a leftover that
                    // only partly covers it is used up and the scan moves to the next one.
                    while (richIterator.hasNext() && isNext) {
                        RSMapping richMapping = richIterator.next();
                        // 1、调整伙伴数量小于一次计算时所剩的剩余数量
                        if (richMapping.getVirtualQty().compareTo(childMapping.getrQty()) >= 0) {
                            // Leftover 8 for a child needing 5 leaves 3 on the leftover. The child
                            // is removed from the parent and takes the leftover's order number, id
                            // and date.
                            richMapping.setVirtualQty(richMapping.getVirtualQty().subtract(childMapping.getrQty()));
                            mappingIterator.remove();
                            hasVirtualRichSupply = true;
                            // 订单编号
                            childMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), richMapping.
                                    getRequire().getValue(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName()));
                            childMapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), richMapping.getRequire().
                                    getValue(DefaultField.RequireField.__PO_ID__.getName()));
                            childMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(),
                                    richMapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));
                            //剩余可替代/可转存/可转移供应处理完毕  从集合中移除
                            if (richMapping.getVirtualQty().compareTo(BigDecimal.ZERO) <= 0) {
                                richIterator.remove();
                            }
                            isNext = false;
                            continue;

                            // 2、调整伙伴数量大于一次计算时所剩的剩余数量
                        } else {
                            // The leftover is smaller than the child. A non-planning clone of the
                            // child carries the leftover amount under the leftover's order, and
                            // the child keeps the rest: child 10 and leftover 4 give a row of 4
                            // and a child of 6.
                            RSMapping newRichMapping = childMapping.clone();
                            newRichMapping.setGenPlanOrder(false);
                            newRichMapping.setrQty(richMapping.getVirtualQty());
                            newRichMapping.setVirtualQty(richMapping.getVirtualQty());
                            //如果可替代/可转存/可转移供应>合并需求伙伴的qty
                            //在把未满足的需求伙伴重新加如到sending中
                            setIsClearSupplys(newRichMapping);

                            // 订单编号
                            newRichMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), richMapping.
                                    getRequire().getValue(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName()));
                            newRichMapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), richMapping.
                                    getRequire().getValue(DefaultField.RequireField.__PO_ID__.getName()));
                            newRichMapping.setCreateDepentRequire(false);
                            newRichMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(),
                                    richMapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));

                            provider.calcBalanceDetails().getUnVisitedMappings().add(newRichMapping);

                            childMapping.setrQty(childMapping.getrQty().subtract(richMapping.getVirtualQty()));
                            // 把可替代/可转存/可转移供应置0
                            richMapping.setVirtualQty(BigDecimal.ZERO);
                            richIterator.remove();
                        }
                    }
                }

                // A child fully covered by a leftover needs nothing from the current split.
                if (hasVirtualRichSupply) {
                    continue;
                }

                // Once this split is spent or handed to partCloneMapping, the remaining children
                // stay in the parent's list for later splits.
                if (rsmapping.getVirtualQty().compareTo(BigDecimal.ZERO) == 0 ||
                        currentRsMappingOver) {
                    break;
                }
                // The split covers this child: split 12 and child 5 leave 7, and the child is
                // removed and stamped with the split's order and date.
                if (rsmapping.getVirtualQty().compareTo(childMapping.getrQty()) >= 0) {
                    rsmapping.setVirtualQty(rsmapping.getVirtualQty().subtract(childMapping.getrQty()));
                    //把当前可以满足的mapping移除
                    mappingIterator.remove();
                    childMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
                    childMapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
                    childMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(),
                            rsmapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));
                    isRichAdjust = true;
                    // A split with quantity left after serving the child is added to richMappings,
                    // so children handled in later splits can draw on it.
                    if (rsmapping.getVirtualQty().compareTo(BigDecimal.ZERO) > 0) {
                        richMappings.add(rsmapping);
                    }
                    continue;

                } else {
                    // The split is smaller than the child, so the child keeps need minus split (10
                    // - 6 = 4). The split is re-based onto a clone of the child by
                    // partCloneMapping, and that clone is the row added at the end.
                    childMapping.setrQty(childMapping.getrQty().subtract(rsmapping.getVirtualQty()));
                    rsmapping = partCloneMapping(rsmapping,childMapping,poNum,poId);
                    currentRsMappingOver = true;
                }

            }
        } else {
            // Without children only the parent's own need is tracked. If it is below this split's
            // rQty, virtualQty is cut to it and it is cleared; otherwise the split is subtracted
            // from it. Need 25 with splits 12, 12 and 6 leaves 13, then 1, then virtualQty 1 on
            // the last split.
            if (mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0
                    && mapping.getBeforeMergedQty().compareTo(rsmapping.getrQty()) < 0) {
                rsmapping.setVirtualQty(mapping.getBeforeMergedQty());
                mapping.setBeforeMergedQty(BigDecimal.ZERO);
            } else if (mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0) {
                mapping.setBeforeMergedQty(mapping.getBeforeMergedQty().subtract(rsmapping.getVirtualQty()));
            }
        }
        // Splits that fully served a child are marked setCalDetail(false); the others go through
        // the isClearSupplys handling.
        if (isRichAdjust) {
            rsmapping.setCalDetail(false);
        } else {
            setIsClearSupplys(rsmapping);
        }

        provider.calcBalanceDetails().getUnVisitedMappings().add(rsmapping);
    }

    /**
     * @description：以目标行复制出新行，并沿用原行的数量和日期
     * @param rsmapping 原mapping行，需要继续调整的
     * @param targetMapping 需要重新生成PO的mapping
     * @return : 新的mapping行
     */
    public RSMapping partCloneMapping(RSMapping rsmapping,RSMapping targetMapping,String poNum,Long poId) {
        // Quantities and the three dates are read from the split row before the local variable is
        // reassigned to the target's clone.
        BigDecimal rQty = rsmapping.getrQty();
        BigDecimal virtualQty = rsmapping.getVirtualQty();
        Long dateTime = (Long)rsmapping.getRequire().getValue(DefaultField.RequireField.DATE.getName());
        Long startTime = (Long)rsmapping.getRequire().getValue(DefaultField.RequireField.__START_DATE__.getName());
        Long endTime = (Long)rsmapping.getRequire().getValue(DefaultField.RequireField.__END_DATE__.getName());

        // The result holds the child's require data with the split's order number, id, dates and
        // quantities, and it is flagged to make a plan order.
        rsmapping = targetMapping.clone();
        // 订单编号
        rsmapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
        rsmapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
        rsmapping.getRequire().update(DefaultField.RequireField.DATE.getName(),dateTime);
        rsmapping.getRequire().update(DefaultField.RequireField.__START_DATE__.getName(),startTime);
        rsmapping.getRequire().update(DefaultField.RequireField.__END_DATE__.getName(),endTime);
        rsmapping.setrQty(rQty);
        rsmapping.setVirtualQty(virtualQty);
        rsmapping.setGenPlanOrder(true);
        return rsmapping;
    }

    /**
    * @description：供需匹配检查
    * @param mapping:需要检查的mapping
    * @return :未被满足的剩余数量
    */
    public BigDecimal richMappingSupply(RSMapping mapping) {
        // The need starts as the mapping's rQty and shrinks as matched existing mappings of the
        // same material are consumed.
        BigDecimal rQty = mapping.getrQty();
        Map<Long, List<RSMapping>> mappingMap = provider.getRsMappings();
        RequireRowData require = mapping.getRequire();
        // Existing mappings are grouped by material id; a missing material value becomes 0 for the
        // lookup.
        Long mId = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIAL.getName()),0L);
        if (mappingMap.get(mId) != null) {
            List<RSMapping> mappingList = provider.getRsMappings().get(mId);
            Iterator<RSMapping> rsMappingIterator = mappingList.iterator();
            while (rsMappingIterator.hasNext()) {
                RSMapping xsMapping = rsMappingIterator.next();
                // Each existing mapping is turned into a supply row and used only if
                // DataBalanceUtil.isMatch accepts it for this require row.
                RowData rowData = DataMatchUtils.rsMappingToSupply(provider, xsMapping);
                if (DataBalanceUtil.isMatch(provider, require, rowData)) {
                    BigDecimal richQty = xsMapping.getrQty();
                    // The matched supply exceeds the need, so the supply keeps the difference and
                    // the need is fully covered: supply 30 and need 20 leave 10 on the supply and
                    // return zero.
                    if (richQty.compareTo(rQty) > 0) {
                        String poNum = xsMapping.getRequire().getString(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
                        Long poId = xsMapping.getRequire().getLong(DefaultField.RequireField.__PO_ID__.getName());
                        richQty = richQty.subtract(rQty);
                        mapping.setrQty(rQty);
                        xsMapping.setrQty(richQty);
                        // With merged children, the parent's own need gets a non-planning copy
                        // under the supply's order, and every child is stamped with that order
                        // without being removed.
                        if (mapping.getChildMappings() != null && !mapping.getChildMappings().isEmpty()) {
                            //合并需求伙伴的qty大于0时需要新建一行
                            if (mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0) {
                                //新建供需关系的行
                                RSMapping newnxMapping = mapping.clone();
                                newnxMapping.setrQty(mapping.getBeforeMergedQty());
                                newnxMapping.setGenPlanOrder(false);
                                newnxMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
                                newnxMapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
                                newnxMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(),
                                        xsMapping.getRequire().getValue(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName()));
                                newnxMapping.setCreateDepentRequire(false);
                                provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);

                                // The own need is now tied to existing supply, so it is cleared
                                // and the parent is marked setCalDetail(false).
                                mapping.setBeforeMergedQty(BigDecimal.ZERO);
                                mapping.setCalDetail(false);

                            }
                            Iterator<RSMapping> childMappingIterator = mapping.getChildMappings().iterator();
                            RSMapping child;
                            while (childMappingIterator.hasNext()) {
                                child = childMappingIterator.next();
                                child.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
                                child.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
                                child.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(),
                                        xsMapping.getRequire().getValue(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName()));

                            }
                        } else {
                            // 把mapping拆分，生成一个较少数量的行
                            RSMapping splitMapping = mapping.clone();
                            // Without children, a non-planning copy of the mapping stands for the
                            // covered need and takes the supply's order number, id, date and flex
                            // properties.
                            splitMapping.setGenPlanOrder(false);
                            splitMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
                            splitMapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
                            long requrireDate = (long)xsMapping.getRequire().getValue(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName());
                            splitMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(),requrireDate);
                            splitMapping.getRequire().update(DefaultField.RequireField.MATERIALFLEXPROPS.getName(),
                                    xsMapping.getRequire().getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));
                            splitMapping.setCreateDepentRequire(false);
                            setIsClearSupplys(splitMapping);
                            provider.calcBalanceDetails().getUnVisitedMappings().add(splitMapping);
                        }
                        // The mapping is fully covered, so it leaves the unvisited set, and zero
                        // tells the caller to create no order.
                        provider.calcBalanceDetails().getUnVisitedMappings().remove(mapping);
                        return BigDecimal.ZERO;
                    } else if (richQty.compareTo(rQty) < 0) {
                        // The matched supply is smaller than the need, so all of it is used and
                        // the search goes on with the rest: need 50 and supply 30 continue with
                        // 20.
                        rQty = rQty.subtract(richQty);

                        String poNum = xsMapping.getRequire().getString(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
                        Long poId = xsMapping.getRequire().getLong(DefaultField.RequireField.__PO_ID__.getName());


                        // With children and a positive own need, the supply serves the parent's
                        // own need first; any remainder then goes to the children.
                        if (mapping.getChildMappings() != null && mapping.getBeforeMergedQty() != null
                                &&mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0
                                && !mapping.getChildMappings().isEmpty()) {
                            boolean isContinue = true;
                            //判断当前供应数量是否足够满足合并需求伙伴的qty
                            if (xsMapping.getrQty().compareTo(mapping.getBeforeMergedQty()) >= 0 && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) > 0) {
                                //新建供需关系的行
                                RSMapping newnxMapping = mapping.clone();
                                // Supply 30 and own need 10 give a copy of 10 linked to the
                                // supply's order; the supply drops to 20 and the own need is
                                // cleared.
                                newnxMapping.setrQty(mapping.getBeforeMergedQty());
                                newnxMapping.setGenPlanOrder(false);
                                newnxMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
                                newnxMapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
                                newnxMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(),
                                        xsMapping.getRequire().getValue(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName()));
                                setIsClearSupplys(newnxMapping);
                                newnxMapping.setCreateDepentRequire(false);
                                provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);


                                xsMapping.setrQty(xsMapping.getrQty().subtract(mapping.getBeforeMergedQty()));

                                mapping.setBeforeMergedQty(BigDecimal.ZERO);
                                mapping.setCalDetail(false);
                                if (xsMapping.getrQty().compareTo(BigDecimal.ZERO) == 0) {
                                    isContinue = false;
                                }

                                if (isContinue) {
                                    richSupplyChildMappings(mapping,xsMapping,poNum,poId);
                                }

                            } else {
                                // The supply is smaller than the own need: own need 25 and supply
                                // 10 leave 15, and a copy of 10 is linked to the supply's order.
                                mapping.setBeforeMergedQty(mapping.getBeforeMergedQty().subtract(xsMapping.getrQty()));
                                RSMapping newnxMapping = mapping.clone();
                                newnxMapping.setrQty(xsMapping.getrQty());
                                newnxMapping.setGenPlanOrder(false);
                                newnxMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
                                newnxMapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
                                newnxMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(),
                                        xsMapping.getRequire().getValue(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName()));
                                setIsClearSupplys(newnxMapping);
                                newnxMapping.setCreateDepentRequire(false);
                                provider.calcBalanceDetails().getUnVisitedMappings().add(newnxMapping);
                            }
                        } else if (mapping.getBeforeMergedQty() != null && mapping.getBeforeMergedQty().compareTo(BigDecimal.ZERO) == 0
                                && !mapping.getChildMappings().isEmpty()) {
                            //先优先满足子 mapping的需求伙伴然后匹配主mapping的数量
                            richSupplyChildMappings(mapping,xsMapping,poNum,poId);
                        } else {
                            // A mapping without children records what is still uncovered as its
                            // own need, which splitOrdersByDirectLotPolicy then keeps.
                            if (mapping.getChildMappings() == null || mapping.getChildMappings().isEmpty()) {
                                mapping.setBeforeMergedQty(rQty);
                            }

                            // 把mapping拆分，生成一个较少数量的行
                            RSMapping splitMapping = mapping.clone();
                            // The copy carries the supply's full quantity and an empty order list,
                            // under the supply's order number, date and flex properties.
                            splitMapping.setrQty(richQty);
                            splitMapping.setGenPlanOrder(false);
                            if (splitMapping.getPoList() != null) {
                                splitMapping.getPoList().clear();
                            }
                            splitMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
                            splitMapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
                            long requrireDate = (long)xsMapping.getRequire().getValue(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName());

                            splitMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(),requrireDate);
                            splitMapping.getRequire().update(DefaultField.RequireField.MATERIALFLEXPROPS.getName(),
                                    xsMapping.getRequire().getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));
                            setIsClearSupplys(splitMapping);
                            splitMapping.setCreateDepentRequire(false);
                            provider.calcBalanceDetails().getUnVisitedMappings().add(splitMapping);
                        }
                        // The supply is used up, so it leaves the material's list and the loop
                        // moves to the next candidate.
                        rsMappingIterator.remove();
                        continue;
                    } else {
                        // 把mapping拆分，生成一个较少数量的行
                        RSMapping splitMapping = mapping.clone();
                        // The supply equals the need. A non-planning copy takes the supply's
                        // order, the mapping leaves the unvisited set and the supply leaves the
                        // list, so the need is fully met.
                        splitMapping.setGenPlanOrder(false);
                        splitMapping.setrQty(rQty);

                        String poNum = xsMapping.getRequire().getString(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName());
                        Long poId = xsMapping.getRequire().getLong(DefaultField.RequireField.__PO_ID__.getName());

                        splitMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
                        splitMapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
                        long requrireDate = (long)xsMapping.getRequire().getValue(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName());

                        splitMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(),requrireDate);
                        setIsClearSupplys(splitMapping);
                        splitMapping.setCreateDepentRequire(false);
                        splitMapping.getRequire().update(DefaultField.RequireField.MATERIALFLEXPROPS.getName(),
                                xsMapping.getRequire().getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));

                        provider.calcBalanceDetails().getUnVisitedMappings().add(splitMapping);
                        provider.calcBalanceDetails().getUnVisitedMappings().remove(mapping);
                        rsMappingIterator.remove();

                        return BigDecimal.ZERO;
                    }
                }
            }
        }
        // The uncovered remainder; with no matching supply this is the mapping's full rQty.
        return rQty;
    }


    /**
     * Spends the supply's remaining rQty on the parent's children in list order and removes each
     * child it fully covers.
     */
    public void richSupplyChildMappings(RSMapping mapping, RSMapping xsMapping, String poNum, Long poId) {
        Iterator<RSMapping> childMappingIterator = mapping.getChildMappings().iterator();
        RSMapping child;
        while (childMappingIterator.hasNext()) {
            child = childMappingIterator.next();
            // Supply 20 and child 8 leave 12; the child is removed from the parent and stamped
            // with the supply's order and date.
            if (xsMapping.getrQty().compareTo(child.getrQty()) >= 0) {
                xsMapping.setrQty(xsMapping.getrQty().subtract(child.getrQty()));
                childMappingIterator.remove();
                child.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
                child.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
                child.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(),
                        xsMapping.getRequire().getValue(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName()));
            } else if (xsMapping.getrQty().compareTo(child.getrQty()) < 0){
                // The supply is smaller than the child, so the child keeps the rest, a
                // non-planning clone takes the supply amount under its order, and the method
                // stops: child 10 and supply 4 give a clone of 4 and a child of 6.
                child.setrQty(child.getrQty().subtract(xsMapping.getrQty()));
                RSMapping newChildMapping = child.clone();
                newChildMapping.setrQty(xsMapping.getrQty());
                newChildMapping.setGenPlanOrder(false);
                newChildMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
                newChildMapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
                newChildMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(),
                        xsMapping.getRequire().getValue(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName()));
                setIsClearSupplys(newChildMapping);
                newChildMapping.setCreateDepentRequire(false);
                provider.calcBalanceDetails().getUnVisitedMappings().add(newChildMapping);
                return;
            }
            // Stops once the supply is spent: supply 10 and child 10 leave 0, and later children
            // stay for other supply.
            if (xsMapping.getrQty().compareTo(BigDecimal.ZERO) == 0) {
                break;
            }
        }
    }
}
