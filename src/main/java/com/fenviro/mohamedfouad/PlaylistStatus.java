/*
 * The values cover loading, expanding and saving. Each has an in-progress, done and error value,
 * and loading and expanding also have a cancelled value. Because values are stored by name,
 * renaming one makes older stored names no longer match.
 */
package com.fenviro.mohamedfouad;

/**
 * The playlist manager's last state, stored by name in its preferences.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
