package com.bridatix.asp.smartface;

import static org.junit.Assert.assertEquals;

import com.samsung.android.smartface.FaceInfo;
import com.samsung.android.smartface.SmartFaceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The video player's smart pause, fed by the face service (its stand-in plays the camera). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmartPauseManagerTest {

    private static FaceInfo face(int needToPause) {
        return new FaceInfo(needToPause);
    }

    @Test
    public void pausesWhenTheViewerLooksAwayOnlyAfterHeWasSeenWatching() throws Exception {
        final List<String> calls = new ArrayList<String>();
        SmartPauseManager.SmartPauseListener listener = new SmartPauseManager.SmartPauseListener() {
            @Override
            public void onSmartPauseNeedToPlay() {
                calls.add("play");
            }

            @Override
            public void onSmartPauseNeedToPause() {
                calls.add("pause");
            }
        };
        // as VideoPlayerFragment does
        SmartPauseManager manager = SmartPauseManager.createInstance();
        manager.setListener(listener);
        manager.start();
        Thread.sleep(300); // start runs on its own thread

        SmartFaceManager service = SmartFaceManager.getSmartFaceManager();
        service.reportFaceInfo(face(1)); // right after start: not yet seen, no pause
        service.reportFaceInfo(face(0));
        service.reportFaceInfo(face(1));
        manager.stop();
        service.reportFaceInfo(face(0)); // stopped: nothing more

        assertEquals("[play, pause]", calls.toString());
    }
}
