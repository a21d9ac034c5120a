package kd.mmc.mrp.framework;

import kd.bos.algo.Row;

/**
 * 数据源取数的过滤: 查询附加的算法过滤条件, 以及逐行的有效性判断
 */
public interface IMRPDataSourceResolver {

    /**
     * @return 资源的算法过滤条件, 没有时为null
     */
    String getAlgoFilterStr(String resId, String resNumber);

    /**
     * @return false 表示该行不取
     */
    boolean isValidRowData(String resId, String resNumber, Row row);
}
