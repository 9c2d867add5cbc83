/* Stand-in for the platform's cache builder (not part of this product). */
package bof.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out process-wide caches by name (the same name gives the same cache). Each cache is a
 * synchronized LRU map of at most MAX_ENTRIES entries.
 */
public class CacheBuilder {

	static final int MAX_ENTRIES = 1000;

	private static final ConcurrentHashMap<String, Cache<?, ?>> CACHES = new ConcurrentHashMap<String, Cache<?, ?>>();

	@SuppressWarnings("unchecked")
	public <K, V> Cache<K, V> getCache(String name) {
		Cache<?, ?> c = CACHES.get(name);
		if (c == null) {
			c = new LruCache<K, V>();
			Cache<?, ?> old = CACHES.putIfAbsent(name, c);
			if (old != null) {
				c = old;
			}
		}
		return (Cache<K, V>) c;
	}

	static class LruCache<K, V> implements Cache<K, V> {
		private final Map<K, V> map = Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > MAX_ENTRIES;
			}
		});

		public V get(K key) {
			return map.get(key);
		}

		public void put(K key, V value) {
			if (value == null) {
				map.remove(key);
			} else {
				map.put(key, value);
			}
		}
	}
}
