// Stand-in for the host platform's CacheFactory: caches kept in this process, one per region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return getDistributeSessionlessCache("default");
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> {
            Map<String, String> m = new ConcurrentHashMap<>();
            return new DistributeSessionlessCache() {
                public String get(String key) { return m.get(key); }

                public void put(String key, String value) { m.put(key, value); }

                public void remove(String key) { m.remove(key); }
            };
        });
    }
}
