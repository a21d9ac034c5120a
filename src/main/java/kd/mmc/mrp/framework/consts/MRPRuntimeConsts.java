/*
 * Supplies this node's id and builds the cache keys used during a run. Every key is a kind prefix
 * followed by its parts, all joined with "#"; for example getDataKey("e1", "m2", "301") gives
 * "data#e1#m2#301". Distinct prefixes keep different kinds of data apart even when their parts
 * match. Most keys include the context id, so they are scoped to one run; a few are keyed only by
 * event, model, or BOM.
 */
package kd.mmc.mrp.framework.consts;

import java.util.UUID;

/**
 * MRP运行期常量: 本计算节点的标识, 以及运算上下文中各类缓存数据的键.
 */
public class MRPRuntimeConsts {

    /**
     * 32 hex characters from a random UUID with hyphens removed, generated once when the class
     * loads, so it differs per JVM and after each restart.
     */
    public static final String NODE_ID = UUID.randomUUID().toString().replace("-", "");

    private static final String SEPARATOR = "#";

    /**
     * Joins parts with "#", e.g. {"a","b"} gives "a#b"; String.join writes a null part as "null".
     */
    public static String getGroupKey(String[] parts) {
        return String.join(SEPARATOR, parts);
    }

    /**
     * Limit -1 keeps trailing empty parts, so "a#b#" gives ["a","b",""]; splitting only reverses
     * getGroupKey when no part itself contains "#".
     */
    public static String[] splitDataKey(String key) {
        return key.split(SEPARATOR, -1);
    }

    private static String key(String prefix, String... parts) {
        return prefix + SEPARATOR + getGroupKey(parts);
    }

    public static String getBOMDataKey(String mrpContextId) {
        return key("bom-data", mrpContextId);
    }

    public static String getBOMMetaKey(String mrpContextId) {
        return key("bom-meta", mrpContextId);
    }

    public static String getBalanceSplitKey(String mrpContextId, String materialId) {
        return key("balance-split", mrpContextId, materialId);
    }

    /**
     * Keyed by event rather than context, so each dispatched event has its own data per model and
     * material.
     */
    public static String getDataKey(String eventId, String modelId, String materialId) {
        return key("data", eventId, modelId, materialId);
    }

    public static String getMaterial2PlanOrderKey(String mrpContextId, String materialId) {
        return key("m2po", mrpContextId, materialId);
    }

    public static String getMaterialKey4Balance(String mrpContextId, String materialId) {
        return key("m-balance", mrpContextId, materialId);
    }

    public static String getMaterialKey4Require(String mrpContextId, String materialId) {
        return key("m-require", mrpContextId, materialId);
    }

    public static String getMaterialKey4Reserve(String mrpContextId, String materialId) {
        return key("m-reserve", mrpContextId, materialId);
    }

    public static String getMaterialKey4Supply(String mrpContextId, String materialId) {
        return key("m-supply", mrpContextId, materialId);
    }

    public static String getMaterialPlanTableKey(String mrpContextId) {
        return key("m-plan-table", mrpContextId);
    }

    public static String getMaterialShortageKey4Balance(String mrpContextId, String materialId) {
        return key("m-shortage", mrpContextId, materialId);
    }

    public static String getMaterialTableKey(String mrpContextId) {
        return key("m-table", mrpContextId);
    }

    public static String getMetaDynamicInfoKey(String mrpContextId, String materialPlanKey) {
        return key("meta-dyn", mrpContextId, materialPlanKey);
    }

    public static String getMetaKey(String eventId, String modelId) {
        return key("meta", eventId, modelId);
    }

    public static String getOriMaterialTableKey(String mrpContextId) {
        return key("ori-m-table", mrpContextId);
    }

    public static String getPlanOrderSplitKey(String mrpContextId, String materialId) {
        return key("po-split", mrpContextId, materialId);
    }

    /**
     * Holds only the model id, so the same key is shared by every run that uses the model.
     */
    public static String getQueryModelRowCountKey(String modelId) {
        return key("qm-rowcount", modelId);
    }

    public static String getQueryModelTimeCostKey(String modelId) {
        return key("qm-timecost", modelId);
    }

    /**
     * Holds no context id, so replacement data for a BOM and replace plan is shared across runs.
     */
    public static String getReplaceKey(String bomId, String replacePlan) {
        return key("replace", bomId, replacePlan);
    }

    public static String getReplaceStructTable(String mrpContextId) {
        return key("replace-struct", mrpContextId);
    }

    public static String getRequireMaterialKey(String mrpContextId) {
        return key("require-m", mrpContextId);
    }

    public static String getReserveSplitKey(String mrpContextId, String materialId) {
        return key("reserve-split", mrpContextId, materialId);
    }

    public static String getRowCountKey(String eventId, String modelId) {
        return key("rowcount", eventId, modelId);
    }

    public static String getSelectBillDataKey(String mrpContextId, String resDataId) {
        return key("sel-bill-data", mrpContextId, resDataId);
    }

    public static String getSelectBillMaterialKey(String mrpContextId) {
        return key("sel-bill-m", mrpContextId);
    }

    public static String getSelectBillSizeKey(String mrpContextId) {
        return key("sel-bill-size", mrpContextId);
    }

    public static String getSelectMaterialSizeKey(String mrpContextId) {
        return key("sel-m-size", mrpContextId);
    }

    /**
     * Keyed by event and model, like getRowCountKey and getMetaKey.
     */
    public static String getSeparateKey(String eventId, String modelId) {
        return key("separate", eventId, modelId);
    }
}
