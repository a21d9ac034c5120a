// Stand-in for the host platform's distributed cache: string values by key.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
