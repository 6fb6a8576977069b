/*
 * Fixes at class load whether the device runs Lollipop or later, and maps that flag to the ASF
 * package name used on that platform.
 */
package com.bridatix.asp.compatibility.asf;

import android.os.Build;

public class AsfConst {
    public static final boolean IS_L_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    private static final String ASF_PACKAGE_NAME_FROM_L = "com.samsung.android.allshare";
    private static final String ASF_PACKAGE_NAME_BEFOR_L = "com.sec.android.allshare";

    public static String getASFPackageName() {
        return (IS_L_OR_LATER) ? ASF_PACKAGE_NAME_FROM_L : ASF_PACKAGE_NAME_BEFOR_L;
    }
}
