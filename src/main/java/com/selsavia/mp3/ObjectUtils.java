/*
 * Null-aware equality: two nulls are equal; null and non-null are not.
 */
package com.selsavia.mp3;

final class ObjectUtils
{
	static boolean equal(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
