package com.bridatix.asp.media.videotranscoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.bridatix.asp.TestHost;
import com.lorsavel.transcode.Transcoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

/** A video opens as a transcoded stream; the next stream or closing it ends its session and its file. */
@RunWith(RobolectricTestRunner.class)
public class VideoTranscodingManagerTest {

    @Test
    public void streamsThroughTheTranscoder() throws Exception {
        File clip = File.createTempFile("clip", ".mp4");
        File outputs = TestHost.app().getDir("transcoded_videos", Context.MODE_PRIVATE);
        VideoTranscodingManager manager = new VideoTranscodingManager();
        // this machine lacks the device's /system/lib/libtranscoder_client.so: no transcoder, no stream
        assertFalse(VideoTranscodingManager.isAvailable());
        assertNull(manager.openStream(clip.getPath(), 640, 360, -1, 0));

        // the host's part of a device that has it: the library Transcoder.load() loads there, created as the manager does
        System.loadLibrary("ASP18_transcoder_jni_kk");
        Transcoder transcoder = new Transcoder();
        assertEquals(0, transcoder.create());
        Field shared = VideoTranscodingManager.class.getDeclaredField("transcoder");
        shared.setAccessible(true);
        shared.set(null, transcoder);

        assertNull(manager.openStream(new File(clip.getParent(), "missing.mp4").getPath(), 640, 360, -1, 0));
        TranscodedStream first = manager.openStream(clip.getPath(), 640, 360, -1, 1500);
        assertNotNull(first);
        assertEquals(1500, transcoder.getTranscodingCurOffset());
        assertEquals(1, outputs.list().length);

        Thread.sleep(2);
        // one session at a time: the next stream stops the first, whose reader then ends
        TranscodedStream second = manager.openStream(clip.getPath(), 320, 240, -1, 0);
        assertNotNull(second);
        assertEquals(-1, first.read());
        first.close();
        assertEquals(1, outputs.list().length);
        second.close();
        assertEquals(0, outputs.list().length);
        // the transcoder was stopped: it takes a new start
        assertEquals(0, transcoder.start());
    }
}
