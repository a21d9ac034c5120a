/*
 * Keeps MRP run data per calculation context in a Redis-backed store, with one lazily created
 * MRPRedisStore per context id held in a shared static map. Every read and write first checks
 * MRPUtil.isByMQ(); when it is false, writes do nothing and reads return null. Large lists are cut
 * into numbered chunks under "key#0", "key#1" and so on, and the last chunk index is recorded in
 * the "mrp-batch-size-summarize" hash so the clear methods can find every chunk. Reads walk the
 * chunks from #0 until one is missing or empty, and clearCache closes and drops a context's store.
 */
package kd.mmc.mrp.framework.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.ErrorCode;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 缓存管理类
 */
public final class MRPCacheManager {
    /**
     实例对象
     */
    private static final MRPCacheManager INSTANCE = new MRPCacheManager();
    /**
     * Region name passed to every MRPRedisStore, separate from the distributed cache region below.
     */
    private static final String cacheRegion = "mrp";

    /**
     * 获取实例对象
     * @return 缓存管理对象
     */
    public static MRPCacheManager getInst() {
        return INSTANCE;
    }

    /**
     * Built once at class load and reachable only through getCache; the per-context stores do not
     * go through it.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc_fmm_mrp_region");

    /**
     * Shared by all threads and keyed by MRP context id; an entry stays until clearCache removes
     * it.
     */
    private static ConcurrentHashMap<String, MRPRedisStore> storeMap = new ConcurrentHashMap<>();

    public static DistributeSessionlessCache getCache() {
        return cache;
    }

    /**
     * computeIfAbsent is atomic per key, so concurrent callers with the same context id share one
     * store instead of each building their own.
     */
    public static MRPRedisStore getDStore(String ctxId) {
        return storeMap.computeIfAbsent(ctxId, (ctx) -> new MRPRedisStore(cacheRegion, ctxId));
    }

    private MRPCacheManager() {
    }

    /**
     * getDStore creates a store if none exists, then it is closed and the entry removed, so the
     * next getDStore for this context builds a fresh store rather than returning a closed one.
     */
    public static void clearCache(CalEnv ctx) {
        if (MRPUtil.isByMQ()) {
            getDStore(ctx.getMRPContextId()).close();
            storeMap.remove(ctx.getMRPContextId());
        }
    }

    public void putData(CalEnv ctx, String cacheKey, String cacheValue) {
        if (MRPUtil.isByMQ()) {
            getDStore(ctx.getMRPContextId()).set(cacheKey, cacheValue);
        }
    }

    /**
     * Returns null without touching the store when isByMQ() is false, so callers cannot tell a
     * disabled cache from a missing key.
     */
    public String getData(CalEnv ctx, String cacheKey) {
        if (MRPUtil.isByMQ()) {
            MRPRedisStore ds = getDStore(ctx.getMRPContextId());
            if (ds == null) {
                throw new MRPBizException(new ErrorCode("EMPTY_CACHE_STORE",
                        String.format("mrprunner-EMPTY_CACHE_STORE: %s", ctx.getMRPContextId())));
            } else {
                return ds.get(cacheKey);
            }
        }
        return null;
    }


    /**
     * Writes one field of the hash stored under cacheKey; setSplitListValue uses this with the
     * fixed hash name "mrp-batch-size-summarize" to record chunk counts.
     */
    public void putSubData(CalEnv ctx, String cacheKey, String subCacheKey, String cacheValue) {
        if (MRPUtil.isByMQ()) {
            getDStore(ctx.getMRPContextId()).mapSet(cacheKey, subCacheKey, cacheValue);
        }
    }

    public String getSubData(CalEnv ctx, String cacheKey, String subCacheKey) {
        if (MRPUtil.isByMQ()) {
            return getDStore(ctx.getMRPContextId()).mapGet(cacheKey, subCacheKey);
        }
        return null;
    }

    /**
     * When both isByMQ and zip are enabled, the entries are copied unchanged into a new HashMap
     * sized to the source, so the caller gets its own map; otherwise the store's map, or null, is
     * returned as is.
     */
    public Map<String, String> getSubDataMap(CalEnv ctx, String cacheKey) {
        Map<String, String> map = doGetSubDataMap(ctx, cacheKey);
        if (MRPUtil.isByMQ() && MRPUtil.isZipEnabled() && map != null) {
            Map<String, String> ret = new HashMap<>(map.size());
            for (Map.Entry<String, String> entry : map.entrySet()) {
                ret.put(entry.getKey(), entry.getValue());
            }
            return ret;
        } else {
            return map;
        }
    }

    private Map<String, String> doGetSubDataMap(CalEnv ctx, String cacheKey) {
        if (MRPUtil.isByMQ()) {
            return getDStore(ctx.getMRPContextId()).mapGetAll(cacheKey);
        }
        return null;
    }

    /**
     * Hands the object itself to the store; every chunk list and chunk map below is written this
     * way.
     */
    public void putTypedData(CalEnv ctx, String cacheKey, Object cacheValue) {
        if (MRPUtil.isByMQ()) {
            getDStore(ctx.getMRPContextId()).set(cacheKey, cacheValue);
        }
    }

    /**
     * The value comes straight from the store's generic get for this key and is returned as the
     * caller's T.
     */
    public <T> T getTypedData(CalEnv ctx, String cacheKey, MRPCacheSerializer<T> cs) {
        if (MRPUtil.isByMQ()) {
            return getDStore(ctx.getMRPContextId()).get(cacheKey);
        }
        return null;
    }

    public void setBOMTableSrcData(CalEnv ctx, List<Object[]> list) {
        setSplitListValue(ctx, MRPRuntimeConsts.getBOMDataKey(ctx.getMRPContextId()), list);
    }

    public List<Object[]> getBOMTableSrcData(CalEnv ctx) {
        return getSplitListValue(ctx, MRPRuntimeConsts.getBOMDataKey(ctx.getMRPContextId()), json -> JSON.parseObject(json, new TypeReference<List<Object[]>>() {}));
    }

    public void setPlanOrders(CalEnv ctx, String materialId, List<HashMap<String, Object>> list) {
        setSplitListValue(ctx, MRPRuntimeConsts.getMaterial2PlanOrderKey(ctx.getMRPContextId(), materialId), list);
    }

    public List<HashMap<String, Object>> getPlanOrders(CalEnv ctx, String materialId) {
        return getSplitListValue(ctx, MRPRuntimeConsts.getMaterial2PlanOrderKey(ctx.getMRPContextId(), materialId),
                json -> JSON.parseObject(json, new TypeReference<List<HashMap<String, Object>>>() {}));
    }

    /**
     * Call this before writing a shorter plan order list, because reads continue through any
     * leftover higher-numbered chunks.
     */
    public void clearPlanOrders(CalEnv ctx, String materialId) {
        String subKey = MRPRuntimeConsts.getMaterial2PlanOrderKey(ctx.getMRPContextId(), materialId);
        clearBatchImpl(ctx, subKey);
    }

    public void clearShortageDetails(CalEnv ctx, String materialId) {
        String subKey = MRPRuntimeConsts.getMaterialShortageKey4Balance(ctx.getMRPContextId(), materialId);
        clearBatchImpl(ctx, subKey);
    }

    /**
     * Reads the last chunk index recorded for subKey, removes chunks #0 through that index
     * inclusive, then deletes the summary field. The inclusive bound matters: 4 items in chunks of
     * 2 record 2 although only #0 and #1 exist, while 5 items fill #0 to #2 and also record 2, so
     * looping up to count covers both. Nothing is removed when no count was recorded.
     */
    private void clearBatchImpl(CalEnv ctx, String subKey) {
        String round = getSubData(ctx, "mrp-batch-size-summarize", subKey);
        if (StringUtils.isEmpty(round)) {
            return;
        }
        // Integer.valueOf throws NumberFormatException if the stored field is not a decimal
        // number.
        Integer count = Integer.valueOf(round);
        String keyPrefix = subKey + '#';
        for (int i = 0; i <= count; i++) {
            getDStore(ctx.getMRPContextId()).remove(keyPrefix + i);
        }
        getDStore(ctx.getMRPContextId()).mapRemove("mrp-batch-size-summarize", subKey);
    }

    public void setReserveCache(CalEnv ctx, String materialId, List<Map<String, Object>> list) {
        setSplitListValue(ctx, MRPRuntimeConsts.getMaterialKey4Reserve(ctx.getMRPContextId(), materialId), list);
    }

    public List<Map<String, Object>> getReserveCache(CalEnv ctx, String materialId) {
        return getSplitListValue(ctx, MRPRuntimeConsts.getMaterialKey4Reserve(ctx.getMRPContextId(), materialId),
                json -> JSON.parseObject(json, new TypeReference<List<Map<String, Object>>>() {}));
    }

    public void setMaterialDetails(CalEnv ctx, String materialId, List<Map<String, Object>> list) {
        setSplitListValue(ctx, MRPRuntimeConsts.getMaterialKey4Balance(ctx.getMRPContextId(), materialId), list);
    }


    /**
     * Passes the configured split size explicitly, which chunks the list the same way as the
     * three-argument overload.
     */
    public void setMaterialShortageDetails(CalEnv ctx, String materialId, List<Map<String, Object>> list) {
        setSplitListValue(ctx, MRPRuntimeConsts.getMaterialShortageKey4Balance(ctx.getMRPContextId(), materialId), list, MRPUtil.getCacheSplitSize());
    }

    public List<Map<String, Object>> getMaterialShortageDetails(CalEnv ctx, String materialId) {
        return getSplitListValue(ctx, MRPRuntimeConsts.getMaterialShortageKey4Balance(ctx.getMRPContextId(), materialId),
                json -> JSON.parseObject(json, new TypeReference<List<Map<String, Object>>>() {}));
    }

    public List<Map<String, Object>> getMaterialDetails(CalEnv ctx, String materialId) {
        return getSplitListValue(ctx, MRPRuntimeConsts.getMaterialKey4Balance(ctx.getMRPContextId(), materialId),
                json -> JSON.parseObject(json, new TypeReference<List<Map<String, Object>>>() {}));
    }

    public void clearMaterialDetails(CalEnv ctx, String materialId) {
        String subKey = MRPRuntimeConsts.getMaterialKey4Balance(ctx.getMRPContextId(), materialId);
        clearBatchImpl(ctx, subKey);
    }

    /**
     * Map chunks record no count in the summary hash, so clearBatchImpl cannot remove them.
     */
    public void setBOMTableColIdx(CalEnv ctx, Map<String, Integer> indexMap) {
        setSplitMapValue(ctx, MRPRuntimeConsts.getBOMMetaKey(ctx.getMRPContextId()), indexMap);
    }

    public Map<String, Integer> getBOMTableColIdx(CalEnv ctx) {
        return getSplitMapValue(ctx, MRPRuntimeConsts.getBOMMetaKey(ctx.getMRPContextId()),
                json -> JSON.parseObject(json, new TypeReference<Map<String, Integer>>() {}));
    }

    public void clearData(String ctxId) {
    }

    /**
     * Adapts a list to the iterator-based overload with a chunk size chosen by the caller.
     */
    private void setSplitListValue(CalEnv ctx, String cacheKey, List<? extends Object> values, int batchSize) {
        setSplitListValue(ctx, cacheKey, values.iterator(), batchSize);
    }

    /**
     * With batchSize 2 and values a to e, this writes #0=[a,b] and #1=[c,d], then the remainder
     * #2=[e], and records "2". An empty iterator writes no chunk and records "0".
     */
    private void setSplitListValue(CalEnv ctx, String cacheKey, Iterator<? extends Object> values, int batchSize) {
        String keyPrefix = cacheKey + '#';
        int round = 0;
        int i = 0;
        // The same buffer is cleared and refilled after each put, so each chunk relies on the
        // store having captured its contents when set was called.
        List<Object> roundData = new ArrayList<Object>(batchSize);
        while (values.hasNext()) {
            Object value = values.next();
            roundData.add(value);
            i++;
            // batchSize must be positive; zero makes this modulo throw ArithmeticException on the
            // first element.
            if (i % batchSize == 0) {
                putTypedData(ctx, keyPrefix + round, roundData);
                roundData.clear();
                round++;
            }
        }
        // Writes the partial last chunk without advancing round, so the recorded value stays this
        // chunk's index.
        if (!roundData.isEmpty()) {
            putTypedData(ctx, keyPrefix + round, roundData);
        }
        // Stored as a decimal string. When the count divides evenly, this is one past the last
        // written chunk, which the inclusive loop in clearBatchImpl tolerates.
        putSubData(ctx, "mrp-batch-size-summarize", cacheKey, round+"");
    }

    /**
     * Chunks the same way as the iterator overload but reads the chunk size from
     * MRPUtil.getCacheSplitSize() on each call.
     */
    private void setSplitListValue(CalEnv ctx, String cacheKey, List<? extends Object> values) {
        int batchSize = MRPUtil.getCacheSplitSize();
        String keyPrefix = cacheKey + '#';
        int round = 0;
        int i = 0;
        List<Object> roundData = new ArrayList<Object>(batchSize);
        for (Object value : values){
            roundData.add(value);
            i++;
            if (i % batchSize == 0) {
                putTypedData(ctx, keyPrefix + round, roundData);
                roundData.clear();
                round++;
            }
        }
        if (!roundData.isEmpty()) {
            putTypedData(ctx, keyPrefix + round, roundData);
        }
        putSubData(ctx, "mrp-batch-size-summarize", cacheKey, round+"");
    }

    /**
     * Ignores the recorded count and appends chunks #0, #1 and so on to a LinkedList in order, so
     * a gap in the numbering hides every later chunk.
     */
    private <T> List<T> getSplitListValue(CalEnv ctx, String cacheKey, JsonListParser<T> jsonParser) {
        String keyPrefix = cacheKey + '#';
        List<T> ret = new LinkedList<T>();
        int i = 0;
        while (true) {
            List<T> list = getTypedData(ctx, keyPrefix + i, json -> {
                if (StringUtils.isEmpty(json)) {
                    return null;
                }
                return jsonParser.parse(json);
            });
            // A never-written key and an empty list both end the walk; this is also how it
            // normally stops after the last chunk.
            if (list == null || list.isEmpty()) {
                break;
            }
            ret.addAll(list);
            i++;
        }
        return ret;
    }

    /**
     * Splits the entries, in the map's iteration order, into maps of at most batchSize entries
     * under "key#0", "key#1" and so on; an empty map writes nothing.
     */
    private void setSplitMapValue(CalEnv ctx, String cacheKey, Map<String, Integer> values) {
        int batchSize = MRPUtil.getCacheSplitSize();
        String keyPrefix = cacheKey + '#';
        int round = 0;
        int i = 0;
        Map<String, Integer> roundData = new HashMap<>(batchSize);
        for (Map.Entry<String, Integer> entry : values.entrySet()) {
            roundData.put(entry.getKey(), entry.getValue());
            i++;
            if (i % batchSize == 0) {
                putTypedData(ctx, keyPrefix + round, roundData);
                roundData.clear();
                round++;
            }
        }
        if (!roundData.isEmpty()) {
            putTypedData(ctx, keyPrefix + round, roundData);
        }
    }

    /**
     * Merges chunk maps from #0 into one result until a chunk is missing or empty. Keys written by
     * setSplitMapValue do not repeat across chunks, so the putAll order does not change the
     * result.
     */
    private <T> Map<String, T> getSplitMapValue(CalEnv ctx, String cacheKey, JsonMapParser<T> jsonParser) {
        String keyPrefix = cacheKey + '#';
        Map<String, T> ret = new HashMap<String, T>(1024);
        int i = 0;
        while (true) {
            Map<String, T> map = getTypedData(ctx, keyPrefix + i, json -> {
                if (StringUtils.isEmpty(json)) {
                    return null;
                }
                return jsonParser.parse(json);
            });
            if (map == null || map.isEmpty()) {
                break;
            }
            ret.putAll(map);
            i++;
        }
        return ret;
    }

    /**
     * Returns its input unchanged, as unzip does, so the pair round-trips any string, null
     * included.
     */
    public static String zip(String primStr) {
        return primStr;
    }

    public static String unzip(String compressedStr) {
        return compressedStr;
    }

    /**
     * Callback that turns one chunk's JSON text into a map; JsonListParser below does the same for
     * lists.
     */
    private interface JsonMapParser<T> {
        Map<String, T> parse(String json);
    }

    private interface JsonListParser<T> {
        List<T> parse(String json);
    }
}
