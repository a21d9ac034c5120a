/*
 * Picks the run environment from the run log's runmode: CPS for mrp_cps_runner, MRP otherwise.
 */
package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.IMRPEnvProvider;

/**
 * 按运行日志创建运算环境: 运算模式为 mrp_cps_runner 时为CPS环境, 否则为MRP环境
 */
public class MRPIntegrateFactory {

    public static IMRPEnvProvider createMRPEnv(DynamicObject runLog) {
        // A null or other runmode selects the MRP environment.
        if ("mrp_cps_runner".equals(runLog.getString("runmode"))) {
            return new KDCloudCPSEnv(runLog);
        }
        return new KDCloudMRPEnv(runLog);
    }
}
