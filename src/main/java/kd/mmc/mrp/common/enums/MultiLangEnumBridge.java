/*
 * Stores its three arguments unchanged and resolves nothing at construction; each loadKDString
 * call passes them again to ResManager.loadKDString.
 */
package kd.mmc.mrp.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举的多语言描述: 默认文本、资源键及所属工程, 取值时按当前语言加载.
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
