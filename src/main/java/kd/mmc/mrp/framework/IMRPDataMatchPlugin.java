package kd.mmc.mrp.framework;

/**
 * 需求模型提供的供需匹配插件
 */
public interface IMRPDataMatchPlugin {
}
