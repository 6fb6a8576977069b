/*
 * Special folder kinds, which ASP10File serializes by constant name.
 */
package com.bridatix.asp.datamodel.filebrowser;

public enum ASPFileSpecialType {
	INTERNAL_STORAGE,
	EXTERNAL_STORAGE,
	HOMESYNC_PERSONAL,
	HOMESYNC_SHARED,
	HOMESYNC_PRIVATE,
	;
}
