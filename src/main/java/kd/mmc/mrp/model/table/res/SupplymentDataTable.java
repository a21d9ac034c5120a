package kd.mmc.mrp.model.table.res;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.struct.ReserveData;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.ReserveUtil;

import org.apache.log4j.Logger;

public class SupplymentDataTable extends AbstractResModelDataTable implements Serializable {

    private static final long serialVersionUID = 1L;
    private HashSet<Integer> lockRows = new HashSet<Integer>();// 已被占用的供应行

    public SupplymentDataTable() {
        super();
    }

    public SupplymentDataTable(CalEnv runParam,Set<String > indexCols) {
        super(runParam,indexCols);
        this.filterKeyName=MultiThreadCacheKey.KEY_SUPPLY_FILTER;
    }

    @Override
    protected boolean setDefaultData(Object[] rowData) {
        int idx = colIdx.get(DefaultField.SupplyField.ISSTORAGEDATA.getName());
        if (1 == MRPUtil.convert(rowData[idx], 0)) {
            // 现有量自动补充默认日期
            RunLogModel runLogModel = runParam.getService(RunLogModel.class);
            rowData[colIdx.get(DefaultField.SupplyField.DATE.getName())] = runLogModel.getPlanDate().getTime();
        }
        return super.setDefaultData(rowData);
    }

    @Override
    public String getLogo(Object[] row) {
        Object value = row[colIdx.get(DefaultField.SupplyField.BILLNUMBER.getName())];
        Object material = row[colIdx.get(DefaultField.SupplyField.MATERIAL.getName())];
        String name = value == null ? null : String.format(ResManager.loadKDString("", "SupplymentDataTable_0", "", new Object[0]), value.toString());
        if (name == null) {
            value = row[colIdx.get(DefaultField.SupplyField.BILLID.getName())];
            name = value == null ? null : String.format(ResManager.loadKDString("", "SupplymentDataTable_1", "", new Object[0]), value.toString());
        }
        if (material != null) {
            MtPlanInfoModel planInfoModel = runParam.getService(MtPlanInfoModel.class);
            String[] mData = planInfoModel.getMaterialDataById(String.valueOf(material));
            String number = mData[0];
            name += String.format(ResManager.loadKDString("", "SupplymentDataTable_2", "", new Object[0]), number);
        }
        return name;
    }

    @Override
    public String getAlias4Name(String name) {
        String alias = DefaultField.SupplyField.getAlias4Name(name);
        if (alias == null) {
            alias = name;
        }
        return alias;
    }

    @Override
    protected void afterFillRow(Object[] row, String modelId, String resDataName, String resDataId) {
        PlanModel planModel = runParam.getService(PlanModel.class);
        row[colIdx.get(DefaultField.CommonField.__MODEL_ID__.name())] = resDataId;
        row[colIdx.get(DefaultField.CommonField.__MODEL_NUMBER__.name())] = resDataName;
        if (StringUtils.isNotBlank(modelId)) {
            row[colIdx.get(DefaultField.SupplyField.BILL_ENTITY.getName())] = modelId;
        }
        Integer pidx = planModel.getSupplyPrioritys(resDataId);
        row[colIdx.get(DefaultField.SupplyField.__PRIORITY_LEVEL__.getName())] = pidx;
        row[colIdx.get(DefaultField.SupplyField.__IS_OCCUPIED__.getName())] = false;
        Integer idx = colIdx.get(DefaultField.SupplyField.SUPPLYORGUNIT.getName());
        String supplyOrgId = String.valueOf(row[idx]);
        row[colIdx.get(DefaultField.SupplyField.__ISCENTERTRANS__.getName())] = planModel.isOnWayTransfer(supplyOrgId);

        row[colIdx.get(DefaultField.SupplyField.QTY.getName())] = MRPUtil.toBigDecimal(row[colIdx.get(DefaultField.SupplyField.QTY.getName())]);
        if (row[colIdx.get(DefaultField.SupplyField.TRACKNUMBER.getName())] == null) {
            row[colIdx.get(DefaultField.SupplyField.TRACKNUMBER.getName())] = 0L;
        }
        row[colIdx.get(DefaultField.SupplyField.INV_IS_TRACK_MATCH.getName())] = true;
    }

    @Override
    public List<RowData> fetchRow(Collection<Integer> rows) {
        return fetchRow(rows, false);
    }

    public List<RowData> fetchRow(Collection<Integer> rows, boolean isIgnoreOccupation) {
        if (rows == null) {
            return null;
        }
        List<RowData> datas = new ArrayList<>(rows.size());
        Iterator<Integer> iter = rows.iterator();
        while (iter.hasNext()) {
            Integer next = iter.next();
            RowData data = new RowData(colIdx, srcDatas.getDatas().get(next), ResType.SUPPLY);
            Object[] values = data.getValues();
            if (isIgnoreOccupation == true) {
                //取所有供应
            } else {
                // 判断是否锁定
                if ((Boolean) values[colIdx.get(DefaultField.SupplyField.__IS_OCCUPIED__.getName())]) {
                    continue;
                }
            }
            datas.add(data);
        }
        return datas;
    }

    public List<Integer> sortByPriority(String productOrgUnitID, List<Integer> rows, String strategyId) {
        ResDataModelCollection res =  this.runParam.getService(ResDataModelCollection.class);
        return res.sortByPriority(this, productOrgUnitID, rows, strategyId);
    }

    public void lock(Collection<Integer> rows, Integer requireIdx) {
        Iterator<Integer> iter = rows.iterator();
        while (iter.hasNext()) {
            Object[] row = srcDatas.getDatas().get(iter.next());
            row[colIdx.get(DefaultField.SupplyField.__IS_OCCUPIED__.name())] = true;
            row[colIdx.get(DefaultField.SupplyField.__REQUIRE_IDX__.name())] = requireIdx;
        }
        this.lockRows.addAll(rows);
    }

    public void unlock(Collection<Integer> rows) {
        Iterator<Integer> iter = rows.iterator();
        while (iter.hasNext()) {
            Object[] row = srcDatas.getDatas().get(iter.next());
            row[colIdx.get(DefaultField.SupplyField.__IS_OCCUPIED__.name())] = false;
        }
        this.lockRows.removeAll(rows);
    }

    public void setValue(String colLabel, Object value, Integer idx) {
        Object[] row = srcDatas.getDatas().get(idx);
        row[colIdx.get(colLabel)] = value;
    }

    @Override
    public ColumnDatas getCol(String colLabel) {
        ColumnDatas col = super.getCol(colLabel);
        col.setRemovedRows(this.lockRows);
        return col;
    }

    public RowData split(RowData src, BigDecimal newQty) {
        return split(src, newQty, (IMRPEnvProvider) runParam);
    }

    public RowData split(RowData src, BigDecimal newQty, IMRPEnvProvider ctx) {
        RowData splitCopy = src.clone(); // 拆分出来的行
        splitCopy.update(DefaultField.CommonField.ID.name(), UUID.randomUUID().toString());
        splitCopy.update(DefaultField.SupplyField.QTY.getName(), newQty);// 直接替换
        splitCopy.update(DefaultField.SupplyField.__IS_SPLITED__.name(), Boolean.TRUE);
        // 原ID
        Object srcID = src.getValue(DefaultField.SupplyField.__SPLIT_SRC_ID__.name());
        if (srcID == null) {
            srcID = src.getValue(DefaultField.CommonField.ID.name());
        }
        splitCopy.update(DefaultField.SupplyField.__SPLIT_SRC_ID__.name(), srcID);

        BigDecimal qty = MRPUtil.toBigDecimal(src.getValue(DefaultField.SupplyField.QTY.getName())).subtract(newQty);
        BigDecimal yieldCal = BigDecimal.ONE;
        if (src.getValue(DefaultField.SupplyField.YIELD.getName()) != null && ctx.isYield()) {
            yieldCal = MRPUtil.toBigDecimal(src.getValue(DefaultField.SupplyField.YIELD.getName()));
        }

        if (yieldCal.compareTo(BigDecimal.ONE) < 0 && yieldCal.compareTo(BigDecimal.ZERO) > 0) {
            // 如果存在损耗
            Object unitId = src.getValue(DefaultField.SupplyField.BASEUNIT.getName());
            BigDecimal originQty = MRPUtil.calcYield(yieldCal, unitId, qty, ctx, false);
            BigDecimal splitCopyOriginQty = MRPUtil.calcYield(yieldCal, unitId, newQty, ctx, false);
            src.update(DefaultField.SupplyField.QTY.getName(), qty);
            src.update(DefaultField.SupplyField.ORIGINQTY.getName(), originQty);
            splitCopy.update(DefaultField.SupplyField.ORIGINQTY.getName(), splitCopyOriginQty);
        } else {
            src.update(DefaultField.SupplyField.QTY.getName(), qty);
            src.update(DefaultField.SupplyField.ORIGINQTY.getName(), qty);
            splitCopy.update(DefaultField.SupplyField.ORIGINQTY.getName(), newQty);
        }

        return splitCopy;
    }

    /**
     * 现有量拆分
     *
     * @param src    要拆分的行
     * @param newQty 原行保留的数量
     * @return 拆分出的剩余数量行，数量未变化时返回null
     */
    public RowData[] splitStorage(RowData src, BigDecimal newQty) {
        RowData[] splitCopys = {src.clone()};
        int index = 0;

        BigDecimal qty = MRPUtil.toBigDecimal(src.getValue(DefaultField.SupplyField.QTY.getName()));
        // 原始ID
        Object srcID = src.getValue(DefaultField.SupplyField.__SPLIT_SRC_ID__.name());
        if (srcID == null) {
            srcID = src.getValue(DefaultField.SupplyField.BILLID.getName());
        }
        src.update(DefaultField.SupplyField.QTY.getName(), newQty);
        src.update(DefaultField.SupplyField.__SPLIT_SRC_ID__.name(), srcID);
        src.update(DefaultField.SupplyField.__IS_SPLITED__.name(), Boolean.TRUE);

        if (qty.equals(newQty)) {
            return null;
        } else {
            splitCopys[index].update(DefaultField.CommonField.ID.name(), UUID.randomUUID().toString());
            splitCopys[index].update(DefaultField.SupplyField.QTY.getName(), qty.subtract(newQty));
            return splitCopys;
        }
    }

    private static Logger logger = Logger.getLogger(SupplymentDataTable.class);


    @Override
    protected boolean isValidData(CalEnv runParam, Object[] rowData) {
        PlanModel planModel = runParam.getService(PlanModel.class);
        // 供应组织
        Integer idx = colIdx.get(DefaultField.SupplyField.SUPPLYORGUNIT.getName());
        String supplyOrgId = String.valueOf(rowData[idx]);
        idx = colIdx.get(DefaultField.SupplyField.QTY.getName());
        String materialId = String.valueOf(rowData[colIdx.get(DefaultField.SupplyField.MATERIAL.getName())]);
        // 供应数量不大于0
        if (BigDecimal.ZERO.compareTo(MRPUtil.convert(rowData[idx], BigDecimal.ZERO)) >= 0) {
            idx = colIdx.get(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName());
            rowData[idx] = "86";
            idx = colIdx.get(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName());
            rowData[idx] = String.format(ResManager.loadKDString("无效的供应数量%s。", "SupplymentDataTable_3", "", new Object[0]), rowData[colIdx.get(DefaultField.SupplyField.QTY.getName())]);
            return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG ;
        }
        // 是否现有量数据
        idx = colIdx.get(DefaultField.SupplyField.ISSTORAGEDATA.getName());
        if (1 == MRPUtil.convert(rowData[idx], 0)) {
            RunLogModel runLogModel = runParam.getService(RunLogModel.class);
            rowData[colIdx.get(DefaultField.SupplyField.DATE.getName())] = runLogModel.getPlanDate().getTime();
            if(!planModel.getOrgs().contains(supplyOrgId)) {
                idx = colIdx.get(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName());
                rowData[idx] = "85";
                idx = colIdx.get(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName());
                rowData[idx] = ResManager.loadKDString("", "SupplymentDataTable_4", "", new Object[0]);
                logger.warn(String.format("ctxid: %s, mrprunner-remove-inv-supply-data, supplyOrg: %s, mid: %s, msg: %s", runParam.getMRPContextId(), supplyOrgId, materialId, rowData[idx]));
                return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG ;
            }
            return true;
        }else if(!planModel.getRequirorgs().contains(supplyOrgId)) { //单据供应组织不在需求组织范围内
            idx = colIdx.get(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName());
            rowData[idx] = "85";
            idx = colIdx.get(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName());
            rowData[idx] = ResManager.loadKDString("", "SupplymentDataTable_4", "", new Object[0]);
            logger.warn(String.format("ctxid: %s, mrprunner-remove-not-inv-supply-data, supplyOrg: %s, mid: %s, msg: %s", runParam.getMRPContextId(), supplyOrgId, materialId, rowData[idx]));
            return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG ;
        }
        MRPWorkCalendarManager manager = runParam.dateManager();

        // 供应日期
        idx = colIdx.get(DefaultField.SupplyField.DATE.getName());
        Date supplyDate = MRPUtil.normalize(new Date((Long) rowData[idx]));
        rowData[idx]=supplyDate.getTime();
        // 计算时间起止日期
        Date startDate = manager.getBeginDateSupply(supplyOrgId, null);
        Date endDate = manager.getEndDateOutLook(supplyOrgId, null);
        OrgBasedCalendarModel sOcm = manager.get(supplyOrgId, null);
        // 供应日期的工作日序号须在起止日期的工作日序号之间
        int startseq =  sOcm.getWorkDaySeq(startDate);
        int endseq=sOcm.getWorkDaySeq(endDate);
        int dayseq = sOcm.getWorkDaySeq(supplyDate);

        boolean ret=startseq<=dayseq&&endseq>=dayseq;
        if(!ret) {
            idx = colIdx.get(DefaultField.SupplyField.__EXCEPTIONNUMBER__.getName());
            rowData[idx] = "86";
            idx = colIdx.get(DefaultField.SupplyField.__EXCEPTIONMESSAGE__.getName());
            rowData[idx] = ResManager.loadKDString("供应时间超出计算范围。", "SupplymentDataTable_5", "", new Object[0]);
            logger.warn(String.format("ctxid: %s, mrprunner-remove-not-inv-supply-data, supplyOrg: %s, mid: %s, msg: %s", runParam.getMRPContextId(), supplyOrgId, materialId, rowData[idx]));
            return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG ;
        }
        return true;
    }

    @Override
    public RowData fetchRow(int rowIdx) {
        return new RowData(colIdx, srcDatas.getDatas().get(rowIdx), ResType.SUPPLY);
    }

    @Override
    public void clear() {
        super.clear();
        this.lockRows.clear();
    }

    private final Map<String, Integer> r2Row = new LinkedHashMap<>(); //KEY-需求单据-单据行，VALUE-行号
    private final Map<String, Integer> s2Col = new LinkedHashMap<>(); //KEY-供应单据-单据行，VALUE-列号
    private final Map<String, ReserveData> s2Reserve = new HashMap<>(16); //KEY-供应单据-单据行，VALUE-预留数据
    private ReserveData[][] reserveDatas; //行-需求，列-供应
    private final Map<String/* supply billId､billentryId */, BigDecimal/* qty */> singleSpSumQty = new HashMap<>(16);// 预计供应数量汇总

    public void initReserveMapping(RequirementDataTable requireTbl, List<Object[]> datas) {
        if (datas.isEmpty()) return;
        int row = 0, col = 0;
        if (requireTbl.size() <= 0) return;
        for (int i = 0; i < requireTbl.size(); i++) {
            Long bill_id = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILLID.getName(), i), 0L);
            Long billentry_id = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILLENTRYID.getName(), i), 0L);
            billentry_id = billentry_id == 0L ? bill_id : billentry_id;
            String key = String.format("", bill_id, billentry_id);
            if(!r2Row.containsKey(key))
                r2Row.put(key, row++);
        }
        for (int i = 0; i < this.size(); i++) {
            Long bill_id = MRPUtil.convert(this.getValue(DefaultField.SupplyField.BILLID.getName(), i), 0L);
            Long billentry_id = MRPUtil.convert(this.getValue(DefaultField.SupplyField.BILLENTRYID.getName(), i), 0L);
            billentry_id = billentry_id == 0L ? bill_id : billentry_id;
            String key = String.format("", bill_id, billentry_id);
            if(!s2Col.containsKey(key))
                s2Col.put(key, col++);
            BigDecimal qty = MRPUtil.convert(this.getValue(DefaultField.SupplyField.QTY.getName(), i), BigDecimal.ZERO);
            qty = singleSpSumQty.getOrDefault(key, BigDecimal.ZERO).add(qty);
            singleSpSumQty.put(key, qty);
        }
        reserveDatas = new ReserveData[row][col];
        Map<String, Integer> reserveColIndex = ReserveUtil.getReserveColIndex();
        Map<String/* r_key */, LinkedHashMap<String, BigDecimal>> reqResSupQtyNotCalc = new HashMap<>(16);
        for (Object[] value : datas) {
            RowData rowData = new RowData(reserveColIndex, value, ResType.RESERVE);
            Long bill_id = 0L;
            if (rowData.getLong("bill_id") != null)
                bill_id = rowData.getLong("bill_id");
            Long billentry_id = 0L;
            if(rowData.getLong("billentry_id") != null)
                billentry_id = rowData.getLong("billentry_id");
            billentry_id = billentry_id <= 0 ? bill_id : billentry_id;

            Long bal_id = 0L;
            if (rowData.getLong("") != null)
                bal_id = rowData.getLong("");
            Long bal_entryid = 0L;
            if(rowData.getLong("bal_entryid") != null)
                bal_entryid = rowData.getLong("bal_entryid");
            bal_entryid = bal_entryid <= 0 ? bal_id : bal_entryid;

            String key = String.format("", bill_id, billentry_id);
            Integer r = r2Row.get(key);

            key = String.format("", bal_id, bal_entryid);
            Integer c = s2Col.get(key);
            BigDecimal base_qty = rowData.getBigDecimal("base_qty");

            boolean isweak = rowData.getBoolean("isweak");
            if (c != null) {
                ReserveData supplyR = s2Reserve.computeIfAbsent(key, k -> new ReserveData() );
                supplyR.addReserveQty(base_qty,isweak);
            }
            if (r != null && c != null) {
                ReserveData reserveData = reserveDatas[r][c];
                if (reserveData == null) {
                    reserveData = new ReserveData();
                    reserveDatas[r][c] = reserveData;
                }
                reserveData.addReserveQty(base_qty,isweak);
            }
            if (r != null && c == null) {
                Map<String/* r_key */, BigDecimal> map = reqResSupQtyNotCalc.computeIfAbsent(String.format("", bill_id, billentry_id), k -> new LinkedHashMap<String, BigDecimal>(4));
                String balKey = String.format("", rowData.get(""), bal_id, bal_entryid);
                BigDecimal notCalcQty = map.getOrDefault(balKey, BigDecimal.ZERO);
                notCalcQty = notCalcQty.add(base_qty);
                map.put(balKey, notCalcQty);
            }
        }

        //处理不可用预留的供应
        if (reqResSupQtyNotCalc.isEmpty()) {
            return;
        }
        for (int i = 0; i < requireTbl.size(); i++) {
            Long bill_id = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILLID.getName(), i), 0L);
            Long billentry_id = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILLENTRYID.getName(), i), 0L);
            billentry_id = billentry_id == 0L ? bill_id : billentry_id;
            String key = String.format("", bill_id, billentry_id);
            Map<String/* r_key */, BigDecimal> map = reqResSupQtyNotCalc.get(key);
            if (map != null) {
                Long material = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.MATERIAL.getName(), i), 0L);
                String billEntity = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILL_ENTITY.getName(), i), "");
                String billNo = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILLNUMBER.getName(), i), "");
                Integer billEntrySeq = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName(), i), 0);
                String reserve_billno = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.RESERVE_BILLNO.getName(), i), "");
                Long reserve_billid = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.RESERVE_BILLID.getName(), i), 0L);
                Long reserve_billentryid = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.RESERVE_BILLENTRYID.getName(), i), 0L);
                Integer reserve_billentryseq = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.RESERVE_BILLENTRYSEQ.getName(), i), 0);
                boolean isGetReserveData = reserve_billno != null && reserve_billid != null && reserve_billid > 0L;
                IMRPEnvProvider ctx = (IMRPEnvProvider) runParam;
                RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
                String outPutType = requireDataModel.getOutputType();
                BigDecimal notCalcQty = BigDecimal.ZERO;
                BigDecimal qty = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.QTY.getName(), i), BigDecimal.ZERO);
                for (Map.Entry<String, BigDecimal> entry : map.entrySet()) {
                    BigDecimal noQty = entry.getValue();
                    if (notCalcQty.compareTo(qty) >= 0) {
                        break;
                    }
                    if (noQty.compareTo(BigDecimal.ZERO) <= 0) continue;
                    notCalcQty = notCalcQty.add(noQty);
                    if (notCalcQty.compareTo(qty) >= 0) {
                        noQty = qty.subtract(notCalcQty.subtract(noQty));
                        notCalcQty = qty;
                    }

                    entry.setValue(entry.getValue().subtract(noQty));
                    if (isGetReserveData && noQty.compareTo(BigDecimal.ZERO) > 0) {
                        List<Map<String, Object>> list = ctx.getReserveCacheData().computeIfAbsent(material.toString(),k -> new ArrayList<>(16));

                        String[] keyParts = entry.getKey().split("");
                        Map<String, Object> resMap = new HashMap<>(32);
                        resMap.put("ori_bill_obj", billEntity);
                        resMap.put("", billNo);
                        resMap.put("", bill_id);
                        resMap.put("ori_billentry_id", billentry_id);
                        resMap.put("ori_billentry_seq", billEntrySeq);
                        resMap.put("bill_obj", outPutType);
                        resMap.put("r_sale_org", MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName(), i), 0L));
                        resMap.put("bill_no", reserve_billno);
                        resMap.put("bill_id", reserve_billid);
                        resMap.put("billentry_id", reserve_billentryid);
                        resMap.put("billentry_seq", reserve_billentryseq);
                        resMap.put("s_materiel", material);
                        resMap.put("", keyParts[0]);
                        resMap.put("", MRPUtil.convert(keyParts[1], 0L));
                        resMap.put("bal_entryid", MRPUtil.convert(keyParts[2], 0L));
                        resMap.put("qty", noQty);
                        resMap.put("base_qty", noQty);
                        resMap.put("", noQty);
                        resMap.put("isDependReqReserve", "1");
                        list.add(resMap);
                    }
                }
                if (notCalcQty.compareTo(BigDecimal.ZERO) > 0) {
                    //处理单据行
                    requireTbl.updateValue(DefaultField.RequireField.__MERGE_REQQTY_.getName(), i, qty);
                    requireTbl.updateValue(DefaultField.RequireField.QTY.getName(), i, qty.subtract(notCalcQty));
                    String msg = MRPUtil.appendExceptionMsg(requireTbl.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), i), String.format(ResManager.loadKDString("", "SupplymentDataTable_6", "", new Object[0]), notCalcQty.stripTrailingZeros().toPlainString()));
                    String num = MRPUtil.appendExceptionNumber(requireTbl.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), i), "100");
                    requireTbl.updateValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), i, num);
                    requireTbl.updateValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), i, msg);
                }

            }
        }
    }

    public void refreshReserveMapping(RequirementDataTable requireTbl, List<Object[]> datas) {
        this.r2Row.clear();
        this.s2Col.clear();
        this.s2Reserve.clear();
        this.singleSpSumQty.clear();
        this.reserveDatas = null;
        this.initReserveMapping(requireTbl, datas);
    }

    /**
     * 按预留关系排序供应，为当前需求预留的供应排在前面
     */
    public List<Integer> sortSupplyByReserve(IMRPEnvProvider env, List<Integer> supplys, RequireRowData requireData) {
        PlanModel planModel = env.getService(PlanModel.class);
        //是否启用预留
        boolean isReserve = planModel.isReserve();
        String ocpWeakReserve = planModel.getOcpWeakReserve();
        if (!isReserve) return supplys;
        Long reqBillId = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.BILLID.getName()), 0L);
        Long reqBillEntryId = MRPUtil.convert(requireData.getValue(DefaultField.RequireField.BILLENTRYID.getName()), 0L);
        reqBillEntryId = reqBillEntryId == 0L ? reqBillId : reqBillEntryId;
        Integer row = r2Row.get(String.format("", reqBillId, reqBillEntryId));
        List<Integer> sp = new ArrayList<>();
        ListIterator<Integer> its = supplys.listIterator();
        for (; its.hasNext(); ) {
            Integer next = its.next();
            RowData supply = this.fetchRow(next);

            //预计供应行拆分，先处理自身预留数量
            Long bill_id = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLID.getName()), 0L);
            Long billentry_id = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.BILLENTRYID.getName()), 0L);
            billentry_id = billentry_id == 0L ? bill_id : billentry_id;
            String key = String.format("", bill_id, billentry_id);
            Integer col = s2Col.get(key);
            BigDecimal supQty = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);

            BigDecimal singleReserve = BigDecimal.ZERO;
            BigDecimal singleWeak = BigDecimal.ZERO;
            if (row != null && col != null) {
                ReserveData selfReserveData = reserveDatas[row][col];
                if (selfReserveData != null) {
                    // 有自身预留的情况下则处理自身
                    BigDecimal allReserveQty = selfReserveData.getAllQty();
                    if (allReserveQty.compareTo(supQty) >= 0) {
                        //若预留量≥预计供应量,则该预计供应行完成预留,标记为预留供应
                        sp.add(next);
                        supply.update(DefaultField.SupplyField._IS_RESERVE_SUPPLY_.getName(), true);
                        its.remove();
                        continue;
                    } else if (allReserveQty.compareTo(BigDecimal.ZERO) > 0) {// 预留量大于0但小于预计供应量
                        //  拆分预计供应为预留量,标记为预留供应,然后再参与其它供应行逻辑
                        RowData splitCopy = this.split(supply, allReserveQty, env);
                        Integer splitIdx = this.fill(splitCopy);
                        sp.add(splitIdx);
                        splitCopy.update(DefaultField.SupplyField._IS_RESERVE_SUPPLY_.getName(), true);
                        singleReserve = selfReserveData.getReserveQty();
                        singleWeak = selfReserveData.getWeakReserveQty();
                        supQty = supQty.subtract(allReserveQty);
                    }
                }
            }

            ReserveData reserveData = s2Reserve.get(key);
            if (reserveData != null) {
                BigDecimal reserveQty;
                if (StringUtils.equalsIgnoreCase(ocpWeakReserve, "1")) {
                    //弱预留可被占用，这里只排除强预留并扣除自身预留
                    reserveQty = reserveData.getReserveQty().subtract(singleReserve);
                } else {
                    reserveQty = reserveData.getAllQty().subtract(singleReserve).subtract(singleWeak);
                }

                if (reserveQty.compareTo(supQty) >= 0) {
                    //若预留数≥预计供应数量，则该预计供应行已被其它需求预留,不参与后续计算,直接删除
                    its.remove();
                    continue;
                } else if (reserveQty.compareTo(BigDecimal.ZERO) > 0) {
                    //若预留数＜预计供应数量,则拆分出被预留的数量
                    RowData splitCopy = this.split(supply, reserveQty, env);
                    this.fill(splitCopy);
                }
            }
        }
        // 优先进行已预留的预计供应分配，其余供应排在后面
        sp.addAll(supplys);
        return sp;
    }

    public Map<String, ReserveData> getS2Reserve() {
        return s2Reserve;
    }

    public Map<String, Integer> getR2Row() {
        return r2Row;
    }

    public Map<String, Integer> getS2Col() {
        return s2Col;
    }

    public ReserveData[][] getReserveDatas() {
        return reserveDatas;
    }

    public Map<String, BigDecimal> getSingleSpSumQty() {
        return singleSpSumQty;
    }

    public void clearReserveDataCache() {
        this.r2Row.clear();
        this.s2Col.clear();
        this.s2Reserve.clear();
        this.singleSpSumQty.clear();
        this.reserveDatas = null;
    }

}
