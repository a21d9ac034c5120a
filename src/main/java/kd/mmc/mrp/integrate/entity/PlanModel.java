/*
 * Loads an approved planning scheme through the environment's cache service and exposes its
 * settings to the calculation: run flags, tolerances, delay periods, resource ids and the supply
 * structures derived from them. The constructor registers the instance as a CalEnv service. init
 * must run before most getters because it loads plan, applies a default inventory level, rejects
 * an unapproved scheme and, in initOrgFilters, fills the org sets, the per-demand-org SupplyStruct
 * map and the center-warehouse map. Org configuration is read in one of two layouts: node-detail
 * records reached through the "mul" field, or entries on the scheme that point to stock supply
 * policies and supply definitions. Split strategies, enabled resources, plan tags and the WIP
 * field map are built on first call and then kept in fields.
 */
package kd.mmc.mrp.integrate.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;
import kd.mmc.mrp.common.util.SupplypriorityComparotor;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.fomula.Expr;
import kd.mmc.mrp.framework.fomula.ParseException;
import kd.mmc.mrp.integrate.utils.SnapshotDataIntegrateUtils;
import kd.mmc.mrp.model.PriorityLevelFieldSrcDefine;
import kd.mmc.mrp.model.PrioritySettingDatas;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.StockSetUpEnum;
import kd.mmc.mrp.model.enums.select.PriorityEntryFieldType;
import kd.mmc.mrp.model.enums.status.MRPPlanModelStatus;
import kd.mmc.mrp.model.enums.strategy.BillSplitStrategy;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.struct.InvSupplyStruct;
import kd.mmc.mrp.model.struct.InvWareHouseStruct;
import kd.mmc.mrp.model.struct.MaterialStruct;
import kd.mmc.mrp.model.struct.OrgSupplyStruct;
import kd.mmc.mrp.model.struct.SupplyOrgTypeStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.DynamicPriorityLevelDataTable;
import kd.mpscmm.msplan.mrp.business.helper.PlanViewOrgHelper;

public class PlanModel implements IResDataInfo {

	/**
	 * Scheme record loaded in init; most getters dereference it directly, so they fail if called
	 * before init, while getPlanDataByParam returns its default instead.
	 */
	protected DynamicObject plan;

	/**
	 * Ids of every org met while reading the configuration: demand orgs plus storage, stock,
	 * material and supply orgs. The getter hands out this live set.
	 */
	private HashSet<String> orgs = new HashSet<>();

	/**
	 * One id per demand org row, added as each configuration row is read.
	 */
	private HashSet<String> requirorgs = new HashSet<>();

	/**
	 * Demand orgs plus the orgs from default supply and supply org entries; storage and stock orgs
	 * are not added here.
	 */
	private HashSet<String> supplyorgs = new HashSet<>();

	/**
	 * Keyed by demand org id, plus one extra entry keyed by the plan org id followed by
	 * "pentryentity" that holds the scheme-level priority settings.
	 */
	private HashMap<String, SupplyStruct> priorityRelations = new HashMap<>();

	private HashMap<String, List<InvWareHouseStruct>> centerWarehouse = new HashMap<>();

	/**
	 * Stays null until getStrategys first builds it; maps bill type id to split strategy.
	 */
	private HashMap<String, BillSplitStrategy> strategys;

	private HashMap<Integer, String> attr2BillType = new HashMap<>();

	private CalEnv env;

	/**
	 * The scheme's "scentryentity" rows, sorted in place by init; getSupplyPrioritys walks them in
	 * that sorted order.
	 */
	private DynamicObjectCollection resPrioritys;
	/**
	 * 作为需求方参与计算的资源Id
	 */
	private HashSet<String> enabledRequires;

	/**
	 * Built on first call to getEnabledSupplys from "scentryentity" rows whose entryisscmrpoperat
	 * flag is set.
	 */
	private HashSet<String> enabledSupplys;

	private List<Long> allPlanTags;
	/**
	 * 在制类供给字段对应需求字段的映射
	 */
	private Map<String, String> wipSupply2Require = new HashMap<>();

	/**
	 * Registering in the constructor lets other components reach this model through
	 * env.getService(PlanModel.class) before init has run.
	 */
	public PlanModel(CalEnv env) {
		this.env = env;
		this.env.addService(PlanModel.class, this);
	}

	/**
	 * RunLogModel and CacheDatas must already be registered in env, since init reads the plan id
	 * and entity name from the first and loads the record through the second.
	 */
	public void init() {
		RunLogModel runLogModel = this.env.getService(RunLogModel.class);
		CacheDatas cacheDatas = this.env.getService(CacheDatas.class);
		Long planId = runLogModel.getPlanId();
		String planEntity = runLogModel.getPlanEntity();
		this.plan = cacheDatas.reloadDataById(planEntity, planId);
		// 设置缺省的库存水平
		setDefaultInvlevel();
		// 判断方案模型
		if (!MRPPlanModelStatus.APPROVED.getValue().equals(this.plan.getString("status"))) {
			throw new MRPBizException(Errors.getUnapprovedPlan(), this.plan.getString("number"));
		}
		initOrgFilters();
		initAttr2BillType();
		// Sorting after initOrgFilters fixes the row order that getSupplyPrioritys(String) uses to
		// pick the first matching row.
		getResPrioritys().sort(new SupplypriorityComparotor());
	}

	/**
	 * 启用库存水位计算参数时：
	 * 如果启用再订货点或最大最小库存，为方案设置库存水平（未指定时自动匹配默认的）
	 * 未启用时，只允许运行mrp或mps
	 */
	private void setDefaultInvlevel() {
		// The config value is unboxed by the if, so INV_LEVEL_CALC must resolve to a non-null
		// Boolean.
		Boolean invLevelStart = this.env.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);
		env.createLogRecorder();
		if (invLevelStart) {
			// 获取可再订货点或最大最小库存参数
			boolean isReorderpoint = isReorderPoint();
			boolean isMaxminInv = isMaxMinInventory();
			if (isReorderpoint || isMaxminInv) {
				// 获取方案的库存水平，未指定时按方案组织匹配默认的
				Long invlevelId = this.getInvLevel();
				if (invlevelId != null && invlevelId > 0) {
					DynamicObject invLevelObj = BusinessDataServiceHelper.loadSingle(invlevelId, "msplan_invlevel");
					this.plan.set("invlevel", invLevelObj);
				}
			}
		} else {
			// With inventory-level calculation off, a run is allowed only if it includes MRP or
			// MPS; a run made only of reorder point or max-min inventory is rejected.
			IMRPEnvProvider ctx = (IMRPEnvProvider) this.env;
			if (ctx.isMRP() || ctx.isMPS()) {
				return;
			}
			throw new KDBizException(ResManager.loadKDString(
					"未启用库存水位计算参数，不能只运行再订货点或最大最小库存计算。",
					"PlanModel_1", "mmc-mrp-mservice", new Object[0]));
		}
	}

	/**
	 * Cached after the first call; yields an empty list when the scheme has no "plantags" property
	 * or its value is not a collection.
	 */
	public List<Long> getAllPlanTags() {
		if (allPlanTags != null) {
			return allPlanTags;
		}
		List<Long> list = new ArrayList<>(0);
		Object value = getPlanDataByParam("plantags");
		if (value instanceof DynamicObjectCollection) {
			list = new ArrayList<>(((DynamicObjectCollection) value).size());
			for (DynamicObject data : ((DynamicObjectCollection) value)) {
				// Rows of a multi-basedata collection carry the referenced id in fbasedataid_id.
				Long planTagId = data.getLong("fbasedataid_id");
				list.add(planTagId);
			}
		}

		this.allPlanTags = list;
		return list;
	}

	public PriorityLevelCalcMode getPriorityLevelCalcMode() {
		String cm = this.plan.getString("computemode");
		return PriorityLevelCalcMode.parse(cm);
	}

	public PriorityLevelApplyType getPriorityLevelApplyType() {
		String appmode = (String) this.plan.get("appmode");
		return PriorityLevelApplyType.parse(appmode);
	}

	public Object getTolerOfForward() {
		return this.plan.get("earlytoler");
	}

	public Object getTolerOfDelay() {
		return this.plan.get("delaytoler");
	}

	public int getPlanOutLook() {
		return this.plan.getInt("planoutlook");
	}

	public Object advanceAdjustPeriod() {
		return this.plan.get("allowleadtime");
	}

	public Object delayAdjustPeriod() {
		return this.plan.get("allowdelaytime");
	}

	/**
	 * 需求方库存管理延后期
	 */
	public int requireDelayPeriod() {
		// Returns -1 when "outofdate" is "1" in any case, otherwise the "day" value; for example
		// outofdate "0" and day 3 gives 3.
		if ("1".equalsIgnoreCase(this.plan.getString("outofdate"))) {
			return -1;
		}
		return this.plan.getInt("day");
	}

	/**
	 * 供给方库存管理延后期
	 */
	public int supplyDelayPeriod() {
		// Same rule for the supply side using "scoutofdate" and "scday".
		if ("1".equalsIgnoreCase(this.plan.getString("scoutofdate"))) {
			return -1;
		}
		return this.plan.getInt("scday");
	}

	public Long getCompOrgId() {
		return 0L;
	}

	public String getPlanOrgId() {
		// Fails if the scheme has no createorg; the id is returned as a string and parsed back to
		// Long where needed.
		return this.plan.getDynamicObject("createorg").getString("id");
	}

	public boolean isScrapRation() {
		return this.plan.getBoolean("islossrate");
	}

	public boolean isYield() {
		return this.plan.getBoolean("isyield");
	}

	public boolean isReplace() {
		return this.plan.getBoolean("isreplace");
	}

	public String getAdjustEffectSet() {
		return this.plan.getString("adjusteffectset");
	}

	public boolean isMRP() {
		return this.plan.getBoolean("ismrp");
	}

	public boolean isMPS() {
		return this.plan.getBoolean("ismps");
	}

	public boolean isReorderPoint() {
		return this.plan.getBoolean("isreorderpoint");
	}

	public boolean isMaxMinInventory() {
		return this.plan.getBoolean("hiloinv");
	}

	public Long getInvLevel() {
		Boolean invLevelStart = this.env.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);
		if (invLevelStart) {
			IDataEntityType dataEntityType = this.plan.getDataEntityType();
			// Some scheme entity types lack an invlevel field; those return null instead of
			// failing on get.
			boolean exist = dataEntityType.getProperties().containsKey("invlevel");
			if (!exist) {
				return null;
			}
			DynamicObject invDyn = this.plan.getDynamicObject("invlevel");
			if (invDyn == null) {
				// 自动匹配默认的
				return getDefaultInvlevelId();
			}
			return invDyn.getLong("id");
		}
		return null;
	}

	private Long getDefaultInvlevelId() {
		// Scans inventory levels with status "C", enable '1' and type "A". A row whose createorg
		// equals the plan org is returned at once. Otherwise a ctrlstrategy "5" row becomes the
		// candidate, with later such rows replacing earlier ones, and a ctrlstrategy "6" row is
		// checked only while no candidate exists. Example: rows strategy 6 (plan org in scope)
		// then strategy 5 give the strategy-5 row's id.
		String ctrlView = PlanViewOrgHelper.getCtrlViewByEntityType("msplan_invlevel");
		Long planOrgId = Long.parseLong(this.getPlanOrgId());
		QFilter statusFilter = new QFilter("status", "=", "C");
		QFilter enableFilter = new QFilter("enable", "=", '1');
		QFilter typeFilter = new QFilter("type", "=", "A");
		Long resultId = null;
		// try-with-resources closes the DataSet on the early return inside the loop as well.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("PlanModel",
				"msplan_invlevel",
				"id,createorg,ctrlstrategy",
				new QFilter[] { statusFilter, enableFilter, typeFilter }, null)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				// A null createorg becomes 0, which can match only a plan org id of 0.
				Long createorg = 0L;
				if (row.get("createorg") != null) {
					createorg = row.getLong("createorg");
				}
				// 判断方案组织是否与库存水位的创建组织一致
				if (planOrgId.equals(createorg)) {
					return row.getLong("id");
				}
				// 控制策略为5时作为候选
				if (row.get("ctrlstrategy") != null && "5".equals(row.getString("ctrlstrategy"))) {
					resultId = row.getLong("id");
				}
				// 控制策略为6且尚无候选时，方案组织在创建组织的上下级范围内则作为候选
				if (resultId == null && row.get("ctrlstrategy") != null && "6".equals(row.getString("ctrlstrategy"))) {
					// The scope is the union of the create org's superiors and subordinates under
					// the control view of msplan_invlevel.
					Set<Long> orgSet = new HashSet<>(16);
					// 获取上级组织
					List<Long> superOrgs = OrgUnitServiceHelper.getAllSuperiorOrgs(ctrlView, createorg);
					List<Long> orgList = new ArrayList<>(2);
					orgList.add(createorg);
					// 获取下级组织
					List<Long> subOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(ctrlView,
							orgList, true);
					addScopeOrgs(orgSet, superOrgs);
					addScopeOrgs(orgSet, subOrgs);
					if (orgSet.contains(planOrgId)) {
						resultId = row.getLong("id");
					}
				}
			}
			return resultId;
		}
	}

	/**
	 * Adds every id of the given list, whether it holds superiors or subordinates.
	 */
	private void addScopeOrgs(Set<Long> orgSet, List<Long> scopeOrgs) {
		for (Long org : scopeOrgs) {
			orgSet.add(org);
		}
	}

	public OORBillResolveStrategy getOORDataResolveStrategy() {
		return OORBillResolveStrategy.parse(this.plan.getString("outofrange"));
	}

	public boolean isStandardPart() {
		return this.plan.getBoolean("iscommon");
	}

	public boolean isSpecialPart() {
		return this.plan.getBoolean("iscustomize");
	}

	public boolean isChoosablePart() {
		return this.plan.getBoolean("isselection");
	}

	public boolean isUnrecongnisePart() {
		return this.plan.getBoolean("isnotsetup");
	}

	public boolean isCenterWarehouse() {
		// The property check makes schemes without the field return false rather than fail on
		// getBoolean.
		return planGramHasProperty("iscenterwarehouse") && this.plan.getBoolean("iscenterwarehouse");
	}

	public boolean isReserve() {
		return planGramHasProperty("isreserve") && this.plan.getBoolean("isreserve");
	}

	public String getReleaseMode() {
		// Yields "" when the scheme lacks the field; a present field is cast to String as stored.
		return (String) getPlanDataByParam("releasemode", "");
	}

	public String getOcpWeakReserve() {
		return (String) getPlanDataByParam("ocpweakreserve", "");
	}

	/**
	 * 是否具备属性
	 * 
	 * @param prop 属性标识
	 * @return 是否具有属性
	 */
	private boolean planGramHasProperty(String prop) {
		DataEntityPropertyCollection depc = this.plan.getDataEntityType().getProperties();
		return depc.containsKey(prop);
	}

	public Object getPlanDataByParam(String param) {
		return getPlanDataByParam(param, null);
	}

	/**
	 * A null plan or a missing property yields defaultValue; a present property yields its stored
	 * value even when that is null.
	 */
	public Object getPlanDataByParam(String param, Object defaultValue) {
		if (this.plan == null) {
			return defaultValue;
		}
		if (planGramHasProperty(param)) {
			return this.plan.get(param);
		}
		return defaultValue;
	}

	/**
	 * Throws if any row lacks a bill type; a bill type on several rows keeps the strategy of the
	 * last one.
	 */
	private void initStrategys() {
		this.strategys = new HashMap<>();
		DynamicObjectCollection entrys = this.plan.getDynamicObjectCollection("rearentryentity");
		for (DynamicObject e : entrys) {
			DynamicObject billType = e.getDynamicObject("entryentitytype");
			if (billType == null) {
				throw new KDBizException(Errors.getPlanAdjustStrategyIsnullError(),
						new Object[] { this.plan.getString("number") });
			}
			String bt = billType.getString("id");
			BillSplitStrategy bs = BillSplitStrategy.parseString(e.getString("adjuststrategy"));
			this.strategys.put(bt, bs);
		}
	}

	/**
	 * Built lazily, so the entry check in initStrategys first runs on the first call here, not
	 * during init.
	 */
	public HashMap<String, BillSplitStrategy> getStrategys() {
		if (strategys == null) {
			initStrategys();
		}
		return this.strategys;
	}

	private void initAttr2BillType() {
	}

	public HashMap<Integer, String> getAttr2BillType() {
		return this.attr2BillType;
	}

	/**
	 * These getters return the live sets, so callers' changes are seen by every other user of this
	 * model.
	 */
	public HashSet<String> getOrgs() {
		return this.orgs;
	}

	public HashSet<String> getRequirorgs() {
		return this.requirorgs;
	}

	public HashSet<String> getSupplyorgs() {
		return this.supplyorgs;
	}

	public HashMap<String, SupplyStruct> getPriorityRelations() {
		return this.priorityRelations;
	}

	/**
	 * Picks the supply org type for material mId: the first type whose supply orgs list mId, else
	 * the first default type met, else the key "". Example: types A (default, no materials) then B
	 * (lists mId) gives B; if no type lists mId it gives A. Fails if requireOrg has no entry in
	 * priorityRelations.
	 */
	public SupplyOrgTypeStruct getSupplyOrgTypeRelations(String requireOrg, String mId) {
		SupplyStruct supplyStruct = this.priorityRelations.get(requireOrg);
		String type = "";
		boolean isExist = false;
		for (Map.Entry<String, SupplyOrgTypeStruct> entry : supplyStruct.getOrgSupplys().entrySet()) {
			String typeId = entry.getKey();
			SupplyOrgTypeStruct supplyOrgTypeStruct = entry.getValue();
			// Only fills the default while no type is set yet, so a later material match still
			// overrides it.
			if ("".equals(type) && supplyOrgTypeStruct.getIsDefault()) {
				type = typeId;
			}
			for (Map.Entry<String, OrgSupplyStruct> orgEntry : supplyOrgTypeStruct.getMap().entrySet()) {
				OrgSupplyStruct orgSupplyStruct = orgEntry.getValue();
				if (orgSupplyStruct.getMaterialIds().contains(mId)) {
					type = typeId;
					isExist = true;
					break;
				}
			}
			if (isExist) {
				break;
			}
		}
		return supplyStruct.getOrgSupplys().get(type);
	}

	public HashMap<String, List<InvWareHouseStruct>> getCenterWarehouse() {
		return this.centerWarehouse;
	}

	/**
	 * Both layouts fill the same fields: demand org sets, a SupplyStruct per demand org with stock
	 * types and statuses, storage ratios, warehouses, material overrides and supply org types.
	 * Warehouses that qualify as center warehouses are collected along the way and grouped only
	 * after all rows are read.
	 */
	private void initOrgFilters() {
		ORM orm = ORM.create();
		CacheDatas cacheDatas = this.env.getService(CacheDatas.class);
		boolean isnew = getIsNew();
		List<InvSupplyStruct> centerWarehouseAwareSupplyOrgs = new ArrayList<>();
		if (isnew) {
			// Holds a Base64-serialized collection of demand org ids used as the "in" filter on
			// node details.
			Object orgrangid = this.plan.get("orgrangid_tag");
			List<Long> list = new ArrayList<>(8);
			List<QFilter> qlist = new ArrayList<>(8);
			String mulid = this.plan.getDynamicObject("mul").getString("id");
			QFilter qFilter_enable = new QFilter("enable", "=", "1");
			QFilter qFilter_par = new QFilter("parentdnyid", "=", mulid);
			qlist.add(qFilter_enable);
			qlist.add(qFilter_par);
			if (orgrangid != null && !orgrangid.toString().isEmpty()) {
				list.addAll((Collection) SerializationUtils.deSerializeFromBase64(orgrangid.toString()));
			}
			qlist.add(new QFilter("demandorg", "in", list));
			Map<Object, DynamicObject> nodeDetails = BusinessDataServiceHelper.loadFromCache("mrp_nodedetails", qlist.toArray(new QFilter[qlist.size()]));
			for (Map.Entry<Object, DynamicObject> mapEntry : nodeDetails.entrySet()) {
				DynamicObject nodeDetail = mapEntry.getValue();
				SupplyStruct struct = new SupplyStruct();
				String orgId = nodeDetail.getDynamicObject("stockdemandorg").getString("id");
				this.orgs.add(String.valueOf(orgId));
				this.requirorgs.add(String.valueOf(orgId));
				this.supplyorgs.add(String.valueOf(orgId));
				// The struct is registered before it is filled; later steps fill it through the
				// same reference.
				this.priorityRelations.put(String.valueOf(orgId), struct);
				DynamicObjectCollection entrys = nodeDetail.getDynamicObjectCollection("stocksorgentrentryentity");
				struct.setBodtime(nodeDetail.getInt("bodtime"));
				String stocksetup = nodeDetail.getString("stocksetup");
				struct.setStockSetUp(stocksetup);

				MulBasedataDynamicObjectCollection stocktypes = (MulBasedataDynamicObjectCollection) nodeDetail
						.get("stocktype");
				MulBasedataDynamicObjectCollection stockstatus = (MulBasedataDynamicObjectCollection) nodeDetail
						.get("stockstatus");
				// Unlike the other layout, every listed stock type and status is taken without an
				// MRP flag check; an empty collection adds nothing.
				if (stocktypes == null || stocktypes.size() == 0) {
				} else {
					for (DynamicObject stocktype : stocktypes) {
						struct.getStockTypes().add(stocktype.getString("fbasedataid_id"));
					}
				}
				if (stockstatus == null || stockstatus.size() == 0) {
				} else {
					for (DynamicObject stockstatu : stockstatus) {
						struct.getStockStatus().add(stockstatu.getString("fbasedataid_id"));
					}
				}
				// Storage org rows carry the org's priority and ratio; a repeated org keeps the
				// last row.
				for (int j = 0; j < entrys.size(); j++) {
					DynamicObject e = entrys.get(j);
					String supplyOrgId = e.getDynamicObject("storageorg").getString("id");
					this.orgs.add(supplyOrgId);
					InvSupplyStruct inv = new InvSupplyStruct();
					inv.setPriority(e.getBigDecimal("priority"));
					inv.setRatio(e.getBigDecimal("stockscale"));
					struct.getInvSupplys().put(supplyOrgId, inv);
				}
				for (DynamicObject e : nodeDetail.getDynamicObjectCollection("stocksetupentryentity")) {
					InvWareHouseStruct ware = new InvWareHouseStruct();
					String supplyOrgId = e.getDynamicObject("stockorg").getString("id");
					this.orgs.add(supplyOrgId);
					String wareHouseId = (e.getDynamicObject("stocknumber") == null) ? null
							: e.getDynamicObject("stocknumber").getString("id");
					String locationId = (e.getDynamicObject("stockindex") == null) ? null
							: e.getDynamicObject("stockindex").getString("id");
					ware.setPriority(e.getBigDecimal("supplypriority"));
					ware.setWarehouseId(wareHouseId);
					ware.setLocationId(locationId);
					ware.setWasteWH(e.getBoolean("wastewarehouse"));
					// Creates an InvSupplyStruct with zero priority and ratio if the stock org had
					// no storage row.
					InvSupplyStruct inv = getOrCreateInvStruct(struct, supplyOrgId);
					// The first warehouse row with priority zero or less becomes the org's center
					// warehouse unless stocksetup is IS_NOT_MRP_WAREHOUSE; later such rows do not
					// replace it. Example: priorities 0, 1, 2 make the 0 row central and the
					// others its fed warehouses. A null priority fails in compareTo.
					if (!inv.isContainsCenterWarehouse() && BigDecimal.ZERO.compareTo(ware.getPriority()) >= 0
							&& !StockSetUpEnum.IS_NOT_MRP_WAREHOUSE.getValue().equalsIgnoreCase(stocksetup)) {
						inv.setContainsCenterWarehouse(true);
						inv.setCenterWarehouseId(ware.getWarehouseId());
						inv.setCenterLocationId(ware.getLocationId());
						centerWarehouseAwareSupplyOrgs.add(inv);
					}
					inv.getInvWareHouses().add(ware);
				}
				entrys = nodeDetail.getDynamicObjectCollection("materialsetup");
				initMaterialSet(entrys, struct);
				DynamicObject netDyn = nodeDetail.getDynamicObject("demandorg");
				if (netDyn != null) {
					// A fresh id per node record keys its default supply type, so default types of
					// different nodes never share a key.
					String defTypeId = getGlobalId();
					entrys = nodeDetail.getDynamicObjectCollection("defaultsupply");
					for (int j = 0; j < entrys.size(); j++) {
						DynamicObject e = entrys.get(j);
						String supplyOrgId = e.getDynamicObject("defaultsupplyorg").getString("id");
						this.orgs.add(supplyOrgId);
						this.supplyorgs.add(supplyOrgId);
						// All default supply rows of one node share one struct under defTypeId,
						// each supply org adding its own entry.
						SupplyOrgTypeStruct defsots = struct.getOrgSupplys()
								.get(defTypeId);
						if (defsots == null) {
							defsots = new SupplyOrgTypeStruct();
						}
						defsots.setIsDefault(Boolean.TRUE);
						// Passing false stores no material ids, so getSupplyOrgTypeRelations
						// reaches this type only through its default flag.
						initSupplyOrgType_new(defsots, nodeDetail, e.getString("defaultsupplyrule"),
								e.getBigDecimal("supplyratio"), defTypeId, supplyOrgId, false);
						struct.getOrgSupplys().put(defTypeId, defsots);
					}
					// Rows are grouped by supply org group; new groups are not default and their
					// material ids come from "materialentryentity" rows of the same group.
					entrys = nodeDetail.getDynamicObjectCollection("supplyorgentryentity");
					for (int j = 0; j < entrys.size(); j++) {
						DynamicObject e = entrys.get(j);
						String supplyOrgId = e.getDynamicObject("supplyorg").getString("id");
						this.orgs.add(supplyOrgId);
						this.supplyorgs.add(supplyOrgId);
						String typeId = e.getDynamicObject("ssupplyorggroup").getString("id");
						SupplyOrgTypeStruct sots = struct.getOrgSupplys().get(typeId);
						if (sots == null) {
							sots = new SupplyOrgTypeStruct();
							sots.setIsDefault(Boolean.FALSE);
							initSupplyOrgType_new(sots, nodeDetail, e.getString("supplyrule"),
									e.getBigDecimal("supplyproportion"), typeId, supplyOrgId, true);
							struct.getOrgSupplys().put(typeId, sots);
						} else {
							initSupplyOrgType_new(sots, nodeDetail, e.getString("supplyrule"),
									e.getBigDecimal("supplyproportion"), typeId, supplyOrgId, true);
						}
					}
				}
				// Protected hook, called once per configuration row; it does nothing in this
				// class.
				initReqiurePrioritySettings(nodeDetail, struct);
			}
		} else {
			DynamicObjectCollection orgs = this.plan.getDynamicObjectCollection("orgentryentity");
			for (DynamicObject org : orgs) {
				SupplyStruct struct = new SupplyStruct();
				DynamicObject rOrg = org.getDynamicObject("entrydemandorg");
				String orgId = rOrg.getString("id");
				this.orgs.add(orgId);
				this.requirorgs.add(orgId);
				this.supplyorgs.add(orgId);
				this.priorityRelations.put(orgId, struct);
				DynamicObject invStrategy = org.getDynamicObject("entryinvstrategy");
				DynamicObject is = cacheDatas.reloadDataById("mrp_stocksupply_policy", invStrategy.getLong("id"));
				DynamicObjectCollection entrys = is.getDynamicObjectCollection("entryentity");
				struct.setBodtime(is.getInt("bodtime"));
				String stocksetup = is.getString("stocksetup");
				struct.setStockSetUp(stocksetup);
				// Only stock types flagged ismrp and present are kept.
				for (DynamicObject entry : is.getDynamicObjectCollection("stockstypeentity")) {
					DynamicObject stocktype = entry.getDynamicObject("stocktype");
					boolean isMrp = entry.getBoolean("ismrp");
					if (!isMrp || stocktype == null) {
						continue;
					}
					struct.getStockTypes().add(stocktype.getString("id"));
				}
				// Statuses follow the same rule through "stocktype1" and "ismrp1".
				for (DynamicObject entry : is.getDynamicObjectCollection("entryentity2")) {
					DynamicObject stockstatus = entry.getDynamicObject("stocktype1");
					boolean isMrp = entry.getBoolean("ismrp1");
					if (!isMrp || stockstatus == null) {
						continue;
					}
					struct.getStockStatus().add(stockstatus.getString("id"));
				}
				for (int j = 0; j < entrys.size(); j++) {
					DynamicObject e = entrys.get(j);
					String supplyOrgId = e.getDynamicObject("storageorg").getString("id");
					this.orgs.add(supplyOrgId);
					InvSupplyStruct inv = new InvSupplyStruct();
					inv.setPriority(e.getBigDecimal("priority"));
					inv.setRatio(e.getBigDecimal("stockscale"));
					struct.getInvSupplys().put(supplyOrgId, inv);
				}
				for (DynamicObject e : is.getDynamicObjectCollection("stocksetupentry")) {
					InvWareHouseStruct ware = new InvWareHouseStruct();
					String supplyOrgId = e.getDynamicObject("stockorg").getString("id");
					this.orgs.add(supplyOrgId);
					String wareHouseId = (e.getDynamicObject("stocknumber") == null) ? null
							: e.getDynamicObject("stocknumber").getString("id");
					String locationId = (e.getDynamicObject("stockindex") == null) ? null
							: e.getDynamicObject("stockindex").getString("id");
					ware.setPriority(e.getBigDecimal("supplypriority"));
					ware.setWarehouseId(wareHouseId);
					ware.setLocationId(locationId);
					ware.setWasteWH(e.getBoolean("wastewarehouse"));
					InvSupplyStruct inv = getOrCreateInvStruct(struct, supplyOrgId);
					if (!inv.isContainsCenterWarehouse() && BigDecimal.ZERO.compareTo(ware.getPriority()) >= 0
							&& !StockSetUpEnum.IS_NOT_MRP_WAREHOUSE.getValue().equalsIgnoreCase(stocksetup)) {
						inv.setContainsCenterWarehouse(true);
						inv.setCenterWarehouseId(ware.getWarehouseId());
						inv.setCenterLocationId(ware.getLocationId());
						centerWarehouseAwareSupplyOrgs.add(inv);
					}
					inv.getInvWareHouses().add(ware);
				}
				entrys = is.getDynamicObjectCollection("materialsetup");
				initMaterialSet(entrys, struct);
				// The supply definition is read from cache data when available, else queried
				// directly through ORM with the same fields and id filter.
				DynamicObject netDyn = org.getDynamicObject("entrysupplynet");
				if (netDyn != null) {
					long netId = netDyn.getLong("id");
					String fields = "id,defsupplytype.id,orgentry.id,orgentry.supplyorg.id,orgentry.supplyorgtype.id,orgentry.supplyrule,orgentry.supplyproportion,materialentry.id, materialentry.material.id,materialentry.supplytype.id";
					QFilter[] filters = { new QFilter("id", "=", netId) };
					DataSet cds = cacheDatas.loadCacheDatas("mrp_definitionsupply", fields, filters);
					DynamicObject sn;
					if (cds != null) {
						DynamicObjectCollection c = SnapshotDataIntegrateUtils.wrap(
								SnapshotDataIntegrateUtils.wrap(cds), "mrp_definitionsupply", cacheDatas.getEntityTypeCache(),
								1);
						// Takes the first wrapped row, so the cached data must contain the
						// definition.
						sn = c.get(0);
						cds.close();
					} else {
						sn = orm.queryOne("mrp_definitionsupply", fields, filters);
					}
					// May be null when the definition has no default type; the loop then makes the
					// first type met the default.
					String defTypeId = DynamicObjDataUtil.getDynamicObjectStringData(sn.getDynamicObject("defsupplytype"), "id");
					entrys = sn.getDynamicObjectCollection("orgentry");
					for (int j = 0; j < entrys.size(); j++) {
						DynamicObject e = entrys.get(j);
						String supplyOrgId = e.getDynamicObject("supplyorg").getString("id");
						this.orgs.add(supplyOrgId);
						this.supplyorgs.add(supplyOrgId);
						String typeId = e.getDynamicObject("supplyorgtype").getString("id");
						SupplyOrgTypeStruct sots = struct.getOrgSupplys().get(typeId);
						if (sots == null) {
							sots = new SupplyOrgTypeStruct();
							// Example: no defsupplytype and rows of types T1, T2, T1 make T1
							// default, T2 not default, and the second T1 row joins the existing T1
							// struct.
							if (defTypeId == null) {
								defTypeId = typeId;
							}
							if (typeId.equals(defTypeId)) {
								sots.setIsDefault(Boolean.TRUE);
							} else {
								sots.setIsDefault(Boolean.FALSE);
							}
							initSupplyOrgType(sots, sn, e.getString("supplyrule"),
									e.getBigDecimal("supplyproportion"), typeId, supplyOrgId);
							struct.getOrgSupplys().put(typeId, sots);
						} else {
							initSupplyOrgType(sots, sn, e.getString("supplyrule"),
									e.getBigDecimal("supplyproportion"), typeId, supplyOrgId);
						}
					}
				}
				initReqiurePrioritySettings(org, struct);
			}
		}
		// Scheme-level priorities are stored apart from demand orgs; for plan org "100" the key is
		// "100pentryentity".
		SupplyStruct struct = new SupplyStruct();
		this.priorityRelations.put(getPlanOrgId() + "pentryentity", struct);
		initPlanPrioritySettings(this.plan, struct);
		// 保存中心仓信息
		initCenterWarehouseAwareSupplyOrgs(centerWarehouseAwareSupplyOrgs);
	}

	/**
	 * Returns a newly generated platform global long id as a string.
	 */
	private String getGlobalId() {
		return String.valueOf(DB.genGlobalLongId());
	}

	/**
	 * True only when the scheme type has a "mul" property and it holds a record; that selects the
	 * node-detail layout.
	 */
	private boolean getIsNew() {
		Object containMul = getPlanDataByParam("mul");
		if (containMul != null) {
			DynamicObject mul = this.plan.getDynamicObject("mul");
			if (mul != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Supply orgs that share a center warehouse and location append to the same list, so it can
	 * hold warehouses from several orgs.
	 */
	private void initCenterWarehouseAwareSupplyOrgs(List<InvSupplyStruct> centerWarehouseAwareSupplyOrgs) {
		for (InvSupplyStruct iss : centerWarehouseAwareSupplyOrgs) {
			String key = String.format("%s\1%s", new Object[] { iss.getCenterWarehouseId(),
					(iss.getCenterLocationId() == null) ? "" : iss.getCenterLocationId() });
			List<InvWareHouseStruct> centerWhs = this.centerWarehouse.computeIfAbsent(key,
					k -> new ArrayList<>(iss.getInvWareHouses().size() - 1));
			for (InvWareHouseStruct iwhs : iss.getInvWareHouses()) {
				// Warehouses with priority zero or less, the center warehouse among them, are left
				// out.
				if (BigDecimal.ZERO.compareTo(iwhs.getPriority()) >= 0)
					continue;
				centerWhs.add(iwhs);
			}
		}
	}

	/**
	 * Used by the old layout; every type, the default one included, collects the materials
	 * assigned to it in the definition.
	 */
	private void initSupplyOrgType(SupplyOrgTypeStruct sots, DynamicObject sn, String supplyrule, BigDecimal ratio,
			String typeId, String supplyOrgId) {
		OrgSupplyStruct oss = new OrgSupplyStruct();
		BillSupplyStrategy bs = BillSupplyStrategy.parseString(supplyrule);
		oss.setRatio(ratio);
		oss.setStrategy(bs);
		setMaterialIds(sn, oss, typeId);
		// A supply org repeated within one type keeps the last rule and ratio.
		sots.getMap().put(supplyOrgId, oss);
	}

	private void initSupplyOrgType_new(SupplyOrgTypeStruct sots, DynamicObject sn, String supplyrule,
			BigDecimal ratio, String typeId, String supplyOrgId, boolean isSetMaterial) {
		OrgSupplyStruct oss = new OrgSupplyStruct();
		BillSupplyStrategy bs = BillSupplyStrategy.parseString(supplyrule);
		oss.setRatio(ratio);
		oss.setStrategy(bs);
		if (isSetMaterial) {
			setMaterialIds_new(sn, oss, typeId);
		}
		sots.getMap().put(supplyOrgId, oss);
	}

	/**
	 * Per-material overrides are stored under the material org's InvSupplyStruct; a material
	 * repeated within one org keeps the last row.
	 */
	private void initMaterialSet(DynamicObjectCollection entrys, SupplyStruct struct) {
		for (DynamicObject e : entrys) {
			String supplyOrgId = e.getDynamicObject("materialorg").getString("id");
			this.orgs.add(supplyOrgId);
			String materialId = e.getDynamicObject("materiel").getString("id");
			DynamicObject warehouse = e.getDynamicObject("stock");
			String warehouseId = (warehouse == null) ? null : warehouse.getString("id");
			DynamicObject location = e.getDynamicObject("stockindexs");
			String locationId = (location == null) ? null : location.getString("id");
			InvSupplyStruct inv = getOrCreateInvStruct(struct, supplyOrgId);
			MaterialStruct m = new MaterialStruct();
			m.setWarehouseId(warehouseId);
			m.setLocationId(locationId);
			m.setPriority(e.getBigDecimal("prioritylevel"));
			m.setRatio(e.getBigDecimal("stockratio"));
			inv.getMaterials().put(materialId, m);
		}
	}

	/**
	 * Get-or-create: a new entry starts with zero priority and zero ratio.
	 */
	private InvSupplyStruct getOrCreateInvStruct(SupplyStruct struct, String supplyOrgId) {
		InvSupplyStruct inv = struct.getInvSupplys().get(supplyOrgId);
		if (inv == null) {
			inv = new InvSupplyStruct();
			inv.setPriority(BigDecimal.ZERO);
			inv.setRatio(BigDecimal.ZERO);
			struct.getInvSupplys().put(supplyOrgId, inv);
		}
		return inv;
	}

	/**
	 * A material listed under several types is added to each matching type's set.
	 */
	private void setMaterialIds(DynamicObject sn, OrgSupplyStruct oss, String typeId) {
		DynamicObjectCollection entrys = sn.getDynamicObjectCollection("materialentry");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject e = entrys.get(i);
			String materialId = e.getDynamicObject("material").getString("id");
			String type = e.getDynamicObject("supplytype").getString("id");
			if (type.equals(typeId)) {
				oss.getMaterialIds().add(materialId);
			}
		}
	}

	private void setMaterialIds_new(DynamicObject sn, OrgSupplyStruct oss, String typeId) {
		DynamicObjectCollection entrys = sn.getDynamicObjectCollection("materialentryentity");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject e = entrys.get(i);
			String materialId = e.getDynamicObject("materialnumber").getString("id");
			String type = e.getDynamicObject("msupplyorggroup").getString("id");
			if (type.equals(typeId)) {
				oss.getMaterialIds().add(materialId);
			}
		}
	}

	/**
	 * Protected hook for per-row demand priorities; it does nothing in this class.
	 */
	protected void initReqiurePrioritySettings(DynamicObject orgRow, SupplyStruct struct) {
	}

	/**
	 * Groups the scheme's "pentryentity" rows by priority type, reloading each type once through
	 * the cache, and builds one PrioritySettingDatas per type. Each factor of the type that has a
	 * matching setting row gets index columns named with a running counter. Example: factors DATE
	 * then ENTITY give fcombounit0, fstartdate0, fenddate0 and then fpriority1.
	 */
	protected void initPlanPrioritySettings(DynamicObject plangram, SupplyStruct struct) {
		CacheDatas cacheDatas = this.env.getService(CacheDatas.class);
		DynamicObjectCollection settings = plangram.getDynamicObjectCollection("pentryentity");
		Map<String, DynamicObject> id2pt = new HashMap<>(4);
		Map<String, DynamicObject> type2Relation = new HashMap<>(4);
		// 建立优先级类型与关联字段的映射
		for (DynamicObject relation : settings) {
			DynamicObject pt = relation.getDynamicObject("pentrytypename");
			if (pt == null)
				continue;
			String id = pt.getString("id");
			if (!id2pt.containsKey(id)) {
				pt = cacheDatas.reloadDataById("mrp_priority_type", pt.getLong("id"));
				id2pt.put(id, pt);
			}
			// The lookup key is type id and element type; a repeated pair keeps the last row.
			type2Relation.put(String.format("%s-%s", new Object[] { id, relation.getString("pentryelementtype") }),
					relation);
		}
		// 建立Struct对象
		for (Map.Entry<String, DynamicObject> entry : id2pt.entrySet()) {
			PrioritySettingDatas requirePriority = new PrioritySettingDatas();
			struct.getRequirePrioritys().add(requirePriority);
			DynamicObject pt = entry.getValue();
			String id = pt.getString("id");
			DynamicPriorityLevelDataTable priotityTable = new DynamicPriorityLevelDataTable(this.env, id);
			requirePriority.setRefTbl(priotityTable);
			requirePriority.setRelations(new ArrayList<>());
			DynamicObjectCollection pentrys = pt.getDynamicObjectCollection("entryentity");
			// Reset for each priority type; skipped factors use no column number.
			int colCount = 0;
			for (DynamicObject factor : pentrys) {
				PriorityEntryFieldType ft = PriorityEntryFieldType.parseString(factor.getString("elementtype"));
				if (ft == null)
					continue;
				DynamicObject relation = type2Relation.get(String.format("%s-%s", new Object[] { id, ft.getValue() }));
				if (relation == null)
					continue;
				PriorityLevelFieldSrcDefine define = new PriorityLevelFieldSrcDefine();
				define.setFieldType(ft);
				define.setFullName(relation.getString("pentrydemandlogo"));
				if (!StringUtils.isEmpty(relation.getString("pentryfruncondition"))) {
					try {
						define.setCondition(new Expr(relation.getString("pentryfruncondition")));
					} catch (ParseException e) {
						// A bad condition formula stops the run with FORMULA_PARSE_FAILED carrying
						// the formula text.
						throw new MRPBizException(e,
								new ErrorCode("FORMULA_PARSE_FAILED", relation.getString("pentryfruncondition")));
					}
				}
				switch (Objects.requireNonNull(ft)) {
					case DATE:
						String cycle = "fcombounit" + colCount;
						String start = "fstartdate" + colCount;
						String end = "fenddate" + colCount;
						priotityTable.addIndexCol(cycle);
						priotityTable.addIndexCol(start);
						priotityTable.addIndexCol(end);
						define.setPlanOutlook(getPlanOutLook());
						define.setPriorityStep(factor.getInt("autoprioritystep"));
						define.setDateStep(factor.getInt("autodatestep"));
						define.setRelatedFieldNames(new String[] { cycle, start, end });
						colCount++;
						break;
					case ENTITY:
						String priority = "fpriority" + colCount;
						priotityTable.addIndexCol(priority);
						define.setRelatedFieldNames(new String[] { priority });
						define.setEntityName(factor.getDynamicObject("elementobject").getString("id"));
						colCount++;
						break;
					case NUMBER:
						String material = "fmaterial" + colCount;
						String numStart = "fstartnumber" + colCount;
						String numEnd = "fendnumber" + colCount;
						priotityTable.addIndexCol(material);
						priotityTable.addIndexCol(numStart);
						priotityTable.addIndexCol(numEnd);
						define.setRelatedFieldNames(new String[] { material, numStart, numEnd });
						colCount++;
						break;
					// Other field types add the define with no related columns.
					default:
						break;
				}
				requirePriority.getRelations().add(define);
			}
			// Called once all defines are attached to the settings.
			requirePriority.refresh();
		}
	}

	public DynamicObjectCollection getResPrioritys() {
		if (this.resPrioritys == null) {
			this.resPrioritys = this.plan.getDynamicObjectCollection("scentryentity");
		}
		return this.resPrioritys;
	}

	/**
	 * Lists the priority of each enabled supply resource in sorted row order. The array length is
	 * the number of distinct enabled ids, so it matches the rows only when no resource repeats.
	 */
	public int[] getSupplyPrioritys() {
		HashSet<String> enabledSupplys = getEnabledSupplys();
		int[] prioritys = new int[enabledSupplys.size()];
		int pIdx = 0;
		DynamicObjectCollection resPrioritys = getResPrioritys();
		for (int i = 0; i < resPrioritys.size(); i++) {
			DynamicObject p = resPrioritys.get(i);
			if (!enabledSupplys
					.contains(p.getDynamicObject("resourceregisters").getString("id")))
				continue;
			prioritys[pIdx++] = p.getInt("supplypriority");
		}
		return prioritys;
	}

	/**
	 * An empty id gives 0, an unknown id gives null, otherwise the priority of the first row
	 * matching the id in any case.
	 */
	public Integer getSupplyPrioritys(String resDataId) {
		if (StringUtils.isEmpty(resDataId)) {
			return Integer.valueOf(0);
		}
		DynamicObjectCollection resPrioritys = getResPrioritys();
		for (int i = 0; i < resPrioritys.size(); i++) {
			DynamicObject p = resPrioritys.get(i);
			if (!resDataId.equalsIgnoreCase(
					p.getDynamicObject("resourceregisters").getString("id")))
				continue;
			return Integer.valueOf(p.getInt("supplypriority"));
		}
		return null;
	}

	/**
	 * True when any supply org of the demand org has a center warehouse; unknown orgs give false.
	 */
	public boolean isOnWayTransfer(String orgId) {
		SupplyStruct ss = this.getPriorityRelations().get(orgId);
		if (ss == null || ss.getInvSupplys() == null) {
			return false;
		}
		for (Map.Entry<String, InvSupplyStruct> item : ss.getInvSupplys().entrySet()) {
			if (item.getValue().isContainsCenterWarehouse()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Built once from "entryentity" rows with entryismrpoperat set.
	 */
	public HashSet<String> getEnabledRequires() {
		if (this.enabledRequires == null) {
			recordDataQueryIds(this.enabledRequires = new HashSet<String>(),
					this.plan.getDynamicObjectCollection("entryentity"), "entryismrpoperat",
					"resourceregister");
		}
		return this.enabledRequires;
	}

	public HashSet<String> getEnabledSupplys() {
		if (this.enabledSupplys == null) {
			recordDataQueryIds(this.enabledSupplys = new HashSet<String>(),
					this.plan.getDynamicObjectCollection("scentryentity"), "entryisscmrpoperat",
					"resourceregisters");
		}
		return this.enabledSupplys;
	}

	/**
	 * Disabled rows are skipped; the set collapses resources listed more than once. An enabled row
	 * must reference a resource.
	 */
	private void recordDataQueryIds(HashSet<String> record, DynamicObjectCollection settings,
			String enableTagField, String resRelateField) {
		String id;
		for (DynamicObject e : settings) {
			if (!e.getBoolean(enableTagField))
				continue;
			DynamicObject dynamic = e.getDynamicObject(resRelateField);
			id = dynamic.getString("id");
			record.add(id);
		}
	}

	@Override
	public long getRequireResId() {
		return plan.getDynamicObject("demandmodel").getLong("id");
	}

	@Override
	public long getSupplyResId() {
		return plan.getDynamicObject("supplymodel").getLong("id");
	}

	@Override
	public long getBomResId() {
		// The BOM resource is the one linked from the demand model, not a separate scheme field.
		return plan.getDynamicObject("demandmodel").getLong("relativeresource_id");
	}

	@Override
	public long getR2STransId() {
		return plan.getDynamicObject("relativetransfer").getLong("id");
	}

	public Long getPlanId() {
		return this.plan.getLong("id");
	}

	public String getPlanNumber() {
		return this.plan.getString("number");
	}

	/**
	 * Returns the entity type name; the static overload below builds a display label instead.
	 */
	public String getPlanType() {
		return this.plan.getDataEntityType().getName();
	}

	public DynamicObject getPlan() {
		return this.plan;
	}

	/**
	 * Joins the enabled run types with "/"; for example ismrp and ismps give "MRP/MPS". A null
	 * scheme or no flags give "".
	 */
	public static String getPlanType(DynamicObject plangram) {
		if (plangram == null)
			return "";
		List<String> list = new ArrayList<>(4);
		if (plangram.getBoolean("ismrp")) {
			list.add("MRP");
		}
		if (plangram.getBoolean("ismps")) {
			list.add("MPS");
		}
		if (plangram.getBoolean("isreorderpoint")) {
			list.add(ResManager.loadKDString("再订货点", "PlanModel_2", "mmc-mrp-mservice",
					new Object[0]));
		}
		if (plangram.getBoolean("hiloinv")) {
			list.add(ResManager.loadKDString("最大最小库存", "PlanModel_3", "mmc-mrp-mservice",
					new Object[0]));
		}
		// List.toString yields "[MRP, MPS]"; stripping brackets and swapping ", " for "/" gives
		// the label.
		String s = list.toString();
		return s.replace("[", "").replace("]", "").replace(", ", "/");
	}

	public Map<String, String> getWipSupply2Require() {
		// Emptiness marks the map as unbuilt, so a field set with no entries is reloaded on every
		// call.
		if (this.wipSupply2Require.isEmpty()) {
			DynamicObject billField = this.plan.getDynamicObject("wipbillfields");
			CacheDatas cacheDatas = this.env.getService(CacheDatas.class);
			// Reloads the referenced record by its own entity type and primary key so its entry
			// rows are present.
			billField = cacheDatas.reloadDataById(billField.getDataEntityType().getName(), billField.getPkValue());
			DynamicObjectCollection col = billField.getDynamicObjectCollection("entryentity");
			col.forEach(entry -> {
				// Keys and values are upper-cased, so lookups must use upper-case field flags.
				wipSupply2Require.put(entry.getString("sourcefieldflag").toUpperCase(),
						entry.getString("destfieldflag").toUpperCase());
			});
		}

		return this.wipSupply2Require;
	}

}
