/* Stand-in for the platform's id generator (bof.util.UUIDGenerator, not part of this product). */
package bof.util;

import java.util.UUID;

/** Generates primary keys and client ids: a random UUID as 32 lower-case hex digits. */
public final class UUIDGenerator {

	private UUIDGenerator() {
	}

	public static String generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
