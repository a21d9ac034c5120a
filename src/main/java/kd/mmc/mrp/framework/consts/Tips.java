/*
 * Localized log texts loaded by fixed keys from the mmc-mrp-common resource bundle, with the
 * Chinese literal as the default.
 */
package kd.mmc.mrp.framework.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * MRP运算日志中的提示文本.
 */
public class Tips {

    public static String getCalcEnd() {
        return ResManager.loadKDString("计算结束", "Tips_0", "mmc-mrp-common");
    }

    /**
     * Used as the message of MRPManuStopException.
     */
    public static String getManuStop() {
        return ResManager.loadKDString("计算已被手工终止。", "Tips_1", "mmc-mrp-common");
    }

    public static String getErrorParseB2rFormula() {
        return ResManager.loadKDString("解析需求到供应的匹配公式失败", "Tips_2", "mmc-mrp-common");
    }
}
