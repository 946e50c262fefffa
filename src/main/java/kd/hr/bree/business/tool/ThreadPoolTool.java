/*
 * Builds bounded pools whose threads are named after the pool. The queue holds threads x
 * queueFactor tasks, and a submitter that finds it full waits for room, so no task is lost.
 */
package kd.hr.bree.business.tool;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池工具
 */
public class ThreadPoolTool {

    private ThreadPoolTool() {
    }

    public static ExecutorService newExecutorService(String name, int threads, int queueFactor) {
        AtomicInteger count = new AtomicInteger();
        return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(threads * queueFactor),
                task -> new Thread(task, name + "-" + count.incrementAndGet()),
                (task, executor) -> {
                    // 队列已满时等待空位
                    try {
                        executor.getQueue().put(task);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RejectedExecutionException(e);
                    }
                });
    }
}
