// Stand-in for the TouchWiz list index bar (com.sec.android.touchwiz.widget.TwLangIndexScrollView); outside SDK.
// A plain view: it draws the indexer's letters in a column and, on touch, tells its listener the list position of
// the letter under the finger.
package com.sec.android.touchwiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

public class TwLangIndexScrollView extends View implements AbsListView.OnScrollListener {

    public interface OnIndexSelectedListener {
        void onIndexSelected(int position);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TwAbstractIndexer mIndexer;
    private OnIndexSelectedListener mListener;
    private int mCurrentSection = -1;

    public TwLangIndexScrollView(Context context) {
        this(context, null);
    }

    public TwLangIndexScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        setIndexScrollViewTheme(0);
    }

    /** 1: dark letters for a light list; anything else: light letters for a dark list. */
    public void setIndexScrollViewTheme(int theme) {
        mPaint.setColor(theme == 1 ? Color.DKGRAY : Color.LTGRAY);
        invalidate();
    }

    public void setIndexer(TwAbstractIndexer indexer) {
        mIndexer = indexer;
        invalidate();
    }

    public void setOnIndexSelectedListener(OnIndexSelectedListener listener) {
        mListener = listener;
    }

    /** Width of the index bar in pixels. */
    public int getFirstHandleWidth() {
        return (int) (24 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getFirstHandleWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Object[] sections = mIndexer != null ? mIndexer.getSections() : null;
        if (sections == null || sections.length == 0) {
            return;
        }
        float step = (float) getHeight() / sections.length;
        for (int i = 0; i < sections.length; i++) {
            mPaint.setFakeBoldText(i == mCurrentSection);
            canvas.drawText(sections[i].toString(), getWidth() / 2f, step * (i + 0.8f), mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Object[] sections = mIndexer != null ? mIndexer.getSections() : null;
        if (sections == null || sections.length == 0 || getHeight() == 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int section = (int) (event.getY() * sections.length / getHeight());
            section = Math.max(0, Math.min(section, sections.length - 1));
            if (section != mCurrentSection) {
                mCurrentSection = section;
                invalidate();
                if (mListener != null) {
                    mListener.onIndexSelected(mIndexer.getPositionForSection(section));
                }
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mCurrentSection = -1;
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mIndexer != null && totalItemCount > 0 && mCurrentSection < 0) {
            invalidate();
        }
    }
}
