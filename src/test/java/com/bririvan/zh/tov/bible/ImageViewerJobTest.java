/*
 * Opens an image from the contents page and drives the full-screen viewer. The test reads the
 * intent the contents page started from the Robolectric shadow rather than letting it launch, then
 * builds the viewer activity from that same intent. The image view is given fixed 480 by 800
 * bounds before any touch events, starts at zoom 1, and should reach its maximum zoom after a
 * double tap. Close must finish the viewer.
 */
package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.renvaren.app.android.common.components.TouchImageView;

import app.reader.ContentsFragment;

/** The image viewer: a contents item opens the picture full screen; a double tap zooms it. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerJobTest {

    /**
     * One tap is a down and an up at point 100,100, with the up 50 ms after the down and a meta
     * state of 0.
     */
    private static void tap(View view, long downTime) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void aContentsItemOpensThePictureAndADoubleTapZoomsIt() throws InterruptedException {
        AppMainActivity main = AppStartTest.startApp();
        ContentsLinks.clickItem((ContentsFragment) AppStartTest.currentPage(main), "Creation Picture");
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals(AppImageViewerActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("illustrations/creation.png", shown.getStringExtra("image-filename"));

        AppImageViewerActivity viewer = Robolectric.buildActivity(AppImageViewerActivity.class, shown).setup().visible().get();
        TouchImageView image = viewer.findViewById(R.id.image_view);
        assertNotNull(image.getDrawable());
        image.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 480, 800);
        assertEquals(1f, image.currentZoom, 0.001f);
        assertEquals(View.VISIBLE, viewer.controlsLayout.getVisibility());   // opened not full screen

        long t = SystemClock.uptimeMillis();
        tap(image, t);
        // The second tap starts 150 ms after the first, which is 100 ms after the first tap's up
        // event.
        tap(image, t + 150);
        // Twenty steps of 50 ms each advance the main looper by one second in small increments, so
        // the zoom has time to reach its maximum before the check.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertEquals(image.maxZoom, image.currentZoom, 0.01f);

        viewer.findViewById(R.id.ibClose).performClick();
        assertTrue(viewer.isFinishing());
    }
}
