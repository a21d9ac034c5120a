/*
 * Keeps a separate map from MultiThreadCacheKey to values for each thread. setCacheData creates
 * the calling thread's map on first use, and getCacheData reads only that thread's map, so values
 * set on one thread never reach another. Setting null clears a key, so a task on a pooled thread
 * leaves nothing behind once it sets its values back to null.
 */
package kd.mmc.mrp.framework;

import java.util.HashMap;
import java.util.Map;

import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class MultiThreadCacheManager {
	
	private static final ThreadLocal<Map<MultiThreadCacheKey, Object>> THREAD_CACHE = new ThreadLocal<>();

	
	public synchronized static void setCacheData(MultiThreadCacheKey key, Object cacheData) {
		
		Map<MultiThreadCacheKey, Object> cache = initCache();
		cache.put(key, cacheData);
		// Setting null clears the key, and a map left empty is dropped from the thread.
		if (cacheData == null) {
			cache.remove(key);
			if (cache.isEmpty()) {
				THREAD_CACHE.remove();
			}
		}
		
	}



	private static Map<MultiThreadCacheKey, Object> initCache() {
		
		Map<MultiThreadCacheKey, Object> cache = THREAD_CACHE.get();
		
		if(cache == null) {
			cache = new HashMap<MultiThreadCacheKey, Object>();
			THREAD_CACHE.set(cache);
		}
		
		return cache;
		
	}



	public static <T> T getCacheData(MultiThreadCacheKey key) {
		
		Map<MultiThreadCacheKey, Object> cache = THREAD_CACHE.get();
		
		if(cache != null) {
			// The cast is unchecked; a wrong T fails in the caller.
			return (T) cache.get(key);
		}
		
		// A thread that never set data gets null, the same as for an absent key.
		return null;
		
	}



}
