/*
 * Helpers that tolerate nulls: a null record yields null instead of a field read, and null, empty,
 * "null" and "0" all count as absent.
 */
package kd.mmc.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjDataUtil {

    public static String getDynamicObjectStringData(DynamicObject obj, String field) {
        return obj == null ? null : obj.getString(field);
    }

    public static boolean isNullStringOr0Long(String value) {
        return value == null || value.isEmpty() || "null".equals(value) || "0".equals(value);
    }
}
