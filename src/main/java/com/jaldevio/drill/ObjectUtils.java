/*
 * Null-safe equality: two nulls are equal, and otherwise a non-null a decides with its equals.
 */
package com.jaldevio.drill;

final class ObjectUtils {
	static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
