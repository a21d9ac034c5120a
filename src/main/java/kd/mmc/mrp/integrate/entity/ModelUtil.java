/*
 * Builds the localized message and the fixed error number used when a material's plan info cannot
 * be found. The message depends on the environment's material plan info setting.
 */
package kd.mmc.mrp.integrate.entity;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.model.enums.EnvCfgItem;

/**
 * 资源数据模型的公共提示信息
 */
class ModelUtil {

    private static final String MATERIAL_NOT_FOUND_NUMBER = "87";

    /**
     * 物料计划信息未找到时的异常信息; 忽略物料计划状态时只要求存在物料计划
     */
    static String getMaterialNotFoundError(CalEnv env) {
        if ("IGNORE".equals(env.getCfgValue(EnvCfgItem.MATERIAL_PLAN_INFO_SETTINGS))) {
            return ResManager.loadKDString("未找到物料计划信息。", "ModelUtil_0", "mmc-mrp-mservice");
        }
        return ResManager.loadKDString("未找到已审核且可用的物料计划信息。", "ModelUtil_1", "mmc-mrp-mservice");
    }

    /**
     * 物料计划信息未找到时的异常编号
     */
    static String getMaterialNotFoundNumber(CalEnv env) {
        // The number is constant, and env is not read.
        return MATERIAL_NOT_FOUND_NUMBER;
    }
}
