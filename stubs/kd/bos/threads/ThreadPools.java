// Stand-in for the host platform's thread pool factory.
package kd.bos.threads;

public class ThreadPools {

    private ThreadPools() {
    }

    /**
     * A pool running at most maxSize tasks at once (further tasks wait in a queue), on daemon
     * threads named after the pool. Tasks run under the submitter's RequestContext.
     */
    public static ThreadPool newCachedThreadPool(String poolName, int coreSize, int maxSize, String appName) {
        return new ThreadPool(poolName, maxSize);
    }
}
