/*
 * Builds and holds the bill-of-materials table for one MRP run, using a resource registration
 * record that describes the BOM fields. The constructor must call init before initTableCols: init
 * loads the record and its field set, and initTableCols numbers those fields into the table's
 * column index, then appends synthetic and optional columns and the non-null type rules.
 * Afterwards, loadBOMMaterialExtProps writes child-material plan data into the rows, or restoreBOM
 * refills an empty table from the run's cache, together with replacement groups and required
 * materials. compareBomVersionPriority ranks two BOM versions by whether each is in effect at a
 * reference time.
 */
package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.common.util.SerializableUtils;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4BOM;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.MRPUtil;

public class BomDataModel extends ResDataModel {

	private static Log logger = LogFactory.getLog(BomDataModel.class);
	
	/**
	 * Copied from the environment in the three-argument constructor and stamped on every event
	 * built by getEvent; it stays null with the one-argument constructor.
	 */
	private String mrpContextId;

	/**
	 * Id of the resource registration record; zero marks a fake model that loads no record.
	 */
	private long resRegId;

	private DynamicObject bomModel;

	/**
	 * Created only by initTableCols, so it is null after the one-argument constructor, and
	 * restoreBOM then does nothing.
	 */
	private BOMStructDataTable bomDatas;

	/**
	 * May be null; each mapping's target column becomes an index column, and all targets except
	 * the one mapped from the requirement material also become llc columns.
	 */
	private List<FieldMapping> r2b;

	private Set<String> bomFields;

	/**
	 * When true, bomModel and bomFields stay null, and the column index holds only the synthetic
	 * and optional columns.
	 */
	private boolean isFake;

	/**
	 * Leaves every field at its default, including isFake as false, and registers no service.
	 */
	public BomDataModel(CalEnv env){
		super(env);
	}
	
	public BomDataModel(long resRegId, List<FieldMapping> r2b, CalEnv env) {
		super(env);
		this.resRegId = resRegId;
		this.isFake = resRegId == 0;
		this.r2b = r2b;
		this.mrpContextId = env.getMRPContextId();

		// init must run first because initTableCols iterates bomFields whenever the model is not
		// fake.
		init();
		initTableCols();
		
		// Registers this instance on the environment under BomDataModel.class once the table is
		// ready.
		env.addService(BomDataModel.class, this);
	}

	/**
	 * 获取物料清单
	 */
	private void init() {
		if (!isFake) {
			// Loads the registration record by id, and the inherited buildFields turns it into the
			// field set that later becomes the table's leading columns.
			bomModel = BusinessDataServiceHelper.loadSingle(Long.valueOf(resRegId), "mrp_resourceregister_cf");
			this.bomFields = buildFields(bomModel);
		}
	}

	@Override
	public MRPEvent getEvent() {
		// Each call creates a fresh BOM data-fetch event tagged with this model's context id.
		MRPEvent event = new MRPDataFetchEvent4BOM();
		event.setMrpContextId(this.mrpContextId);
		return event;
	}

	public boolean isFake() {
		return isFake;
	}

	@Override
	public String getCacheKey() {
		// A constant key, so every instance of this class returns the same cache key.
		return "BOM_MODELS";
	}

	@Override
	public DynamicObject getModel() {
		return bomModel;
	}

	@Override
	public BOMStructDataTable getTable() {
		return bomDatas;
	}

	@Override
	public Set<String> getFields() {
		return bomFields;
	}

	/**
	 * 初始化物料清单数据表
	 */
	
	private void initTableCols() {
		
		Set<String> indexCols = new HashSet<>();

		Set<String> llcCols = new HashSet<>();

		if (r2b != null) {
			for (FieldMapping r : r2b) {
				indexCols.add(r.getTo());
				// The source is matched against the requirement MATERIAL field without regard to
				// case; only that mapping is kept out of llcCols.
				if (!r.getFrom().equalsIgnoreCase(DefaultField.RequireField.MATERIAL.getName()))
					llcCols.add(r.getTo());
			}
		}

		// 原物料和子项物料作为索引
		indexCols.add(DefaultField.BOMField.BOMID.getName());
		// BOMID, MATERIAL and CHILDMATERIAL are always indexed; the set drops duplicates if a
		// mapping already targets one of them.
		indexCols.add(DefaultField.BOMField.MATERIAL.getName());
		indexCols.add(DefaultField.BOMField.CHILDMATERIAL.getName());

		bomDatas = new BOMStructDataTable(env, indexCols, llcCols);

		// 初始化字段索引表
		if (!isFake) {
			// Record fields are numbered from 0 in the set's iteration order and stored in upper
			// case; for example, three fields get indices 0, 1 and 2.
			Iterator<String> its = bomFields.iterator();
			int index = 0;
			while (its.hasNext())
				bomDatas.getColIdx().put(its.next().toUpperCase(), index++);
		}

		// Synthetic columns follow the record fields. With three fields, __MODEL_NUMBER__ gets 3,
		// __MODEL_ID__ 4, __METRICS_KEY__ 5 and __BILL_ENTITY__ 6; a fake model starts them at 0.
		int size = bomDatas.getColIdx().size();
		bomDatas.getColIdx().put(DefaultField.CommonField.__MODEL_NUMBER__.name(), size++);
		bomDatas.getColIdx().put(DefaultField.CommonField.__MODEL_ID__.name(), size++);
		bomDatas.getColIdx().put(DefaultField.BOMField.__METRICS_KEY__.name(), size++);
		bomDatas.getColIdx().put(DefaultField.BOMField.__BILL_ENTITY__.getName(), size++);

		// Each optional column is added only when its name is not yet indexed, so a column that
		// came from the record keeps its index, and size grows only when a column is appended.
		if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.CHILDINSPECTLEADDAYS.getName()))
			bomDatas.getColIdx().put(DefaultField.BOMField.CHILDINSPECTLEADDAYS.getName(), size++);

		if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.CHILDLEADTYPE.getName()))
			bomDatas.getColIdx().put(DefaultField.BOMField.CHILDLEADTYPE.getName(), size++);

		if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.CHILDFIXEDLEADDAYS.getName()))
			bomDatas.getColIdx().put(DefaultField.BOMField.CHILDFIXEDLEADDAYS.getName(), size++);

        if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.CHILDDYNAMICLEADDAYS.getName()))
			bomDatas.getColIdx().put(DefaultField.BOMField.CHILDDYNAMICLEADDAYS.getName(), size++);

		if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.CHILDPREPROCESSDAYS.getName()))
			bomDatas.getColIdx().put(DefaultField.BOMField.CHILDPREPROCESSDAYS.getName(), size++);

		if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.CHILDPOSTPROCESSDAYS.getName()))
			bomDatas.getColIdx().put(DefaultField.BOMField.CHILDPOSTPROCESSDAYS.getName(), size++);

		if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.CHILDDYNAMICBATCH.getName()))
			bomDatas.getColIdx().put(DefaultField.BOMField.CHILDDYNAMICBATCH.getName(), size++);

		if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.YIELD.getName()))
			bomDatas.getColIdx().put(DefaultField.BOMField.YIELD.getName(), size++);

		// 损耗率(%)
		if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.WASTAGERATE.getName()))
			bomDatas.getColIdx().put(DefaultField.BOMField.WASTAGERATE.getName(), size++);

		// 损耗率计算公式
		if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.WASTAGERATEFORMULA.getName()))
			bomDatas.getColIdx().put(DefaultField.BOMField.WASTAGERATEFORMULA.getName(), size++);
		
		// 系统级别属性
		if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.PLANTAG.getName()))
			bomDatas.getColIdx().put(DefaultField.BOMField.PLANTAG.getName(), size++);

		if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.CTRLSTRATEGY.getName()))
			bomDatas.getColIdx().put(DefaultField.BOMField.CTRLSTRATEGY.getName(), size++);

		if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.ISPASSREQ.getName()))
			bomDatas.getColIdx().put(DefaultField.BOMField.ISPASSREQ.getName(), size++);

		// 节点属性
		if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.ISJUMP.getName()))
			bomDatas.getColIdx().put(DefaultField.BOMField.ISJUMP.getName(), size++);

		if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.COPTYPE.getName()))
			bomDatas.getColIdx().put(DefaultField.BOMField.COPTYPE.getName(), size++);

		if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.COPOPERATION.getName()))
			bomDatas.getColIdx().put(DefaultField.BOMField.COPOPERATION.getName(), size++);

		if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.ISCOPDATA.getName()))
			bomDatas.getColIdx().put(DefaultField.BOMField.ISCOPDATA.getName(), size++);

		if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName()))
			bomDatas.getColIdx().put(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName(), size++);

		// 备注
		if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.REMARK.getName()))
			bomDatas.getColIdx().put(DefaultField.BOMField.REMARK.getName(), size++);

		// 分录物料属性
		if (!bomDatas.getColIdx().containsKey(DefaultField.BOMField.MATERIALFLEXPROPS.getName()))
			bomDatas.getColIdx().put(DefaultField.BOMField.MATERIALFLEXPROPS.getName(), size++);

		// 初始化物料清单源数据
		bomDatas.getSrcDatas().setDatas(new ArrayList<>(10000));

		// 初始化非空值校验
		bomDatas.getNotNullableColMap().put(DefaultField.BOMField.MATERIAL.getName(), Long.class);
		// Each required column is mapped to its expected value type. The source data list was just
		// replaced with an empty one, which is the state restoreBOM checks before it refills the
		// table.
		bomDatas.getNotNullableColMap().put(DefaultField.BOMField.PRODUCTORGUNIT.getName(), Long.class);
		bomDatas.getNotNullableColMap().put(DefaultField.BOMField.UNIT.getName(), Long.class);
		bomDatas.getNotNullableColMap().put(DefaultField.BOMField.CHILDMATERIAL.getName(), Long.class);
		bomDatas.getNotNullableColMap().put(DefaultField.BOMField.CHILDQTY.getName(), BigDecimal.class);
		bomDatas.getNotNullableColMap().put(DefaultField.BOMField.CHILDUNIT.getName(), Long.class);
		bomDatas.getNotNullableColMap().put(DefaultField.BOMField.BOMNUMBER.getName(), String.class);
		bomDatas.getNotNullableColMap().put(DefaultField.BOMField.BOMID.getName(), Long.class);
		bomDatas.getNotNullableColMap().put(DefaultField.BOMField.ENTRYID.getName(), Long.class);
		bomDatas.getNotNullableColMap().put(DefaultField.BOMField.CHILDTYPE.getName(), String.class);
		bomDatas.getNotNullableColMap().put(DefaultField.BOMField.CHILDAMTTYPE.getName(), String.class);
		bomDatas.getNotNullableColMap().put(DefaultField.BOMField.CHILDNUMERATOR.getName(), BigDecimal.class);
		bomDatas.getNotNullableColMap().put(DefaultField.BOMField.CHILDDENOMINATOR.getName(), BigDecimal.class);		
		bomDatas.getNotNullableColMap().put(DefaultField.BOMField.CHILDSUPPLYORGUNIT.getName(), Long.class);
		bomDatas.getNotNullableColMap().put(DefaultField.BOMField.CTRLSTRATEGY.getName(), String.class);
	}

	public List<FieldMapping> getR2b() {
		return r2b;
	}
    
	/**
	 * 批量获取BOM子项物料的物料扩展属性数据
	 */
	public void loadBOMMaterialExtProps() {

		// Same object as the field, taken through getTable into a local that the anonymous applier
		// captures.
		BOMStructDataTable bomDatas = getTable();

		// The inherited plan-info setup runs before loadMaterialPlanInfo reads it.
		initMaterialPlanInfos();

		KDCloudMRPEnv.IMaterialPlanInfoApply applier = new KDCloudMRPEnv.IMaterialPlanInfoApply() {

			@Override
			public HashMap<String, Object> toMap(HashMap<String, Object> info) {
				HashMap<String, Object> ret = new HashMap<>();
				ret.put(DefaultField.BOMField.CHILDLEADTYPE.getName(), MRPUtil.getString(info,"leadtimetype"));
				ret.put(DefaultField.BOMField.CHILDFIXEDLEADDAYS.getName(), MRPUtil.getInt(info,"fixedleadtime"));
				ret.put(DefaultField.BOMField.CHILDDYNAMICLEADDAYS.getName(), MRPUtil.getInt(info,"changeleadtime"));
				ret.put(DefaultField.BOMField.CHILDINSPECTLEADDAYS.getName(), MRPUtil.getInt(info,"inspectionleadtime"));
				ret.put(DefaultField.BOMField.CHILDPREPROCESSDAYS.getName(), MRPUtil.getInt(info,"preprocessingtime"));
				ret.put(DefaultField.BOMField.CHILDPOSTPROCESSDAYS.getName(), MRPUtil.getInt(info,"postprocessingtime"));
				ret.put(DefaultField.BOMField.CHILDDYNAMICBATCH.getName(), MRPUtil.getBigDecimal(info,"changebatch"));
				ret.put(DefaultField.BOMField.PLANMODE.getName(), MRPUtil.getString(info,"planmode"));
				ret.put(DefaultField.BOMField.WASTAGERATE.getName(), MRPUtil.getBigDecimal(info,"wastagerate"));
				ret.put(DefaultField.BOMField.PLANTAG.getName(), MRPUtil.getLong(info,"plantags"));
				// The plan record's id is stored as a string so each child row can refer back to
				// its material plan.
				ret.put(DefaultField.BOMField.__CHILDMATERIALPLAN__.getName(), MRPUtil.getString(info,"id"));
				ret.put(DefaultField.BOMField.OPERATOR.getName(), MRPUtil.getLong(info,"operator"));
				ret.put(DefaultField.BOMField.YIELD.getName(), MRPUtil.getBigDecimal(info,"yield"));
				return ret;
			}

			@Override
			public void apply(HashMap<Integer, HashMap<String, Object>> colVals) {
				// Writes the integer-keyed column value maps straight into the table.
				bomDatas.applyColValues(colVals);
			}
		};

		// Plan information is matched to each row by its child material and production
		// organisation columns.
		loadMaterialPlanInfo(
			bomDatas,
			DefaultField.BOMField.CHILDMATERIAL.getName(),
			DefaultField.BOMField.PRODUCTORGUNIT.getName(),
			applier
		);
	}

	/**
	 * Set only after a successful restore, so an early return on an empty cached column index lets
	 * a later call retry.
	 */
	private boolean isBOMInitialized = false;

	/** 
	 * 恢复单据的BOM缓存数据 
	 */
	public void restoreBOM() {

		if (isBOMInitialized) {
			return;
		}

		// Restores only into an existing table that has no rows, so rows that were already loaded
		// or fetched are never replaced.
		if (bomDatas != null && bomDatas.getSrcDatas().getDatas().isEmpty()) {

			Map<String, Integer> bomTableColIdx = MRPCacheManager.getInst().getBOMTableColIdx(env);

			if (bomTableColIdx.isEmpty()) {
				logger.warn(String.format("ctxid: %s, mrprunner-restoreBOM-colIdx-isNull", this.mrpContextId));
				return;
			}

			restoreBOM(bomTableColIdx, bomDatas);

			isBOMInitialized = true;
		}
	}

	/** 
	 * 处理替代关系缓存数据 
	 */
	private void restoreBOM(Map<String, Integer> bomTableColIdx, BOMStructDataTable bomDatas) {

		// An empty index is replaced by the cached one; otherwise cached entries overwrite
		// same-named columns and add the rest.
		if (bomDatas.getColIdx().isEmpty())
			bomDatas.setColIdx(bomTableColIdx);
		else
			bomDatas.getColIdx().putAll(bomTableColIdx);

		List<Object[]> datas = MRPCacheManager.getInst().getBOMTableSrcData(env);
		
		// Rows are restored after the column index is in place.
		bomDatas.restoreDatas(datas);
		
		String replaceCache = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getReplaceStructTable(getMRPContextId()));
		
		if (StringUtils.isNotEmpty(replaceCache)){
			 // The cache is a JSON object that maps a main-material key to a serialised
			 // ReplaceStruct string, and each value is deserialised on its own.
			 Map<String, String> replaceGroupCache = (Map<String, String>)JSON.parseObject(replaceCache, Map.class);
			 HashMap<String, ReplaceStruct> mainMaterialGroup = null;
			 if (replaceGroupCache != null){
				mainMaterialGroup = new HashMap<String, ReplaceStruct>(replaceGroupCache.size());
				for(Map.Entry<String, String> entry : replaceGroupCache.entrySet()){
					mainMaterialGroup.put(entry.getKey(), SerializableUtils.fromSerializedString(entry.getValue(), ReplaceStruct.class));
				}
				bomDatas.setMainMaterialGroup(mainMaterialGroup);
			 }
		}

		String requireMaterialCache = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getRequireMaterialKey(getMRPContextId()));

		if (StringUtils.isNotEmpty(requireMaterialCache)){
			// A JSON array of strings; putting it into a HashSet drops duplicates.
			List<String> list = JSON.parseArray(requireMaterialCache, String.class);
			if (list != null){
				bomDatas.setRequireMaterials(new HashSet<String>(list));
			}
	   }
	}

	/**
	 * 比较两个物料BOM版本谁是最佳匹配版本，bomTime 作为参考时间
	 * 
	 * @return 1 表示version2优先级更高，0表示优先级一样或两个版本都无效，-1 表示version1优先级更高
	 */
	public Integer compareBomVersionPriority(Long version1, Long version2, Long bomTime) {

		DynamicObject v1 = null;
		DynamicObject v2 = null;
		CacheDatas cacheDatas = env.getService(CacheDatas.class);
		// A null or non-positive id loads nothing, and getDateTime then falls back to the widest
		// window, so the version counts as valid for any non-negative bomTime.
		if (version1 != null && version1 > 0) {
			v1 = cacheDatas.reloadDataById("bd_bomversion", version1, "effectdate,invaliddate");
		}
		if (version2 != null && version2 > 0) {
			v2 = cacheDatas.reloadDataById("bd_bomversion", version2, "effectdate,invaliddate");
		}

		Long valid1 = getDateTime(v1, "effectdate", 0L);
		// The default expiry value is far past any real timestamp, so a missing invalid date means
		// the version never expires.
		Long invalid1 = getDateTime(v1, "invaliddate", 4611686018427387903L);

		Long valid2 = getDateTime(v2, "effectdate", 0L);
		Long invalid2 = getDateTime(v2, "invaliddate", 4611686018427387903L);

		// Example: version1 effective from 100 and version2 from 200, with bomTime 300. Both are
		// valid, so the result is valid2.compareTo(valid1), which is 1 and prefers version2. Equal
		// effective dates give 0.
		boolean v1Valid = isValidVersion(valid1, invalid1, bomTime);
		boolean v2Valid = isValidVersion(valid2, invalid2, bomTime);

		// 两个版本全部无效
		if (!v1Valid && !v2Valid) {
			return 0;
		}
		// 任何一个版本无效，另一个版本更高
		if (!v1Valid) {
			return 1;
		}
		if (!v2Valid) {
			return -1;
		}

		// 两个版本都生效的情况下，生效日期更大的优先
		return valid2.compareTo(valid1);
	}

	/**
	 * Inclusive at both ends: a bomTime equal to the effective date or the invalid date still
	 * counts as valid.
	 */
	private boolean isValidVersion(Long valid, Long invalid, Long bomTime) {
		return valid <= bomTime && invalid >= bomTime;
	}

	/**
	 * Returns epoch milliseconds, or the given default when the object or its date is missing.
	 */
	private Long getDateTime(DynamicObject v, String timeName, Long defaultTime) {
		if (v == null || v.getDate(timeName) == null) {
			return defaultTime;
		}
		return v.getDate(timeName).getTime();
	}
}
