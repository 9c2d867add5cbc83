/* Stand-in for the platform's named cache (bof.cache.Cache, not part of this product). */
package bof.cache;

/** A named in-memory cache. */
public interface Cache<K, V> {
	/** The cached value, or null. */
	V get(K key);

	void put(K key, V value);
}
