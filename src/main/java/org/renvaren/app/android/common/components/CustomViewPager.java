package org.renvaren.app.android.common.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import app.reader.AudioPlayerFragment;

/**
 * A ViewPager whose swiping between pages can be switched off. While paging is disabled, touches
 * are neither intercepted nor handled, so pages change only through setCurrentItem.
 */
public class CustomViewPager extends ViewPager {

    public boolean pagingEnabled = true;
    /**
     * Told of page scrolls in addition to the listeners added through addOnPageChangeListener.
     */
    public ViewPager.OnPageChangeListener pageListener;
    /**
     * Lays out its pane separator again when this pager changes size.
     */
    public AudioPlayerFragment sizeChangedListener;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        this.pagingEnabled = swipeable;
    }

    public void setSizeChangedListener(AudioPlayerFragment listener) {
        this.sizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedListener != null) {
            sizeChangedListener.updateSliderSize();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onPageScrolled(int position, float offset, int offsetPixels) {
        super.onPageScrolled(position, offset, offsetPixels);
        if (pageListener != null) {
            pageListener.onPageScrolled(position, offset, offsetPixels);
        }
    }
}
