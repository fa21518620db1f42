/*
 * Two nulls are equal. Otherwise the first argument's equals decides, so a null first argument
 * matches only null.
 */
package com.fenviro.mohamedfouad;

/**
 * Null-safe equality, as used when comparing playlists field by field.
 */
final class ObjectEquality
{
	private ObjectEquality()
	{
	}

	static boolean equal(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
