package kd.mmc.mrp.framework.mq;

/**
 * 按名称读取和清零的统计计数
 */
public interface IStats {

    /**
     * @return 计数, 名称无效时为-1
     */
    int getStatsCount(String fieldName);

    void resetStatsCount(String... fieldNames);
}
