/*
 * Writes a 40 by 20 PNG into the activity's files directory, wraps its path in a one-row
 * MatrixCursor and asks SlinkImageLoaderSingleton to load it into a PhotoView. The after-response
 * runnable sets a flag once the view has taken the answer, and the test pumps the main looper
 * until then. It then checks the drawable's width and lays the view out at 200 by 200 to check
 * both edge flags.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.database.MatrixCursor;
import android.view.View;

import com.bridatix.asp.SlinkImageLoaderSingleton;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The photo page's view takes the image the platform's loader answers with, fitted whole into the view. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewTest {

    @Test
    public void showsTheLoadedImageFitted() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new File(activity.getFilesDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(file);
        // 40 by 20, so the intrinsic width asserted below is 40.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        MatrixCursor row = new MatrixCursor(new String[] { "_id", "_data", "media_type" });
        // A MatrixCursor starts before its first row, so it is moved onto that row before
        // createFromCursor reads it.
        row.addRow(new Object[] { 1, file.getAbsolutePath(), 1 });
        row.moveToFirst();

        PhotoView photo = new PhotoView(activity, null);
        final AtomicBoolean answered = new AtomicBoolean();
        // The runnable is set before loadImage, so no answer can arrive before the flag is in
        // place.
        photo.setAfterOnResponseRunnable(new Runnable() {
            @Override
            public void run() {
                answered.set(true);
            }
        });
        // as PhotoPlayerFragment loads its page
        SlinkImageLoaderSingleton.getInstance(activity).loadImage(SlinkImageRequest.createFromCursor(row, 100, 100, 49), photo, null);
        // Up to 100 rounds of 20 ms, about 2 seconds. Each round drains the main looper so a
        // posted answer gets delivered, then sleeps to give the load time.
        for (int i = 0; i < 100 && !answered.get(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(answered.get());
        assertNotNull(photo.getDrawable());
        assertEquals(40, photo.getIntrinsicWidth());

        // Exact 200 by 200 specs fix the view's size before layout, and the edge checks depend on
        // that size.
        photo.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        photo.layout(0, 0, 200, 200);
        // fitted whole, so the pager may turn the page either way
        assertTrue(photo.isLeftEdge() && photo.isRightEdge());
    }
}
