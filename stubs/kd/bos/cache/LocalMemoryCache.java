// Stand-in for the host platform's local in-memory cache.
package kd.bos.cache;

/**
 * Nothing in the library reads or writes it yet; only its creation is called.
 */
public class LocalMemoryCache {

    LocalMemoryCache() {
    }
}
