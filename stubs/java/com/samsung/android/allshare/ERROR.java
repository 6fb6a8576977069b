// Stand-in for the DLNA framework's result codes (com.samsung.android.allshare.ERROR); outside SDK, only the values the app checks.
package com.samsung.android.allshare;

public enum ERROR {
    SUCCESS,
    FAIL,
    CONTENT_NOT_AVAILABLE,
    SERVICE_NOT_CONNECTED
}
