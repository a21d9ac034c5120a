// Stand-in for the host platform's data mutex: one holder per (object, entity, operation).
package kd.bos.mutex;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MutexFactory {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    public static MutexFactory createDataMutex() {
        return new MutexFactory();
    }

    public boolean require(String objId, String group, String entity, String operation, boolean isStrict) {
        return HELD.add(objId + "/" + entity + "/" + operation);
    }

    public boolean release(String objId, String entity, String operation) {
        return HELD.remove(objId + "/" + entity + "/" + operation);
    }
}
