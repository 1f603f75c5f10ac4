// Stand-in for the host platform's cache configuration (kept, not enforced, by the stand-in cache).
package kd.bos.cache;

public class CacheConfigInfo {

    private boolean timeToLive;
    private int timeout;
    private int maxMemSize;

    public void setTimeToLive(boolean timeToLive) {
        this.timeToLive = timeToLive;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }
}
