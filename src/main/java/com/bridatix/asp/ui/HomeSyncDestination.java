package com.bridatix.asp.ui;

/**
 * Where a file sent to a HomeSync device goes: its shared space, the user's personal space or the
 * private (encrypted) vault.
 */
public enum HomeSyncDestination {
	SHARED, PERSONAL, PRIVATE
}
