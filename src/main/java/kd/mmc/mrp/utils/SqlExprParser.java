package kd.mmc.mrp.utils;

import kd.bos.algo.sql.Parser;

/**
 * 数据集字段表达式的解析器
 */
class SqlExprParser extends Parser {
}
