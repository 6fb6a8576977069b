// Stand-in for the DLNA framework's result codes (com.sec.android.allshare.ERROR); outside SDK, only the values the app checks.
package com.sec.android.allshare;

public enum ERROR {
    SUCCESS,
    FAIL,
    CONTENT_NOT_AVAILABLE,
    SERVICE_NOT_CONNECTED
}
