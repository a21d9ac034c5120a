package kd.mmc.mrp.framework.step;

/**
 * 把提交线程的上下文带到执行线程: 提交前在提交线程调用 init, 执行前在执行线程调用 restore
 */
public interface IMRPCallableConfigurator {

    void init();

    void restore();
}
