package kd.mmc.mrp.framework.cache;

/**
 * 把缓存中的JSON文本还原为对象
 */
public interface MRPCacheSerializer<T> {

    /**
     * @param json 缓存文本, 可能为空
     */
    T deserialize(String json);
}
