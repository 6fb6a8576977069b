// Stand-in for the face-detection service's result (com.sec.android.smartface.FaceInfo); outside SDK.
package com.sec.android.smartface;

public class FaceInfo {
    /** 0: the viewer looks at the screen (play); 1: the viewer looks away (pause). */
    public int needToPause;

    public FaceInfo(int needToPause) {
        this.needToPause = needToPause;
    }
}
