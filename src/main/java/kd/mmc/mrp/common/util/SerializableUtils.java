/*
 * Parses JSON text into an instance of the given class with fastjson.
 */
package kd.mmc.mrp.common.util;

import com.alibaba.fastjson.JSON;

public class SerializableUtils {

    public static <T> T fromSerializedString(String text, Class<T> cls) {
        return JSON.parseObject(text, cls);
    }
}
