/*
 * Maps the four MRP run states (running, finished, error stop and manual stop) to stored codes A
 * to D. Each state also has a display name loaded through MultiLangEnumBridge from the
 * mmc-mrp-mservice resources.
 */
package kd.mmc.mrp.model.enums.status;

import kd.mmc.mrp.common.enums.MultiLangEnumBridge;

public enum MRPExecuteStatus {
    RUNNING("A", new MultiLangEnumBridge("运行中", "MRPExecuteStatus_0", "mmc-mrp-mservice")),
    FINISHED("B", new MultiLangEnumBridge("已完成", "MRPExecuteStatus_1", "mmc-mrp-mservice")),
    ERROR_STOP("C", new MultiLangEnumBridge("异常终止", "MRPExecuteStatus_2", "mmc-mrp-mservice")),
    MANU_STOP("D", new MultiLangEnumBridge("手工终止", "MRPExecuteStatus_3", "mmc-mrp-mservice"));

    private final String value;
    private final MultiLangEnumBridge alias;

    MRPExecuteStatus(String value, MultiLangEnumBridge alias) {
        this.value = value;
        this.alias = alias;
    }

    public String getValue() {
        return value;
    }

    /**
     * Loads the text through the bridge on each call; nothing is cached in the enum.
     */
    public String getAlias() {
        return alias.loadKDString();
    }
}
