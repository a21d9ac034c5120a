// Stand-in for the host platform's thread pools: runs the task once on a new thread that carries
// the caller's request context.
package kd.bos.threads;

import kd.bos.context.RequestContext;

public class ThreadPools {
    public static Thread executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext ctx = RequestContext.get();
        Thread t = new Thread(() -> {
            RequestContext.set(ctx);
            task.run();
        }, name);
        t.start();
        return t;
    }
}
