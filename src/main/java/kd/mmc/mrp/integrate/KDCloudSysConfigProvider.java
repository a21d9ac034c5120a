/*
 * Loads every mrp_env_config row into a number-to-value map and converts each EnvCfgItem's raw
 * value. getCfgValue serves the loaded values and falls back to an item's default before load has
 * run.
 */
package kd.mmc.mrp.integrate;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.model.enums.EnvCfgItem;

/**
 * 读取当前帐套的MRP环境配置(mrp_env_config: number, value), 未配置的项取缺省值.
 */
public class KDCloudSysConfigProvider {

    private final Map<EnvCfgItem, Object> values = new EnumMap<>(EnvCfgItem.class);

    public void load() {
        Map<String, String> cfg = new HashMap<>();
        // A null filter reads all rows; when numbers repeat, the last row read wins.
        for (DynamicObject row : QueryServiceHelper.query("mrp_env_config", "number, value", null)) {
            cfg.put(row.getString("number"), row.getString("value"));
        }
        Map<EnvCfgItem, Object> loaded = new EnumMap<>(EnvCfgItem.class);
        for (EnvCfgItem item : EnvCfgItem.values()) {
            // An item missing from config is converted from null.
            loaded.put(item, item.convert(cfg.get(item.getKey())));
        }
        // The new map is filled completely before the stored values are replaced, so a failed
        // query or conversion leaves the previous values.
        values.clear();
        values.putAll(loaded);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCfgValue(EnvCfgItem item) {
        return (T) values.getOrDefault(item, item.getDefValue());
    }
}
