package kd.mmc.mrp.framework.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 一次MRP运算的共享缓存: 普通键值和哈希(键下按字段存值), 存于分布式缓存的指定区域, 键带上下文id.
 * 值按Java序列化后存入, 所以写入后再修改原对象不影响缓存, 读出的是新的副本.
 */
public class MRPRedisStore {

    private final DistributeSessionlessCache cache;
    private final String keyPrefix;
    /**
     * 写过的普通键, close 时删除
     */
    private final Set<String> keys = ConcurrentHashMap.newKeySet();
    /**
     * 哈希键到其字段, 用于 mapGetAll 和 close
     */
    private final Map<String, Set<String>> hashFields = new ConcurrentHashMap<>();

    public MRPRedisStore(String region, String mrpContextId) {
        this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
        this.keyPrefix = mrpContextId + '\u0001';
    }

    private String realKey(String key) {
        return keyPrefix + key;
    }

    private String realKey(String key, String field) {
        return keyPrefix + key + '\u0002' + field;
    }

    public void set(String key, Object value) {
        keys.add(key);
        cache.put(realKey(key), encode(value));
    }

    /**
     * @return 键不存在时为null
     */
    public <T> T get(String key) {
        return decode(cache.get(realKey(key)));
    }

    public void remove(String key) {
        cache.remove(realKey(key));
        keys.remove(key);
    }

    public void mapSet(String key, String field, Object value) {
        hashFields.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet()).add(field);
        cache.put(realKey(key, field), encode(value));
    }

    public void mapMSet(String key, Map<String, ?> values) {
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            mapSet(key, entry.getKey(), entry.getValue());
        }
    }

    /**
     * @return 字段不存在时为null
     */
    public <T> T mapGet(String key, String field) {
        return decode(cache.get(realKey(key, field)));
    }

    /**
     * @return 哈希的全部字段的副本, 哈希不存在时为空表
     */
    public <T> Map<String, T> mapGetAll(String key) {
        Set<String> fields = hashFields.get(key);
        if (fields == null) {
            return new HashMap<>(0);
        }
        Map<String, T> ret = new HashMap<>(fields.size());
        for (String field : fields) {
            String value = cache.get(realKey(key, field));
            if (value != null) {
                ret.put(field, decode(value));
            }
        }
        return ret;
    }

    public void mapRemove(String key, String field) {
        cache.remove(realKey(key, field));
        Set<String> fields = hashFields.get(key);
        if (fields != null) {
            fields.remove(field);
        }
    }

    /**
     * 删除本运算写入的全部键和哈希
     */
    public void close() {
        for (String key : keys) {
            cache.remove(realKey(key));
        }
        keys.clear();
        for (Map.Entry<String, Set<String>> entry : hashFields.entrySet()) {
            for (String field : entry.getValue()) {
                cache.remove(realKey(entry.getKey(), field));
            }
        }
        hashFields.clear();
    }

    private static String encode(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    private static <T> T decode(String value) {
        if (value == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value)))) {
            return (T) in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
