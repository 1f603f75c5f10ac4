// Stand-in for the host platform's thread pool: runs tasks under the submitter's request context.
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ThreadPoolExecutor executor;

    ThreadPool(final String poolName, int maxSize) {
        final AtomicInteger count = new AtomicInteger();
        ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, poolName + "-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
        this.executor = new ThreadPoolExecutor(maxSize, maxSize, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), factory);
        this.executor.allowCoreThreadTimeOut(true);
    }

    /**
     * The submitter's RequestContext is captured now, set on the worker while the task runs and
     * the worker's previous context put back afterwards.
     */
    public void execute(final Runnable task) {
        final RequestContext submitter = RequestContext.get();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                RequestContext previous = RequestContext.get();
                RequestContext.set(submitter);
                try {
                    task.run();
                } finally {
                    RequestContext.set(previous);
                }
            }
        });
    }
}
