/*
 * Drives the pop-up video service under Robolectric: it starts the service with the extras the
 * full player sends, fires surface creation by hand so the clip prepares, then checks that
 * playback resumes at the passed position. A double tap on the surface must start the full player
 * activity carrying the current position, and a pause issued while the clip is still preparing
 * must keep it paused. Both tests share startMiniPlayer and rely on idling the main looper so
 * queued callbacks run.
 */
package com.lorsavel.asp.player.miniplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.sec.pcw.R;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSurfaceView;

/** The pop-up video window plays where the full player stopped and hands the position back. */
@RunWith(RobolectricTestRunner.class)
public class ASPPopupPlayerServiceTest {

    /**
     * Sends a down and, 50 ms later, an up at the same point, which the view sees as one tap; two
     * calls 150 ms apart make the double tap used below.
     */
    private static void tap(ASPMiniVideoSurface view, long at) {
        MotionEvent down = MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0);
        MotionEvent up = MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 10, 10, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }

    /** Starts the service as VideoPlayerFragment.handleVideoAppInAppButton does; the clip starts preparing once its surface exists. */
    private static ASPPopupPlayerService startMiniPlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the intent VideoPlayerFragment.handleVideoAppInAppButton sends
        Intent intent = new Intent(app, ASPPopupPlayerService.class).setAction("com.samsung.action.MINI_MODE_SERVICE");
        // 42000 is the resume position that getCurrentPosition and the returned
        // PLAYER_START_POSITION are later checked against.
        intent.putExtra("minimode.resume.pos", 42000);
        intent.putExtra("minimode.resume.device", 1);
        intent.putExtra("minimode.resume.sourcemediaid", "7");
        intent.putExtra("minimode.uri", "http://127.0.0.1:1/video.mp4");
        intent.putExtra("window.pos.x", 10);
        intent.putExtra("window.pos.y", 20);
        intent.putExtra("minimode.window.width", 320);
        intent.putExtra("minimode.window.height", 180);
        intent.putExtra("minimode.screen.width", 1080);
        intent.putExtra("minimode.screen.height", 1920);
        intent.putExtra("com.lorsavel.asp.player.miniplay.Vintent.captionSync", "0.5");
        ServiceController<ASPPopupPlayerService> controller = Robolectric.buildService(ASPPopupPlayerService.class, intent);
        ASPPopupPlayerService service = controller.get();
        // as on Android, the service's own context is the outer one its inflater builds views with
        Method setOuterContext = service.getBaseContext().getClass().getDeclaredMethod("setOuterContext", Context.class);
        setOuterContext.setAccessible(true);
        setOuterContext.invoke(service.getBaseContext(), service);
        // create and then startCommand run the service's start-up in order; the surface view is
        // looked up only after both.
        controller.create().startCommand(0, 1);
        return service;
    }

    @Test
    public void playsFromTheResumePositionAndReturnsItToTheFullPlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ASPPopupPlayerService service = startMiniPlayer();
        ASPMiniVideoSurface surface = (ASPMiniVideoSurface) service.findView(R.id.mini_surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The fake holder never creates a surface on its own, so every registered callback is told
        // by hand; this is what lets the clip start preparing.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Half a second of looper time lets the queued prepare and start callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(surface.isPlaying());
        // The check uses >= because playback may have moved past the resume position during the
        // idle.
        assertTrue(surface.getCurrentPosition() >= 42000);

        long now = SystemClock.uptimeMillis();
        // Two taps 150 ms apart act as a double tap, which hands playback back to the full player.
        tap(surface, now);
        tap(surface, now + 150);
        shadowOf(Looper.getMainLooper()).idle();

        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals("com.bridatix.asp.ui.PlayerActivity", back.getComponent().getClassName());
        // The position handed back is at least the resume position, since playback only moves
        // forward from 42000.
        assertTrue(back.getIntExtra("PLAYER_START_POSITION", 0) >= 42000);
    }

    @Test
    public void aClipPausedWhilePreparingStaysPaused() throws Exception {
        ASPMiniVideoSurface surface = (ASPMiniVideoSurface) startMiniPlayer().findView(R.id.mini_surface_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // pause is called after the surface exists but before the looper has run the prepare
        // callbacks, so it lands while the clip is still preparing.
        surface.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(surface.isPlaying());
    }
}
