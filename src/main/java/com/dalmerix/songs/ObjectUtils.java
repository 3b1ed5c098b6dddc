/*
 * Null-safe equality: two nulls match, a null never matches a non-null, and otherwise a.equals(b)
 * decides.
 */
package com.dalmerix.songs;

final class ObjectUtils {
	static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
