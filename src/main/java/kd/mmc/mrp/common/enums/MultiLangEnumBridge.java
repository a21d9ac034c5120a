package kd.mmc.mrp.common.enums;

public enum MultiLangEnumBridge {
}
