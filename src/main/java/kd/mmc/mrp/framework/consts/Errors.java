/*
 * Each getter builds a new ErrorCode from a fixed code and a message loaded from the
 * mmc-mrp-common resource bundle under its key, with the Chinese text as default. The %s
 * placeholders are filled from the args passed with the code, for example to MRPBizException, so
 * callers must pass as many args as the template has.
 */
package kd.mmc.mrp.framework.consts;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * MRP运算的错误码及消息模板.
 */
public class Errors {

    private static ErrorCode code(String code, String message, String key) {
        return new ErrorCode(code, ResManager.loadKDString(message, key, "mmc-mrp-common"));
    }

    public static ErrorCode getUnknownDataType() {
        return code("UNKNOWN_DATA_TYPE", "未知的数据类型: %s(%s)", "Errors_0");
    }

    /**
     * The template is only %s, so the caller's single argument is the whole message.
     */
    public static ErrorCode getBillfieldNotexist() {
        return code("BILLFIELD_NOTEXIST", "%s", "Errors_1");
    }

    public static ErrorCode getMaterialReplaceError() {
        return code("MATERIAL_REPLACE_ERROR", "物料替代关系错误: %s", "Errors_2");
    }

    public static ErrorCode getOverflowMaxLlc() {
        return code("OVERFLOW_MAX_LLC", "BOM层级超出最大低位码。", "Errors_3");
    }

    public static ErrorCode getBomCycleError() {
        return code("BOM_CYCLE_ERROR", "BOM存在循环嵌套: %s", "Errors_4");
    }

    public static ErrorCode getDetailExceededQtyError() {
        // Takes four args in order: material, require bill, row number, quantity.
        return code("DETAIL_EXCEEDED_QTY", "物料%s的计划订单明细数量超出(需求单据: %s, 行号: %s, 数量: %s)。", "Errors_5");
    }

    public static ErrorCode getExecuteDataQueryFailed() {
        return code("EXECUTE_DATA_QUERY_FAILED", "执行数据查询失败: %s", "Errors_6");
    }

    public static ErrorCode getParseRelationFailed() {
        return code("PARSE_RELATION_FAILED", "解析字段映射关系失败: %s", "Errors_7");
    }

    public static ErrorCode getUnapprovedPlan() {
        return code("UNAPPROVED_PLAN", "计划方案%s未审核。", "Errors_8");
    }

    public static ErrorCode getPlanAdjustStrategyIsnullError() {
        return code("PLAN_ADJUST_STRATEGY_ISNULL", "计划方案%s的调整策略为空。", "Errors_9");
    }

    public static ErrorCode getFailedRequestMutex() {
        // Takes one arg, the number of the run already holding the plan.
        return code("FAILED_REQUEST_MUTEX", "计划方案正在运算中(运算号: %s), 请稍后再试。", "Errors_10");
    }

    public static ErrorCode getDateFormatFailed() {
        return code("DATE_FORMAT_FAILED", "日期格式错误。", "Errors_11");
    }
}
