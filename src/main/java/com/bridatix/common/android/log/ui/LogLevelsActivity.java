/*
 * Declares an empty, deprecated class with no fields, methods or behavior.
 */
package com.bridatix.common.android.log.ui;

@Deprecated
public class LogLevelsActivity
{
}
