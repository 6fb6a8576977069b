package com.bridatix.asp.util.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.bridatix.asp.ServiceLocator;
import com.bridatix.asp.StartedServices;
import com.bridatix.asp.TestHost;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.datamodel.DataModel;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The loader decodes a photo of this phone off the main thread, sized as asked, into the view and the memory cache. */
@RunWith(RobolectricTestRunner.class)
public class ImageWorkerTest {

    /** A view as the screens would make it an image target: the view's tags keep the running load. */
    static class TargetView extends ImageView implements ImageWorker.ImageTarget {
        TargetView() {
            super(TestHost.app());
        }

        @Override
        public void onBitmapReady(BitmapInfo cached, int orientation, ImageInfo originalInfo) {
            setImageBitmap(cached.getBitmap());
        }

        @Override
        public void onFailure() {
        }

        @Override
        public Point getTargetSize() {
            return new Point(getWidth(), getHeight());
        }
    }

    @Test
    public void loadsLocalPhotoIntoView() throws Exception {
        StartedServices.runMediaSync();
        File file = new File(TestHost.app().getFilesDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ImageInfo info = new ImageInfo();
        info.setDeviceId(DataModel.getInstance().getLocalDevice().getId());
        info.setMediaType(1);
        info.setContentId(7);
        info.setData(file.getAbsolutePath());
        info.setDesiredWidth(500); // a thumbnail larger than the store's: decoded from the file and scaled
        info.setDesiredHeight(300);

        final TargetView view = new TargetView();
        new ImageWorker().load(info, view, ImageWorker.PRIORITY_HIGH);
        TestHost.waitFor(() -> view.getDrawable() != null);

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(500, shown.getWidth()); // covers 500x300 and keeps the photo's 4:3
        assertEquals(375, shown.getHeight());
        BitmapInfo cached = ServiceLocator.get(ImageCache.class).getBitmapFromMemCache(info);
        assertNotNull(cached);
        assertSame(shown, cached.getBitmap());
    }
}
