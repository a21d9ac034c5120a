/*
 * Node-wide static registry of running calculations, with three concurrent maps all keyed by
 * context id. The control-queue consumer looks up event managers here. removeContext drops a
 * context's entries from all three maps at once. The class has no instances.
 */
package kd.mmc.mrp.framework.runner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.MRPMQManager;

/**
 * 本节点正在进行的MRP运算, 按上下文id登记其环境、执行者和事件管理者
 */
public class MRPCalcManager {

    private static final Map<String, IMRPEnvProvider> contexts = new ConcurrentHashMap<>();
    private static final Map<String, IMRPRunner> runners = new ConcurrentHashMap<>();
    private static final Map<String, MRPMQManager> eventManagers = new ConcurrentHashMap<>();

    private MRPCalcManager() {
    }

    public static void setContext(IMRPEnvProvider ctx) {
        contexts.put(ctx.getMRPContextId(), ctx);
    }

    /**
     * 运算结束: 上下文连同其执行者和事件管理者一起注销
     */
    public static void removeContext(String mrpContextId) {
        contexts.remove(mrpContextId);
        runners.remove(mrpContextId);
        eventManagers.remove(mrpContextId);
    }

    public static void registRunner(String mrpContextId, IMRPRunner runner) {
        runners.put(mrpContextId, runner);
    }

    public static void registEventManager(String mrpContextId, MRPMQManager manager) {
        eventManagers.put(mrpContextId, manager);
    }

    public static IMRPEnvProvider getContext(String mrpContextId) {
        return contexts.get(mrpContextId);
    }

    public static MRPMQManager getEventManager(String mrpContextId) {
        return eventManagers.get(mrpContextId);
    }

    /**
     * 按事件管理者自身的id注销, 它登记在哪个上下文下都一样
     */
    public static void destroyEventManager(String eventManagerId) {
        // Removes every entry whose manager has this id, so a manager registered under several
        // context ids is dropped from all of them.
        eventManagers.values().removeIf(m -> m.getId().equals(eventManagerId));
    }
}
