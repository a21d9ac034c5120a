package kd.mmc.mrp.model.table.res;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

import org.apache.log4j.Logger;

public class RequirementDataTable extends AbstractResModelDataTable implements Serializable {

	// 静态字段
	private static Logger logger = Logger.getLogger(RequirementDataTable.class);
	
	private static final long serialVersionUID = 1L;

	private StringBuilder buffer = new StringBuilder();

	private int llc;

	private HashMap<String, SafeInvRequire> latestSafeInvRequires = new HashMap<String,SafeInvRequire>();

	private List<Object[]> safeInvs;

	private HashSet<Integer> lockRows = new HashSet<Integer>();

	private int lockPos = 0;

	/*
	 * 选择参与计划的单据：单据ID与分录ID -> 需求日期
	 */
	private Map<String,Long> selectDatas = new HashMap<String,Long>();

	public RequirementDataTable(CalEnv runParam, Set<String> indexCols) {
		super(runParam, indexCols);
		filterKeyName = MultiThreadCacheKey.KEY_REQUIRE_FILTER;
		index.put(DefaultField.RequireField.__PRIORITY_LEVEL__.name(), new ColumnDatas());
	}

	public void setLLC(int llc) {
		this.llc = llc;
	}

	@Override
	public String getLogo(Object[] row) {
		Object value = row[getColIdx().get(RequireField.BILLNUMBER.getName())];
		Object material = row[getColIdx().get(RequireField.MATERIAL.getName())];
		String name = (value != null) ? String.format(ResManager.loadKDString("单据编码(%s)-","RequirementDataTable_0","mmc-mrp-mservice",new Object[0]), value.toString()) : null;
		if (name == null) {
			value = row[getColIdx().get(RequireField.BILLID.getName())];
			name = (value != null) ? String.format(ResManager.loadKDString("单据ID(%s)-","RequirementDataTable_1","mmc-mrp-mservice",new Object[0]), value.toString()) : null;
		}
		if (material != null) {
			MtPlanInfoModel planInfoModel = runParam.getService(MtPlanInfoModel.class); 	
			String[] mData = planInfoModel.getMaterialDataById(String.valueOf(material));
			String number = mData[0];
			name += String.format(ResManager.loadKDString("物料编码(%s)-","RequirementDataTable_2","mmc-mrp-mservice",new Object[0]), number);
		}
		return name;
	}

	@Override
	public String getAlias4Name(String name) {
		String alias = RequireField.getAlias4Name(name);
		if (alias == null) {
			alias = name;
		}
		return alias;
	}

	@Override
	protected void afterFillRow(Object[] row, String modelId, String resDataName, String resDataId) {
		row[getColIdx().get(RequireField.__REAL_QUATA__.getName())] = BigDecimal.ZERO ;
		row[getColIdx().get(RequireField.__SUPPLY_QTY__.getName())] = BigDecimal.ZERO ;
		row[getColIdx().get(RequireField.__INV_PO_QTY__.getName())] = BigDecimal.ZERO ;
		if(row[getColIdx().get(CommonField.__MODEL_ID__.name())] == null) {
			row[getColIdx().get(CommonField.__MODEL_ID__.name())] = resDataId;
		}
		if(row[getColIdx().get(CommonField.__MODEL_NUMBER__.name())] == null) {
			row[getColIdx().get(CommonField.__MODEL_NUMBER__.name())] = resDataName;
		}
		if(row[getColIdx().get(RequireField.__PRIORITY_LEVEL__.getName())] == null) {
			row[getColIdx().get(RequireField.__PRIORITY_LEVEL__.getName())] = 0;
		}
		if(StringUtils.isNotBlank(modelId)) {
			row[getColIdx().get(RequireField.BILL_ENTITY.getName())] = modelId;
		}
		row[getColIdx().get(RequireField.__LLC__.getName())] = this.llc;
		row[getColIdx().get(RequireField.__ORIGIN_DEMAND_DATE__.getName())] = row[getColIdx().get(RequireField.DATE.getName())];
		Integer idx = this.getColIdx().get(RequireField.PRODUCTIONORGUNIT.getName());
		String productStorageOrgUnitID = String.valueOf(row[idx]);
		PlanModel planModel = runParam.getService(PlanModel.class);
		row[getColIdx().get(RequireField.__ISCENTERTRANS__.getName())] = planModel.isOnWayTransfer(productStorageOrgUnitID);
		
		row[getColIdx().get(RequireField.QTY.getName())] = MRPUtil.toBigDecimal(row[getColIdx().get(RequireField.QTY.getName())]);
		
		if(row[getColIdx().get(RequireField.CONFIGUREDCODE.getName())] == null) {
			row[getColIdx().get(RequireField.CONFIGUREDCODE.getName())] = 0l;
		}
		if(row[getColIdx().get(RequireField.TRACKNUMBER.getName())] == null) {
			row[getColIdx().get(RequireField.TRACKNUMBER.getName())] = 0l;
		}
		buildRequireSourceNumber(row);
	}

	@Override
	protected Object[][] splitRow(Object[] row) {
		return super.splitRow(row);
	}

	@Override
	public StringBuilder fill(List<String> cols, List<Object[]> rows, String modelId, String resDataId, String resDataName, String modelName) {
		RunLogModel runLogModel = runParam.getService(RunLogModel.class);
		PlanModel planModel = runParam.getService(PlanModel.class);
		String jsonStr = MRPCacheManager.getInst().getSubData(runParam,
				"selectbills",
				MRPRuntimeConsts.getSelectBillDataKey(runParam.getMRPContextId(),
						resDataId));
		if(jsonStr != null) {
		 List<Object[]> list = JSON.parseArray(jsonStr, Object[].class);
		 list.forEach( obj -> {
			 String key = String.valueOf(obj[0]) + "\u0001" + String.valueOf(obj[1]);
			 if( ! obj[3].equals(0)) {
				 	 if(obj[3] instanceof Integer) {
						selectDatas.put(key, ((Integer) obj[3]).longValue());
					}else {
						selectDatas.put(key, (Long) obj[3]);
					}
			  }
		 });
		}
		StringBuilder ret = super.fill(cols, rows, modelId, resDataId, resDataName,
				modelName);

		if (safeInvs == null) {
			return ret;
		}
		if("1".equals(runParam.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG) )) {
			logger.warn(String.format("mrprunner-safeInvs-require-fill, size: %s", safeInvs.size()));
		}
		for (Object[] rowData : safeInvs) {
			
			if("1".equals(runParam.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG) )) {
				logger.warn(String.format("mrprunner-safeInvs-data: %s",  new RequireRowData(0,getColIdx(),rowData)));
			}
			
			Integer idx = this.getColIdx().get(RequireField.SUPPLYORGUNIT.getName());
			String supplyStorageOrgUnitID = String.valueOf(rowData[idx]);
			idx = this.getColIdx().get(RequireField.DATE.getName());
			Date requireDate = MRPUtil.normalize(new Date((Long) rowData[idx]));
			idx = this.getColIdx().get(RequireField.INVALIDDATE.getName());
			Date invalidDate = (rowData[idx] == null ? runLogModel.getPlanDate() : MRPUtil.normalize(new Date((Long) rowData[idx])));
			
			checkStorageRequire(requireDate,invalidDate,supplyStorageOrgUnitID,rowData);
		}

		if (planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG) {
			for (Object[] rowData : safeInvs) {
				fill(new RowData(this.getColIdx(), rowData, ResType.REQUIRE));
				this.afterFillRow(rowData, modelId, resDataName, resDataId);
			}
		} else {
			for (SafeInvRequire sr : latestSafeInvRequires.values()) {
				fill(new RowData(this.getColIdx(), sr.rowData, ResType.REQUIRE));
				this.afterFillRow(sr.rowData, modelId, resDataName, resDataId);
			}
		}
		latestSafeInvRequires.clear();
		safeInvs.clear();
		safeInvs = null;
		return ret;
	}

	@Override
	protected boolean isValidData(CalEnv runParam, Object[] rowData) {
		PlanModel planModel = runParam.getService(PlanModel.class);
		if("1".equals(runParam.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG) )) {
			logger.warn(String.format("mrprunner-safeInvs-require-init, rowdata: %s",  new RequireRowData(0,getColIdx(),rowData)));
		}
		
		Integer idx = this.getColIdx().get(RequireField.DATE.getName());
		Date requireDate = MRPUtil.normalize(new Date(MRPUtil.convert(rowData[idx], 0L)));
		rowData[idx] = requireDate.getTime();

		if (MRPUtil.convert(rowData[getColIdx().get(RequireField.ISSTOCK.getName())], false)) {
			if ("REQUIRE_ADJUST".equals(runParam.getCfgValue(EnvCfgItem.SAFE_INV_REQUIRE_APPLY_MODE))) {
				return true;
			}
			if (safeInvs == null) {
				safeInvs = new ArrayList<Object[]>();
			}
			safeInvs.add(rowData);
			return false;
		}
		
		idx = this.getColIdx().get(RequireField.PRODUCTIONORGUNIT.getName());
		String productStorageOrgUnitID = String.valueOf(rowData[idx]);
		idx = this.getColIdx().get(RequireField.SUPPLYORGUNIT.getName());
		String supplyStorageOrgUnitID = String.valueOf(rowData[idx]);

		if (DynamicObjDataUtil.isNullStringOr0Long(supplyStorageOrgUnitID)) {
			if (!planModel.getRequirorgs().contains(productStorageOrgUnitID)) {
				rowData[getColIdx().get(RequireField.EXCEPTIONNUMBER.getName())] = "83";
				rowData[getColIdx().get(RequireField.EXCEPTIONMESSAGE.getName())] = ResManager.loadKDString("需求单据的需求组织超出计算范围。","RequirementDataTable_3","mmc-mrp-mservice",new Object[0]);
				return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
			} else {
				supplyStorageOrgUnitID = productStorageOrgUnitID;
			}
		} else {
			if (!planModel.getRequirorgs().contains(supplyStorageOrgUnitID)) {
				rowData[getColIdx().get(RequireField.EXCEPTIONNUMBER.getName())] = "83";
				rowData[getColIdx().get(RequireField.EXCEPTIONMESSAGE.getName())] = ResManager.loadKDString("需求单据的供应组织超出计算范围。","RequirementDataTable_4","mmc-mrp-mservice",new Object[0]);
				return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
			}
		}

		MRPWorkCalendarManager manager = runParam.dateManager();
		OrgBasedCalendarModel sOcm = manager.get(supplyStorageOrgUnitID, productStorageOrgUnitID);
		int dayseq = sOcm.getWorkDaySeq(requireDate);
		Date startDate = manager.getBeginDateRequire(supplyStorageOrgUnitID, productStorageOrgUnitID);
		Date endDate = manager.getEndDateOutLook(supplyStorageOrgUnitID, productStorageOrgUnitID);

		int startseq = sOcm.getWorkDaySeq(startDate);
		int endseq = sOcm.getWorkDaySeq(endDate);

		boolean ret = (startseq <= dayseq && endseq >= dayseq);
		if (!ret) {

			/*
			 * 需求日期的工作日序号不在计划日历的起止范围内时，标记异常。
			 */

			rowData[getColIdx().get(RequireField.EXCEPTIONNUMBER.getName())] = "84";
			rowData[getColIdx().get(RequireField.EXCEPTIONMESSAGE.getName())] = ResManager.loadKDString("需求单据的需求时间超出计划日历计算范围。","RequirementDataTable_5","mmc-mrp-mservice",new Object[0]);
			return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
		} else { 
			/*
			 * 需求日期的工作日序号大于计划日期期间加展望期时，标记异常。
			 */
			Integer planOutLook = planModel.getPlanOutLook();
			if (dayseq > manager.getPlanDatePeriod(supplyStorageOrgUnitID, productStorageOrgUnitID) + planOutLook) {
				rowData[getColIdx().get(RequireField.EXCEPTIONNUMBER.getName())] = "84";
				rowData[getColIdx().get(RequireField.EXCEPTIONMESSAGE.getName())] = ResManager.loadKDString("需求单据的需求时间超出展望期计算范围。","RequirementDataTable_6","mmc-mrp-mservice",new Object[0]);
				return planModel.getOORDataResolveStrategy() == OORBillResolveStrategy.RECORDEXCEPTIONTAG;
			}
		}
		// 选中单据使用选择时设置的需求日期
		if( ! selectDatas.isEmpty()) {
			Integer billId = this.getColIdx().get(RequireField.BILLID.getName());
			Integer billEntryId = this.getColIdx().get(RequireField.BILLENTRYID.getName());
			String id = MRPUtil.convert(rowData[billId],"0");
			String entryId = MRPUtil.convert(rowData[billEntryId],"0");
			idx = this.getColIdx().get(RequireField.DATE.getName());
			if(selectDatas.containsKey(id +"\u0001"+ entryId)) { 
				rowData[idx] = selectDatas.get(id +"\u0001"+ entryId);
			}
		}
		return true;
	}
	
	private void buildRequireSourceNumber(Object[] row){
		if(row[getColIdx().get(RequireField.__REQUIRE_SOURCE__.getName())]!= null) {
			return;
		}
		String rt = String.valueOf(row[getColIdx().get(RequireField.REQUIRETYPE.getName())]);
		Long ts = (Long) row[getColIdx().get(RequireField.DATE.getName())];
		Date date = new Date(ts);
		String dateStr = MRPUtil.createSimpleDateFormat().format(date);
		buffer.setLength(0);
		if("ORDER".equals(rt)) {
			if(row[getColIdx().get(RequireField.BILLNUMBER.getName())]!=null) {
				buffer.append(row[getColIdx().get(RequireField.BILLNUMBER.getName())]);
			}else {
				buffer.append(ResManager.loadKDString("未设置","RequirementDataTable_7","mmc-mrp-mservice",new Object[0]));
			}
			appendValue(row,RequireField.BILLENTRYSEQ,buffer);
		}
		if("SOP".equals(rt) ) {
			buffer.append("SOP");
			appendValue(row,RequireField.MATERIALNUMBER,buffer);
		}
		if("ID".equals(rt) ) {
			buffer.append("ID");
			appendValue(row,RequireField.MATERIALNUMBER,buffer);
		}
		if("SS".equals(rt) ) {
			buffer.append("SS");
			appendValue(row,RequireField.MATERIALNUMBER,buffer);
		}
		if("OH".equals(rt) ) {
			buffer.append("OH");
			appendValue(row,RequireField.MATERIALNUMBER,buffer);
		}
		if("WIP".equals(rt) ) {
			buffer.append("WIP");
			appendValue(row,RequireField.BILLNUMBER,buffer);
			appendValue(row,RequireField.PRODUCTORGNUMBER,buffer);
		}
		if(buffer.length()==0) {
			return;
		}
		buffer.append("_");
		buffer.append(dateStr);
		buffer.append("_");
		buffer.append(this.size());
		row[getColIdx().get(RequireField.__REQUIRE_SOURCE__.getName())] = buffer.toString();
	}
	
	private void appendValue(Object[] require, RequireField field, StringBuilder buffer) {
		buffer.append("_");
		if(require[getColIdx().get(field.getName())]!=null) {
			buffer.append(require[getColIdx().get(field.getName())]);
		}else {
			buffer.append(ResManager.loadKDString("未设置","RequirementDataTable_7","mmc-mrp-mservice",new Object[0]));
		}
	}

	@Override
	public Integer size() {
		return super.size();
	}

	@Override
	public RequireRowData fetchRow(int rowIdx) {
		return new RequireRowData(rowIdx, this.getColIdx(), this.getSrcDatas().getDatas().get(rowIdx));
	}

	@Override
	public List<RequireRowData> fetchRow(Collection<Integer> rows) {
		List<RequireRowData> datas = new ArrayList<RequireRowData>(rows.size());
		for (Integer next : rows) {
			datas.add(new RequireRowData(next, this.getColIdx(), this.getSrcDatas().getDatas().get(next)));
		}
		return datas;
	}

	@Override
	public void clear() {
		super.clear();
		latestSafeInvRequires.clear();
		lockRows.clear();
		lockPos = 0;
	}

	@Override
	public Object getValue(String colLabel, int rowIdx) {
		return super.getValue(colLabel, rowIdx);
	}

	@Override
	public synchronized int fill(RowData data) {
		Object[] row = data.getValues();
		int rowIdx = this.getSrcDatas().getDatas().size();
		for (Entry<String, Integer> entry : this.getColIdx().entrySet()) {
			if (index.containsKey(entry.getKey())) {
				index.get(entry.getKey()).put((Comparable) row[this.getColIdx().get(entry.getKey())], rowIdx);
			}
		}
		this.getSrcDatas().getDatas().add(row);
		return this.getSrcDatas().getDatas().size() - 1;
	}

	@Override
	public ColumnDatas getCol(String colLabel) {
		ColumnDatas col = super.getCol(colLabel);
		col.setRemovedRows(lockRows);
		return col;
	}

	public void lockAll() {
		for (int i = lockPos; i < this.getSrcDatas().getDatas().size(); i++) {
			lockRows.add(i);
		}
		lockPos = this.getSrcDatas().getDatas().size();
	}

	public void lock(Integer rowIdx) {
		lockRows.add(rowIdx);
	}

	public boolean isLock(Integer rowIdx) {
		return lockRows.contains(rowIdx) ? true : false;
	}

	public boolean noLock() {
		return lockRows.isEmpty();
	}


	private void checkStorageRequire(Date requireDate, Date invalidDate,String supplyStorageOrgUnitID, Object[] rowData) {
		RunLogModel runLogModel = runParam.getService(RunLogModel.class); 	
		SafeInvRequire sr = latestSafeInvRequires.get(supplyStorageOrgUnitID);
		if (sr == null ) {
			sr = new SafeInvRequire();
			sr.rowData = rowData;
			if(requireDate.compareTo(runLogModel.getPlanDate()) <= 0 && invalidDate.compareTo(runLogModel.getPlanDate()) >= 0) {
				sr.distance = 0;
			}else {
				sr.distance = Math.abs((int) ((runLogModel.getPlanDate().getTime() - requireDate.getTime()) / 86400000L));
			}
			latestSafeInvRequires.put(supplyStorageOrgUnitID, sr);
		} else {
			int distance = -1;
			if(requireDate.compareTo(runLogModel.getPlanDate()) <= 0 && invalidDate.compareTo(runLogModel.getPlanDate()) >= 0) {
				distance = 0;
			}else {
				distance = Math.abs((int) ((runLogModel.getPlanDate().getTime() - requireDate.getTime()) / 86400000L));
			}
			if (sr.distance > distance) {
				sr.rowData[getColIdx().get(RequireField.EXCEPTIONNUMBER.getName())] = "83";
				sr.rowData[getColIdx().get(RequireField.EXCEPTIONMESSAGE.getName())] =ResManager.loadKDString("安全库存时间范围无效，需求被排除。","RequirementDataTable_8","mmc-mrp-mservice",new Object[0]);
				sr.rowData = rowData;
				sr.distance = distance;
			} else {
				rowData[getColIdx().get(RequireField.EXCEPTIONNUMBER.getName())] = "83";
				rowData[getColIdx().get(RequireField.EXCEPTIONMESSAGE.getName())] = ResManager.loadKDString("安全库存时间范围无效，需求被排除。","RequirementDataTable_8","mmc-mrp-mservice",new Object[0]);
			}
		}
	}
}
