// Stand-in for the DLNA framework's device icon type (com.samsung.android.allshare.Icon); outside SDK, used only as a type.
package com.samsung.android.allshare;

public class Icon {
}
