package kd.mmc.mrp.model.table.res;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.enums.CopTypeEnum;
import kd.mmc.mrp.common.util.MRPORGUtil;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.fomula.ExprContext;
import kd.mmc.mrp.integrate.entity.BomDataModel;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 *
 * 物料清单结构表
 *
 */
public class BOMStructDataTable extends AbstractResModelDataTable implements Serializable {

    private static final long serialVersionUID = 1L;

    // <BomId, 可使用该BOM的组织>
    private HashMap<Long, Set<Long>> shareCache = new HashMap<>();
    private Set<Long> requireOrgs; // 计划的需求组织
    private Set<String> llcMetricsCols; // 低阶码取值的维度列表(适配灵活维度设置)

    private List<Set<String>> llc = new ArrayList<>();;

    private Set<String> requireMaterials = new HashSet<>();

    private Map<String, Set<String>> mergeGroups = new HashMap<>(); // 替代料共用同一个Key
    private Set<String> sended = new HashSet<>();

    /**
     * <替代Key(BOM,替代方案), 替代结构>
     */
    private HashMap<String, ReplaceStruct> mainMaterialGroup = new HashMap<>(0);

    private transient MRPORGUtil orgUtil = new MRPORGUtil();

    public BOMStructDataTable() {
        // 按物料ID及维度Key构建索引
        index.put(DefaultField.CommonField.MATERIAL.name(), new ColumnDatas());
        index.put(DefaultField.BOMField.__METRICS_KEY__.name(), new ColumnDatas());
    }

    @Override
    public String getLogo(Object[] row) {
        MtPlanInfoModel planInfoModel = runParam.getService(MtPlanInfoModel.class);
        Object value = row[getColIdx().get(DefaultField.BOMField.BOMNUMBER.getName())];
        Object material = row[getColIdx().get(DefaultField.BOMField.CHILDMATERIAL.getName())];
        String name =
            value == null ? null : String.format(ResManager.loadKDString("", "BOMStructDataTable_5",
                "", new Object[0]), value.toString());

        if (name == null) {
            value = row[getColIdx().get(DefaultField.BOMField.BOMID.getName())];
            name = value == null ? null : String.format("BOMID(%s)-", value.toString());
        }
        if (material != null) {
            String[] mData = planInfoModel.getMaterialDataById(String.valueOf(material));
            String number = mData[0];
            name += String
                .format(ResManager.loadKDString("", "BOMStructDataTable_6", "", new Object[0]), number);
        }

        return name;
    }

    @Override
    public String getAlias4Name(String name) {
        String alias = DefaultField.BOMField.getAlias4Name(name);
        if (alias == null) {
            alias = name;
        }
        return alias;
    }

    public BOMStructDataTable(CalEnv runParam, Set<String> indexCols, Set<String> llcMetricsCols) {
        super(runParam, indexCols);
        // 基于母件进行索引
        index.put(DefaultField.BOMField.PARENT.name(), new ColumnDatas());
        index.put(DefaultField.BOMField.__METRICS_KEY__.name(), new ColumnDatas());
        this.llcMetricsCols = llcMetricsCols;
    }

    public void setLLCMetrics(Set<String> llcMetricsCols) {
        this.llcMetricsCols = llcMetricsCols;
    }

    public Set<String> getLLCMetrics() {
        return llcMetricsCols;
    }

    public Set<String> getRequireMaterials() {
        return requireMaterials;
    }

    public void setRequireMaterials(Set<String> requireMaterials) {
        this.requireMaterials = requireMaterials;
    }

    public void restoreDatas(List<Object[]> datas) {
        int j = -1;
        for (Object[] row : datas) {
            j += 1;
            for (Map.Entry<String, ColumnDatas> entry : index.entrySet()) {
                Integer idx = colIdx.get(entry.getKey());
                if (idx == null) {
                    continue;
                }
                index.get(entry.getKey()).put((Comparable)row[idx], j);
            }
            refreshShareSettings(row);
            srcDatas.getDatas().add(row);
        }
    }

    /**
     * 生产组织和BOM的关联组织是可以共享使用的。
     * 
     * @param bomFid BomID
     * @param orgId 组织ID
     * @return 该组织是否可使用此BOM
     */
    public boolean isUsableBom(Long bomFid, Long orgId) {
        Set<Long> value = shareCache.get(bomFid);
        return value != null && value.contains(orgId);
    }

    @Override
    protected void afterFillRow(Object[] row, String modelId, String resDataName, String resDataId) {

        StringBuilder keyBuf = new StringBuilder();
        for (String col : llcMetricsCols) {
            keyBuf.append(String.valueOf(row[getColIdx().get(col)]));
        }
        if (resDataId != null) {
            row[getColIdx().get(DefaultField.CommonField.__MODEL_ID__.name())] = resDataId;
        }
        if (resDataName != null) {
            row[getColIdx().get(DefaultField.CommonField.__MODEL_NUMBER__.name())] = resDataName;
        }
        row[getColIdx().get(DefaultField.BOMField.__METRICS_KEY__.name())] = keyBuf.toString();
        if (modelId != null) {
            row[getColIdx().get(DefaultField.BOMField.__BILL_ENTITY__.name())] = modelId;
        }

        // 部分数据填充
        row[getColIdx().get(DefaultField.BOMField.CHILDQTY.getName())] =
            MRPUtil.toBigDecimal(row[getColIdx().get(DefaultField.BOMField.CHILDQTY.getName())]);
        row[getColIdx().get(DefaultField.BOMField.CHILDNUMERATOR.getName())] =
            MRPUtil.toBigDecimal(row[getColIdx().get(DefaultField.BOMField.CHILDNUMERATOR.getName())]);
        row[getColIdx().get(DefaultField.BOMField.CHILDDENOMINATOR.getName())] =
            MRPUtil.toBigDecimal(row[getColIdx().get(DefaultField.BOMField.CHILDDENOMINATOR.getName())]);
        row[getColIdx().get(DefaultField.BOMField.CHILDFIXEDSCRAP.getName())] =
            MRPUtil.toBigDecimal(row[getColIdx().get(DefaultField.BOMField.CHILDFIXEDSCRAP.getName())]);
        row[getColIdx().get(DefaultField.BOMField.CHILDSCRAPRATE.getName())] =
            MRPUtil.toBigDecimal(row[getColIdx().get(DefaultField.BOMField.CHILDSCRAPRATE.getName())]);

        if (row[getColIdx().get(DefaultField.BOMField.CONFIGUREDCODE.getName())] == null) {
            row[getColIdx().get(DefaultField.BOMField.CONFIGUREDCODE.getName())] = 0L;
        }
        if (row[getColIdx().get(DefaultField.BOMField.CHILDPRODUCEDELAYTIME.getName())] == null) {
            row[getColIdx().get(DefaultField.BOMField.CHILDPRODUCEDELAYTIME.getName())] = 0;
        }
    }

    /**
     * 初始化替代物料分组
     * 
     * @param ctx
     */
    public void initDependentReqStruct(IMRPEnvProvider ctx) {
        RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
        Set<String> billNos = requireDataModel.getMaterialFlexNos();
        if (billNos == null || billNos.isEmpty()) {
            return;
        }

        QFilter qFilter = new QFilter("number", "", billNos);

        // 查询源与目标均为物料的灵活维度定义
        Set<Long> idSet = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(BOMStructDataTable.class.getName(),
            "msplan_flexmetricdefine", "id,sourceentity,targetentity", new QFilter[] {qFilter}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String sourceentity = row.getString("sourceentity");
                String targetentity = row.getString("targetentity");
                if ("bd_material".equals(sourceentity) && "bd_material".equals(targetentity)) {
                    idSet.add(row.getLong("id"));
                }
            }
        }

        if (idSet.isEmpty()) {
            return;
        }

        // 源物料及其目标物料构成一组
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("msplan_flexmetricdefine");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idSet.toArray(new Long[0]), mainEntityType);

        String materialId;
        DynamicObjectCollection replaceColl;
        DynamicObjectCollection materialColl;
        for (DynamicObject dynamicObject : dynamicObjects) {
            materialColl = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject material : materialColl) {
                if (material.getLong("source_bd_id") == 0) {
                    continue;
                }
                materialId = String.valueOf(material.getLong("source_bd_id"));
                Set<String> currentReplaceId = new HashSet<>(materialColl.size());
                currentReplaceId.add(materialId);
                replaceColl = material.getDynamicObjectCollection("subentryentity");
                for (DynamicObject replace : replaceColl) {
                    if (replace.getLong("target_bd_id") == 0) {
                        continue;
                    }
                    materialId = String.valueOf(replace.getLong("target_bd_id"));
                    currentReplaceId.add(materialId);
                }
                Set<String> mSets = new HashSet<>(currentReplaceId);
                for (String mid : currentReplaceId) {
                    if (mergeGroups.get(mid) != null) {
                        mSets.addAll(mergeGroups.get(mid));
                    }
                }
                for (String mid : mSets) {
                    mergeGroups.put(mid, mSets);
                }

            }
        }
    }

    /**
     * 计算物料结构的低阶码以及替代结构的判定
     * 
     * @param isRefreshReplaceGroup 是否要刷新替代分组
     * @param selectMids 只重新计算哪些物料
     */
    public void refreshLLC(boolean isRefreshReplaceGroup, Collection<String> selectMids) {
        ColumnDatas keyCol = getCol(DefaultField.BOMField.__METRICS_KEY__.name());
        HashMap<String, TNode> nodes = new HashMap<>();

        HashMap<String, Set<String>> mGroups = new HashMap<>();
        List<Set<String>> groups = new ArrayList<>(10);

        if (isRefreshReplaceGroup) {
            // 按替代方案对子项物料分组
            Iterator<?> iter = keyCol.iterator();
            while (iter.hasNext()) {
                String key = (String)iter.next();
                for (Integer rowIdx : keyCol.get(key)) {
                    String cId = String.valueOf(getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), rowIdx));
                    Long replaceId = MRPUtil.convert(getValue(DefaultField.BOMField.REPLACEPLAN.getName(), rowIdx), 0L);
                    if (replaceId != null && replaceId > 0) {
                        Set<String> group = mGroups.computeIfAbsent(String.valueOf(replaceId), k -> new HashSet<>(5));
                        group.add(cId);
                    }
                }
            }

            for (Set<String> group : mGroups.values()) {
                if (groups.isEmpty()) {
                    groups.add(group);
                    continue;
                }
                Set<String> merge = new HashSet<>(group);
                List<Set<String>> copyGroups = new ArrayList<>(10);
                for (int i = 0; i < groups.size(); i++) {
                    Set<String> old = groups.get(i);
                    boolean isInteracted = false;
                    for (String mId : group) {
                        if (old.contains(mId)) {
                            isInteracted = true;
                            break;
                        }
                    }
                    if (isInteracted) {
                        merge.addAll(old);
                    } else {
                        copyGroups.add(old);
                    }
                }
                if (copyGroups.size() != groups.size()) {
                    copyGroups.add(merge);
                    groups = copyGroups;
                } else {
                    groups.add(group);
                }
            }

            // 最终的groups就是分组好的, 重新刷到本地的mergeGroups中.
            for (Set<String> group : groups) {
                for (String mId : group) {
                    mergeGroups.put(mId, group);
                }
            }
        }

        for (Iterator<?> iter = keyCol.iterator(); iter.hasNext();) {
            String key = (String)iter.next();
            for (Integer rowIdx : keyCol.get(key)) {
                String pId = String.valueOf(getValue(DefaultField.BOMField.MATERIAL.getName(), rowIdx));
                String cId = String.valueOf(getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), rowIdx));
                if (pId.equals(cId)) {
                    continue;
                }
                // 构造物料结构，若存在循环引用，报错
                buildStruct(nodes, pId, cId, rowIdx);
            }
        }

        Set<String> check = new HashSet<>(16);
        List<TNode> cycleChecker = new ArrayList<>();
        for (Set<String> group : groups) {
            check.clear();
            for (String m1 : group) {
                for (String m2 : group) {
                    if (StringUtils.equals(m1, m2)) {
                        continue;
                    }
                    // 判断哪一个为祖辈，哪一个为子辈
                    TNode n1 = nodes.get(m1);
                    TNode n2 = nodes.get(m2);
                    if (n1 == null || n2 == null) {
                        continue;
                    }
                    String key1 = String.format("", m1, m2);
                    String key2 = String.format("", m2, m1);
                    if (check.contains(key1) || check.contains(key2)) {
                        continue;
                    }
                    if (TNode.isAncestor(n1, n2, cycleChecker)) {
                        cycleChecker.add(n1);
                        String msg = appendReplaceErrorMsg(cycleChecker, group, m2);
                        throw new MRPBizException(Errors.getMaterialReplaceError(), msg);
                    }
                    if (TNode.isAncestor(n2, n1, cycleChecker)) {
                        cycleChecker.add(n2);
                        String msg = appendReplaceErrorMsg(cycleChecker, group, m1);
                        throw new MRPBizException(Errors.getMaterialReplaceError(), msg);
                    }
                    check.add(key1);
                    check.add(key2);
                }
            }
        }

        Set<String>[] bitmap = new Set[1000];
        if (selectMids != null && !selectMids.isEmpty()) {
            // 增量计算
            for (String mid : selectMids) {
                addLlcByMid(nodes, bitmap, mid);
            }
        } else {
            // 全量计算
            for (Map.Entry<String, TNode> entry : nodes.entrySet()) {
                addLlc(entry.getValue(), bitmap, entry.getKey());
            }
        }

        llc = new ArrayList<>();
        for (Set<String> s : bitmap) {
            if (s != null) {
                llc.add(s);
            }
        }
    }

    /**
     * 按节点层级登记低阶码
     * 
     * @param node
     * @param bitmap
     * @param mid
     */
    private void addLlc(TNode node, Set<String>[] bitmap, String mid) {
        int level = node.getLevel();
        if (level > 999) {
            throw new MRPBizException(Errors.getOverflowMaxLlc());
        }
        Set<String> ids = bitmap[level];
        if (ids == null) {
            ids = new HashSet<>();
            bitmap[level] = ids;
        }
        ids.add(mid);
    }

    /**
     * 根据主键循环遍历全部Child,并重新计算低阶码
     * 
     * @param nodes
     * @param bitmap
     * @param mid
     */
    private void addLlcByMid(HashMap<String, TNode> nodes, Set<String>[] bitmap, String mid) {
        TNode node = nodes.get(mid);
        if (node == null) {
            return;
        }
        addLlc(node, bitmap, mid);
        for (TNode child : node.getChildren()) {
            addLlcByMid(nodes, bitmap, child.toString());
        }
    }

    /**
     * 构造替代物料循环引用错误提示信息
     * 
     * @param cycleChecker
     * @param group
     * @param cId
     * @return
     */
    public String appendReplaceErrorMsg(List<TNode> cycleChecker, Set<String> group, String cId) {
        List<String> mIds = new ArrayList<>(cycleChecker.size());
        for (TNode n : cycleChecker) {
            mIds.add(n.toString());
        }
        return String.format("", appendMaterialMsg(new ArrayList<>(group)),
            appendErrorMsg(cId, -1, mIds));
    }

    /**
     * 组织物料ids的字符串错误信息
     * 
     * @param mids
     * @return 物料信息
     */
    public String appendMaterialMsg(List<String> mids) {
        int one = 1;
        int zero = 0;
        MtPlanInfoModel planInfoModel = runParam.getService(MtPlanInfoModel.class);
        StringBuilder error = new StringBuilder();
        for (String id : mids) {
            if (error.length() > 0) {
                error.append(" -> ");
            }
            String[] pm = planInfoModel.getMaterialDataById(id);
            error.append(ResManager.loadKDString("", "BOMStructDataTable_7", "", new Object[0]))
                .append(pm[one]).append('（').append(pm[zero]).append('）');
        }
        return error.toString();
    }

    /**
     * 构造物料引用错误提示信息
     * 
     * @param cId 起始物料MaterialId
     * @param rowIdx 子节点所在行
     * @param mIds 循环检测到的列表
     * @return
     */
    public String appendErrorMsg(String cId, int rowIdx, List<String> mIds) {
        CacheDatas cacheDatas = runParam.getService(CacheDatas.class);
        int one = 1;
        int zero = 0;

        StringBuilder error = new StringBuilder();
        String p = cId;
        for (String c : mIds) {
            List<Integer> rows = getCol(DefaultField.BOMField.MATERIAL.getName()).get(new BigDecimal(p));
            ColumnDatas col = getCol(DefaultField.BOMField.CHILDMATERIAL.getName());
            col.setFilter(MRPUtil.array2Set(rows));
            rows = col.get(new BigDecimal(c));
            error.append("");
            for (Integer idx : rows) {
                String[] org = cacheDatas
                    .getOrgById(String.valueOf(getValue(DefaultField.BOMField.PRODUCTORGUNIT.getName(), idx)));
                error.append(String.format(
                    ResManager.loadKDString("", "BOMStructDataTable_8", "",
                        new Object[0]), getValue(DefaultField.BOMField.BOMNUMBER.getName(), idx), org[one], org[zero]));
            }
            error.deleteCharAt(error.length() - 1);
            error.append("");
            p = c;
        }
        if (rowIdx >= 0) {
            error.append("");
            String[] org =
                cacheDatas.getOrgById(String.valueOf(getValue(DefaultField.BOMField.PRODUCTORGUNIT.getName(), rowIdx)));
            error.append(String.format(
                ResManager.loadKDString("", "BOMStructDataTable_4", "", new Object[0]),
                getValue(DefaultField.BOMField.BOMNUMBER.getName(), rowIdx), org[one], org[zero]));
            error.append("");
        } else {
            error.setLength(error.length() - 3);
        }
        return error.toString();
    }

    private void buildStruct(HashMap<String, TNode> nodes, String pId, String cId, int rowIdx) {
        // 查询是否存在该父节点
        TNode pn, cn;
        List<TNode> cycleChecker = new ArrayList<>();
        if (nodes.containsKey(pId)) {
            pn = nodes.get(pId);
            // 查询是否存在该子节点
            if (nodes.containsKey(cId)) {
                cn = nodes.get(cId);
                // 做循环填充判定
                int cLevel = cn.getLevel();
                int pLevel = pn.getLevel();
                if (pLevel > cLevel && TNode.isAncestor(pn, cn, cycleChecker)) {
                    List<String> mIds = new ArrayList<>(cycleChecker.size());
                    for (TNode n : cycleChecker) {
                        mIds.add(n.toString());
                    }
                    List<String> all = new ArrayList<>(2);
                    all.add(pId);
                    all.add(cId);
                    String msg = String.format("", appendMaterialMsg(all), appendErrorMsg(cId, rowIdx, mIds));
                    throw new MRPBizException(Errors.getBomCycleError(), msg);
                }
            } else {
                // 不存在，则创建子节点
                cn = new TNode(cId);
            }
        } else {
            // 创建父节点
            pn = new TNode(pId);
            // 查询是否存在该子节点
            if (nodes.containsKey(cId)) {
                cn = nodes.get(cId);
            } else {
                cn = new TNode(cId);
            }
        }
        // 进行关联
        pn.addChild(cn);

        // 调整原集合
        nodes.put(cId, cn);
        nodes.put(pId, pn);
    }

    private boolean isReplaceM(Integer index) {
        return MRPUtil.convert(getValue(DefaultField.BOMField.ISREPLACE.getName(), index), Boolean.FALSE);
    }

    private boolean isMainReplaceM(Integer index) {
        return MRPUtil.convert(getValue(DefaultField.BOMField.ISREPLACEPLANMM.getName(), index), Boolean.FALSE);
    }

    public void initReplaceInfo(boolean isFlexPropMatch) {
        PlanModel planModel = runParam.getService(PlanModel.class);
        if (!planModel.isReplace()) {
            return;
        }
        HashMap<String, List<String>> idxs = new HashMap<>();
        HashMap<String, Integer> mainIdxs = new HashMap<>();
        for (int i = 0; i < getSrcDatas().getDatas().size(); i++) {
            String replacePlan = String.valueOf(getValue(DefaultField.BOMField.REPLACEPLAN.getName(), i));
            String bomId = String.valueOf(getValue(DefaultField.BOMField.BOMID.getName(), i));
            String priority = String.valueOf(getValue(DefaultField.BOMField.REPLACEPRIORITY.getName(), i));
            if (replacePlan.equals("null") || replacePlan.equals("0") || bomId.equals("null") || bomId.equals("0")
                || priority.equals("null")) {
                continue;
            }
            String key = MRPRuntimeConsts.getGroupKey(new String[] {bomId, replacePlan, priority});
            List<String> list = idxs.getOrDefault(key, new ArrayList<>(1));
            String mainM = String.valueOf(getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), i));
            StringBuilder materialFlex = new StringBuilder(mainM);
            Long auxproperty = 0L;
            if (isFlexPropMatch) {
                auxproperty = MRPUtil.convert(getValue(DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName(), i), 0L);
                materialFlex.append('\u0001').append(auxproperty);
            }
            if (isMainReplaceM(i)) {
                mainIdxs.put(key, i);
            } else {
                list.add(materialFlex.toString());
            }
            idxs.put(key, list);

        }
        for (Map.Entry<String, List<String>> entry : idxs.entrySet()) {
            String[] split = MRPRuntimeConsts.splitDataKey(entry.getKey());
            List<String> value = entry.getValue();
            Integer mainIdx = mainIdxs.get(entry.getKey());
            if (mainIdx == null) {
                continue;
            }
            String mainM = String.valueOf(getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), mainIdx));
            Long mainAuxproperty = 0L;
            if (getValue((DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName()), mainIdx) != null) {
                mainAuxproperty =
                    MRPUtil.convert(getValue((DefaultField.BOMField.ENTRYMATERIALFLEXPROP.getName()), mainIdx), 0L);
            }
            ReplaceStruct replaceStruct =
                mainMaterialGroup.getOrDefault(MRPRuntimeConsts.getReplaceKey(split[0], split[1]), new ReplaceStruct());
            mainMaterialGroup.put(MRPRuntimeConsts.getReplaceKey(split[0], split[1]), replaceStruct);
            replaceStruct
                .setReplaceMethod(String.valueOf(getValue(DefaultField.BOMField.REPLACEMETHOD.getName(), mainIdx)));
            replaceStruct
                .setReplaceStra(String.valueOf(getValue(DefaultField.BOMField.REPLACESTRA.getName(), mainIdx)));
            ReplaceMaterialStruct mainStruct = new ReplaceMaterialStruct();
            mainStruct.setMaterial(mainM);
            mainStruct.setMaterialAuxproperty(mainAuxproperty);
            String priority = String.valueOf(getValue(DefaultField.BOMField.REPLACEPRIORITY.getName(), mainIdx));
            if (!"null".equals(priority)) {
                mainStruct.setPriority(Integer.valueOf(priority));
            }
            mainStruct.setRepMaterials(listToMap(value));
            if (!isReplaceM(mainIdx)) {
                replaceStruct.setMainReplaceM(mainStruct);
            } else {
                List<ReplaceMaterialStruct> repList = replaceStruct.getReplaceMs();
                if (repList == null) {
                    repList = new ArrayList<>();
                }
                repList.add(mainStruct);
                replaceStruct.setReplaceMs(repList);
            }
        }
    }

    private HashMap<String, RequireRowData> listToMap(List<String> value) {
        HashMap<String, RequireRowData> rowDataHashMap = new HashMap<>();
        if (value == null) {
            return rowDataHashMap;
        }
        for (String key : value) {
            rowDataHashMap.put(key, null);
        }
        return rowDataHashMap;
    }

    public HashMap<String, ReplaceStruct> getMainMaterialGroup() {
        return mainMaterialGroup;
    }

    public void setMainMaterialGroup(HashMap<String, ReplaceStruct> mainMaterialGroup) {
        this.mainMaterialGroup = mainMaterialGroup;
    }

    public List<Set<String>> getLLC() {
        return llc;
    }

    public Integer searchBOM(List<Integer> boms, RowData requireData) {
        // 默认的上下文参数
        ExprContext ctx = new ExprContext();
        ctx.addPreDefinedParam("requireData", requireData);

        int idx = getColIdx().get(DefaultField.BOMField.COPTYPE.getName());

        if (!boms.isEmpty()) {
            // 首先需要对boms进行过滤
            List<Integer> newBoms = new ArrayList<>(boms);

            Object v;
            CopTypeEnum copTypeEnum;

            for (Iterator<Integer> its = newBoms.iterator(); its.hasNext();) {
                Integer bom = its.next();
                v = getSrcDatas().getDatas().get(bom)[idx];
                copTypeEnum = CopTypeEnum.fromValue(String.valueOf(v));
                if (copTypeEnum != null) {
                    // 移除带联副产品类型的行
                    its.remove();
                }
            }

            if (newBoms.isEmpty()) {
                // 此处已经没有可用的BOM了.
                return -1;
            }

            // 按BOM版本优先级排序
            RunLogModel runLogModel = runParam.getService(RunLogModel.class);
            BomDataModel bomDataModel = runParam.getService(BomDataModel.class);
            Long bomTime = runLogModel.getPlanDate().getTime() + runLogModel.getPlanTs();
            newBoms.sort((o1, o2) -> {
                // 根据版本排序
                int i = getColIdx().get(DefaultField.BOMField.BOMVERSION.getName());
                Long v1 = MRPUtil.convert(getSrcDatas().getDatas().get(o1)[i], 0L);
                Long v2 = MRPUtil.convert(getSrcDatas().getDatas().get(o2)[i], 0L);
                return bomDataModel.compareBomVersionPriority(v1, v2, bomTime);
            });

            return newBoms.get(0);
        } else {
            return -1;
        }
    }

    @Override
    protected Object[][] splitRow(Object[] row) {
        refreshShareSettings(row);
        return new Object[][] {row};
    }

    /**
     * 生产组织 和 需求组织是可以共享关联BomId的, 这里需要提前把共享关系缓存起来.
     * 
     * @param row
     */
    private void refreshShareSettings(Object[] row) {
        Long bomId = MRPUtil.convert(row[getColIdx().get(DefaultField.BOMField.BOMID.getName())], 0L);
        Long orgId = Long.valueOf(String.valueOf(row[getColIdx().get(DefaultField.BOMField.PRODUCTORGUNIT.getName())]));
        row[getColIdx().get(DefaultField.BOMField.PRODUCTORGUNIT.getName())] = orgId;
        String bt = (String)row[getColIdx().get(DefaultField.BOMField.__BILL_ENTITY__.getName())];
        String ctrlstrategy = (String)row[getColIdx().get(DefaultField.BOMField.CTRLSTRATEGY.getName())];
        if (runParam != null && requireOrgs == null) {
            PlanModel planModel = runParam.getService(PlanModel.class);
            requireOrgs = new HashSet<>();
            for (String rOrgId : planModel.getRequirorgs()) {
                requireOrgs.add(Long.valueOf(rOrgId));
            }
        }

        if (bt != null && ctrlstrategy != null && requireOrgs != null && !requireOrgs.isEmpty()
            && !shareCache.containsKey(bomId)) {
            shareCache.put(bomId, orgUtil.getRelationOrg(orgId, bomId, bt, ctrlstrategy, requireOrgs));
        }
    }

    @Override
    public RowData fetchRow(int rowIdx) {
        return new RowData(getColIdx(), getSrcDatas().getDatas().get(rowIdx), ResType.BOM);
    }

    @Override
    public List<RowData> fetchRow(Collection<Integer> rows) {
        List<RowData> datas = new ArrayList<>(rows.size());
        for (Integer next : rows) {
            datas.add(new RowData(getColIdx(), getSrcDatas().getDatas().get(next), ResType.BOM));
        }
        return datas;
    }

    @Override
    protected boolean isValidData(CalEnv runParam, Object[] rowData) {
        return super.isValidData(runParam, rowData);
    }

    public boolean isInReplaceGroup(String mId) {
        return mergeGroups.containsKey(mId);
    }

    public boolean isSendedByReplaceGroup(String mId) {
        return sended.contains(mId);
    }

    public Set<String> getReplaceGroupAndTagSended(String mId) {
        Set<String> ids = mergeGroups.get(mId);
        sended.addAll(ids);
        return ids;
    }

    public void addMergeGroup(Collection<Set<String>> groups) {
        for (Set<String> group : groups) {
            for (String mId : group) {
                mergeGroups.put(mId, group);
            }
        }
    }

    @Override
    protected boolean setDefaultData(Object[] rowData) {
        int idx = getColIdx().get(DefaultField.BOMField.ISCOPDATA.getName());
        if (1 == MRPUtil.convert(rowData[idx], 0)) {
            idx = getColIdx().get(DefaultField.BOMField.CHILDMATERIAL.getName());
            if (MRPUtil.convert(rowData[idx], 0L) <= 0L) {
                return false;
            }

            // 更改部分默认值
            idx = getColIdx().get(DefaultField.BOMField.CHILDTYPE.getName());
            rowData[idx] = "";
            idx = getColIdx().get(DefaultField.BOMField.CHILDAMTTYPE.getName());
            rowData[idx] = "";
        }
        return super.setDefaultData(rowData);
    }
}
