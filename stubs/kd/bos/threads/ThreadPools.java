/*
 * Stand-in for the host platform's thread pools: executeOnce runs a task on a new thread that
 * carries a copy of the caller's request context; newExecutorService gives a fixed pool.
 */
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {

    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        RequestContext caller = RequestContext.get();
        RequestContext context = caller == null ? null : RequestContext.copy(caller);
        new Thread(() -> {
            RequestContext.set(context);
            task.run();
        }, name).start();
    }

    public static ExecutorService newExecutorService(String name, int threads) {
        AtomicInteger count = new AtomicInteger();
        return Executors.newFixedThreadPool(threads, task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }
}
