/*
 * The execution-environment contract for an MRP run: a context id, a shutdown flag, a
 * work-calendar manager, typed config values and a log recorder. The service-container methods
 * default to doing nothing, so a service is only retrievable when an implementation overrides both
 * adding and getting.
 */
package kd.mmc.mrp.framework;

import kd.bos.orm.ORM;
import kd.mmc.mrp.model.enums.EnvCfgItem;

/**
 * 执行环境接口
 * 
 */
public interface CalEnv {
	
	// 内置服务容器相关接口, 需要的话就实现, 注册并使用
	
	
	/**
	 * 从内部的服务容器获取服务
	 * @param serviceType 服务类型
	 */
	default <T> T getService(Class<?> serviceType) {
		// Without an override every lookup yields null, including the ResDataModelCollection
		// lookup the IMRPEnvProvider defaults depend on.
		return null;
	}
	
	
	/**
	 * 添加内部服务
	 * @param serviceType 服务类型
	 * @param service 服务实现
	 */
	default void addService(Class<?> serviceType, Object service) {
	}
	
	/**
	 * 替换内部服务
	 * @param service 服务实现
	 */
	default void replaceService(Object service) {
	}
	
	
	/**
	 * MRP上下文UUID
	 */
	public String getMRPContextId();
	

	/**
	 * 设置环境退出(停机)
	 */
	public void setShutdown();

	
	/**
	 * 判断环境是否退出(停机)
	 */
	public boolean isShutdown();

	
	/**
	 * 日期管理工具类
	 */
	public MRPWorkCalendarManager dateManager();
	
	
	/**
	 * 获取环境变量配置值
	 * 
	 * @param cfgItem 配置项
	 * @return 获取配置项值
	 */
	public <T> T getCfgValue(EnvCfgItem cfgItem);
	
	
	/**
	 * log文件输出器
	 * 
	 * @return log输出器
	 */
	public IMRPExecuteLogRecorder createLogRecorder();
	
	
	/**
	 * 新建orm
	 * @return ORM
	 */
	default ORM getORM() {
		// Delegates to ORM.create() on each call and keeps nothing.
		return ORM.create();
	}
	
}
