/*
 * Displays images delivered by SlinkImageLoader, rotated by the orientation in the load request
 * and fitted by a matrix it computes itself. setScaleType records the requested type but always
 * leaves the base ImageView in MATRIX mode, and calcMatrix rebuilds the fit for the rotated image
 * whenever the frame, a loaded bitmap or a resource changes. updateImageContainer tracks the
 * current load request and cancels the one it replaces; onResponse and onErrorResponse ignore any
 * container that is not the current one. A null bitmap shows the default resource, a failure shows
 * the error resource unless an image is already loaded, and touches can optionally dim the view.
 */
package com.bridatix.asp.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageListener;
import com.samsung.android.sdk.samsunglink.imageloader.SlinkImageLoader;

public class ImageWorkerView extends ImageView implements SlinkImageListener {

    /**
     * The scale type callers asked for; the base class itself always runs in MATRIX mode.
     */
    private ScaleType mScaleType;
    /**
     * True only after a loader bitmap has been shown; setting a resource or drawable clears it.
     */
    private boolean imageLoaded;
    /**
     * Rotation in degrees taken from the load request and applied in calcMatrix.
     */
    private int mOrientation = 0;

    private Integer mDefaultImageResource;
    private Integer mErrorImageResource;
    private boolean mAllowPressedState = false;

    /**
     * Canvas bitmap size limits, captured once on the first draw.
     */
    private Point mMaxBitmapSize = null;
    private Matrix mImageMatrix = new Matrix();
    /**
     * Container of the current load request; callbacks carrying any other container are dropped.
     */
    private SlinkImageLoader.ImageContainer mImageContainer = null;

    protected ImageWorkerView(Context context) {
        super(context);
        // The base constructor may already have called setScaleType, for instance from XML
        // attributes; mScaleType has no initializer, so that value survives and FIT_CENTER applies
        // only when nothing was set.
        if (mScaleType == null) {
            setScaleType(ScaleType.FIT_CENTER);
        }
    }

    public ImageWorkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (mScaleType == null) {
            setScaleType(ScaleType.FIT_CENTER);
        }
    }

    public ImageWorkerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (mScaleType == null) {
            setScaleType(ScaleType.FIT_CENTER);
        }
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
        // ImageView applies setImageMatrix only in MATRIX mode, so the base is always MATRIX and
        // the requested type is emulated in calcMatrix.
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public ScaleType getScaleType() {
        // Returns the requested type, not the MATRIX mode the base class actually uses.
        return mScaleType;
    }
    
    private void setImageAndOrientation(Bitmap source, int orientation) {
        // setImageBitmap goes through setImageDrawable, which resets the flag and orientation, so
        // both are set after it and the matrix is computed last.
        setImageBitmap(source);
        mOrientation = orientation;
        imageLoaded = true;
        calcMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMaxBitmapSize == null) {
            mMaxBitmapSize = new Point(canvas.getMaximumBitmapWidth(), canvas.getMaximumBitmapHeight());
        }
    }

    private void onImageFailedToLoad() {
        // A failure after a bitmap is already shown keeps that bitmap instead of switching to the
        // error image.
        if (!hasImageLoaded()) {
            imageLoaded = false;
            mOrientation = 0;
            if (mErrorImageResource != null){
                setImageResource(mErrorImageResource);
            }
        }
    }

    private void calcMatrix() {
        // A caller that asked for MATRIX manages the matrix itself.
        if (mScaleType == ScaleType.MATRIX) {
            return;
        }
        Drawable drawable = getDrawable();

        if (drawable == null) {
            return;
        }

        RectF transRect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        // A zero width or height would make the scale divisions below meaningless.
        if (transRect.width() == 0 || transRect.height() == 0) {
            return; // nothing to do
        }

        mImageMatrix.reset();

        // Rotation is about the origin, so the rect is shifted back to start at zero: a 400x300
        // image at 90 degrees maps to x -300..0 and y 0..400, and the translate by +300 leaves a
        // 300x400 rect that the fitting steps then use.
        if (mOrientation != 0) {
            mImageMatrix.setRotate(mOrientation);
            mImageMatrix.mapRect(transRect);
            mImageMatrix.postTranslate(-transRect.left, -transRect.top);
        }

        // Space inside the padding; before layout it is zero and most branches leave only the
        // rotation in the matrix.
        int vwidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int vheight = getHeight() - getPaddingTop() - getPaddingBottom();

        switch (mScaleType) {
            case CENTER_CROP:
                if (vwidth > 0 && vheight > 0) {
                    float scale;
                    float dx = 0, dy = 0;

                    // Compares aspect ratios by cross-multiplying; a 400x300 image in a 200x200
                    // view is relatively wider, so it scales to the height (0.667) and dx = (200 -
                    // 266.7) / 2 = -33.3, rounded to -32, crops the sides evenly.
                    if (transRect.width() * vheight > vwidth * transRect.height()) {
                        scale = (float) vheight / transRect.height();
                        dx = (vwidth - transRect.width() * scale) * 0.5f;
                    } else {
                        scale = (float) vwidth / transRect.width();
                        dy = (vheight - transRect.height() * scale) * 0.5f;
                    }

                    mImageMatrix.postScale(scale, scale);
                    mImageMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
                }
                break;
            case CENTER:
                if (vwidth > 0 && vheight > 0) {
                    // CENTER never scales; an image larger than the view gets a negative offset
                    // and is cropped on both sides.
                    float dx = (vwidth - transRect.width()) * 0.5f;
                    float dy = (vheight - transRect.height()) * 0.5f;
                    mImageMatrix.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
                }
                break;
            case CENTER_INSIDE:
            case FIT_CENTER:
                if (vwidth > 0 && vheight > 0) {
                    float scale;
                    float dx;
                    float dy;

                    // CENTER_INSIDE keeps an image that already fits at 1:1; otherwise both types
                    // use the smaller ratio, so 400x300 in 200x200 gets 0.5, becomes 200x150 and
                    // dy = (200 - 150) / 2 + 0.5 truncates to 25.
                    if (mScaleType == ScaleType.CENTER_INSIDE && transRect.width() <= vwidth && transRect.height() <= vheight) {
                        scale = 1.0f;
                    } else {
                        scale = Math.min((float) vwidth / transRect.width(), (float) vheight
                                / transRect.height());
                    }
                    dx = (int) ((vwidth - transRect.width() * scale) * 0.5f + 0.5f);
                    dy = (int) ((vheight - transRect.height() * scale) * 0.5f + 0.5f);

                    mImageMatrix.postScale(scale, scale);
                    mImageMatrix.postTranslate(dx, dy);
                }
                break;
            case FIT_END:
            case FIT_START:
                // Uses the smaller ratio; scale_by_width is true when height limits the scale,
                // leaving spare width, so FIT_END pushes the image right, otherwise to the bottom,
                // while FIT_START leaves it at the top left. For 400x300 in 200x300, scale is 0.5,
                // the image is 200x150 and FIT_END sets dy = 150.
                float scalex = vwidth / transRect.width();
                float scaley = vheight / transRect.height();
                boolean scale_by_width = scalex > scaley;
                float scale = (scalex > scaley) ? scaley : scalex;

                mImageMatrix.postScale(scale, scale);

                if (mScaleType == ScaleType.FIT_END) {
                    int dx = 0;
                    int dy = 0;
                    if (scale_by_width) {
                        dx = (int) (vwidth - transRect.width() * scale + 0.5f);
                    } else {
                        dy = (int) (vheight - transRect.height() * scale + 0.5f);
                    }
                    mImageMatrix.postTranslate(dx, dy);
                }
                break;
            case FIT_XY:
                if (vwidth > 0 && vheight > 0) {
                    // Stretches each axis separately, so the aspect ratio is not kept.
                    float xscale = (float) vwidth / transRect.width();
                    float yscale = (float) vheight / transRect.height();
                    mImageMatrix.postScale(xscale, yscale);
                }
                break;
        }

        // Applied even when no scaling branch ran, in which case the matrix holds only the
        // rotation.
        setImageMatrix(mImageMatrix);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // A new frame size changes the fit, so the matrix is rebuilt after every frame change.
        boolean result = super.setFrame(l, t, r, b);
        calcMatrix();
        return result;
    }

    public boolean hasImageLoaded() {
        // Requires both the loaded flag and a drawable still being present.
        return imageLoaded && getDrawable() != null;
    }

    @Override
    public void setImageResource(int resId) {
        // Resources are placeholders, so the load state and rotation are cleared before they are
        // shown.
        imageLoaded = false;
        mOrientation = 0;
        super.setImageResource(resId);
        calcMatrix();
    }

    @Override
    public void setImageDrawable(Drawable d) {
        // Does not rebuild the matrix; setImageAndOrientation calls calcMatrix after this reset.
        super.setImageDrawable(d);
        imageLoaded = false;
        mOrientation = 0;
    }

    public void setAllowPressedState(boolean allow) {
        mAllowPressedState = allow;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mAllowPressedState) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Dims with half-transparent black while pressed or moving and clears it on up
                    // or cancel; the event still goes to the base class.
                    setColorFilter(0x80000000);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    setColorFilter(0x00000000);
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    public Integer getDefaultImageResource() {
        return mDefaultImageResource;
    }

    public void setDefaultImageResource(Integer defaultImageResource) {
        mDefaultImageResource = defaultImageResource;
    }

    public Integer getErrorImageResource() {
        return mErrorImageResource;
    }

    public void setErrorImageResource(Integer errorImageResource) {
        mErrorImageResource = errorImageResource;
    }

    @Override
    public void onResponse(SlinkImageLoader.ImageContainer response, boolean isImmediate) {
        // Only the current container's response is shown; a null bitmap shows the default resource
        // if one is set.
        if (response.equals(mImageContainer)) {
            if (response.getBitmap() == null) {
                if (mDefaultImageResource != null) {
                    setImageResource(mDefaultImageResource);
                }
            } else {
                int orientation = 0;
                // Orientation stays 0 when the response carries no request.
                if(response.getRequest() != null) {
                    orientation = response.getRequest().getOrientation();
                }
                setImageAndOrientation(response.getBitmap(), orientation);
            }
        }
    }

    @Override
    public void onErrorResponse(SlinkImageLoader.ImageContainer response) {
        if (response.equals(mImageContainer)) {
            onImageFailedToLoad();
        }
    }

    @Override
    public void updateImageContainer(SlinkImageLoader.ImageContainer response) {
        // A replaced container has its request cancelled; handing over the same container again
        // cancels nothing.
        if (mImageContainer != null && !response.equals(mImageContainer)) {
            mImageContainer.cancelRequest();
        }
        mImageContainer = response;
    }

}
