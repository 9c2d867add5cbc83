/* Stand-in for the platform's cache factory (bof.cache.CacheBuilderFactory, not part of this product). */
package bof.cache;

/** Entry point to the platform caches. */
public final class CacheBuilderFactory {

	private static final CacheBuilder BUILDER = new CacheBuilder();

	private CacheBuilderFactory() {
	}

	public static CacheBuilder createCacheBuilder() {
		return BUILDER;
	}
}
