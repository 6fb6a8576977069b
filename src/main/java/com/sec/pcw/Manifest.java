/*
 * Holds, as a nested constant, the permission string named C2D_MESSAGE for this package.
 */
package com.sec.pcw;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.sec.pcw.permission.C2D_MESSAGE";
    }
}
