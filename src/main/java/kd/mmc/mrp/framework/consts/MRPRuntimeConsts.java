package kd.mmc.mrp.framework.consts;

import java.util.UUID;

/**
 * MRP运行期常量: 本计算节点的标识, 以及运算上下文中各类缓存数据的键.
 */
public class MRPRuntimeConsts {

    public static final String NODE_ID = UUID.randomUUID().toString().replace("-", "");

    private static final String SEPARATOR = "#";

    public static String getGroupKey(String[] parts) {
        return String.join(SEPARATOR, parts);
    }

    public static String[] splitDataKey(String key) {
        return key.split(SEPARATOR, -1);
    }

    private static String key(String prefix, String... parts) {
        return prefix + SEPARATOR + getGroupKey(parts);
    }

    public static String getBOMDataKey(String p0) {
        return key("bom-data", p0);
    }

    public static String getBOMMetaKey(String p0) {
        return key("bom-meta", p0);
    }

    public static String getBalanceSplitKey(String p0, String p1) {
        return key("balance-split", p0, p1);
    }

    public static String getDataKey(String p0, String p1, String p2) {
        return key("data", p0, p1, p2);
    }

    public static String getMaterial2PlanOrderKey(String p0, String p1) {
        return key("m2po", p0, p1);
    }

    public static String getMaterialKey4Balance(String p0, String p1) {
        return key("m-balance", p0, p1);
    }

    public static String getMaterialKey4Require(String p0, String p1) {
        return key("m-require", p0, p1);
    }

    public static String getMaterialKey4Reserve(String p0, String p1) {
        return key("m-reserve", p0, p1);
    }

    public static String getMaterialKey4Supply(String p0, String p1) {
        return key("m-supply", p0, p1);
    }

    public static String getMaterialPlanTableKey(String p0) {
        return key("m-plan-table", p0);
    }

    public static String getMaterialShortageKey4Balance(String p0, String p1) {
        return key("m-shortage", p0, p1);
    }

    public static String getMaterialTableKey(String p0) {
        return key("m-table", p0);
    }

    public static String getMetaDynamicInfoKey(String p0, String p1) {
        return key("meta-dyn", p0, p1);
    }

    public static String getMetaKey(String p0, String p1) {
        return key("meta", p0, p1);
    }

    public static String getOriMaterialTableKey(String p0) {
        return key("ori-m-table", p0);
    }

    public static String getPlanOrderSplitKey(String p0, String p1) {
        return key("po-split", p0, p1);
    }

    public static String getQueryModelRowCountKey(String p0) {
        return key("qm-rowcount", p0);
    }

    public static String getQueryModelTimeCostKey(String p0) {
        return key("qm-timecost", p0);
    }

    public static String getReplaceKey(String p0, String p1) {
        return key("replace", p0, p1);
    }

    public static String getReplaceStructTable(String p0) {
        return key("replace-struct", p0);
    }

    public static String getRequireMaterialKey(String p0) {
        return key("require-m", p0);
    }

    public static String getReserveSplitKey(String p0, String p1) {
        return key("reserve-split", p0, p1);
    }

    public static String getRowCountKey(String p0, String p1) {
        return key("rowcount", p0, p1);
    }

    public static String getSelectBillDataKey(String p0, String p1) {
        return key("sel-bill-data", p0, p1);
    }

    public static String getSelectBillMaterialKey(String p0) {
        return key("sel-bill-m", p0);
    }

    public static String getSelectBillSizeKey(String p0) {
        return key("sel-bill-size", p0);
    }

    public static String getSelectMaterialSizeKey(String p0) {
        return key("sel-m-size", p0);
    }

    public static String getSeparateKey(String p0, String p1) {
        return key("separate", p0, p1);
    }
}
