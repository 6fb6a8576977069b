// Stand-in for the DLNA framework's device icon type (com.sec.android.allshare.Icon); outside SDK, used only as a type.
package com.sec.android.allshare;

public class Icon {
}
