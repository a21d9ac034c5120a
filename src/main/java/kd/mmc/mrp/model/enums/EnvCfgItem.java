/*
 * Lists the MRP environment settings, each with its config key, value type and default, and turns
 * a setting's text into that type.
 */
package kd.mmc.mrp.model.enums;

/**
 * MRP环境配置项: 配置编码, 值类型与缺省值.
 */
public enum EnvCfgItem {
    ENABLE_MATERIAL_EXT_PROPS("enable_material_ext_props", Boolean.class, Boolean.FALSE),
    INV_LEVEL_CALC("inv_level_calc", Boolean.class, Boolean.FALSE),
    MATERIAL_PLAN_INFO_SETTINGS("material_plan_info_settings", String.class, "IGNORE"),
    MQ_CLEAR_DAY_SPAN("mq_clear_day_span", Integer.class, 7),
    MQ_TIMEOUT("mq_timeout", Long.class, 3600L),
    MRP_MATERIAL_PLANINFO_BATCH("mrp_material_planinfo_batch", Integer.class, 1000),
    RECORD_DETAIL_LOG("record_detail_log", String.class, "0"),
    SAFE_INV_REQUIRE_APPLY_MODE("safe_inv_require_apply_mode", String.class, "REQUIRE_ADJUST"),
    USE_DISTRIBUTION_MODE("use_distribution_mode", Boolean.class, Boolean.FALSE);

    private final String key;
    private final Class<?> type;
    private final Object defValue;

    EnvCfgItem(String key, Class<?> type, Object defValue) {
        this.key = key;
        this.type = type;
        this.defValue = defValue;
    }

    public String getKey() {
        return key;
    }

    public Object getDefValue() {
        return defValue;
    }

    /**
     * 把配置的文本值转换为本项的类型.
     */
    public Object convert(String text) {
        // Null text yields the default. Booleans are true only for "1" or case-insensitive "true",
        // with no trimming, so " 1" and "yes" give false. Integer and Long text is trimmed and
        // parsed, so " 30 " gives 30, and non-numeric text throws NumberFormatException. Any other
        // type returns the text unchanged.
        if (text == null) {
            return defValue;
        }
        if (type == Boolean.class) {
            return "1".equals(text) || Boolean.parseBoolean(text);
        }
        if (type == Integer.class) {
            return Integer.valueOf(text.trim());
        }
        if (type == Long.class) {
            return Long.valueOf(text.trim());
        }
        return text;
    }
}
