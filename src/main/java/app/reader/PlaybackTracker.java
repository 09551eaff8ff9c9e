/*
 * Groups playback-duration reporting with two rectangle helpers that place an image inside a
 * frame. The untyped fields are cast per use: analyticsEvent is an AnalyticsEventAudioDuration in
 * reportPlayback but an ElementStyle in computeCropRect, and session is a ContentRenderer. An
 * instance therefore suits only the methods matching what it holds. playStartMillis must be set
 * before reportPlayback for any duration to be recorded.
 */
package app.reader;

import android.graphics.RectF;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import app.captions.ElementStyle;
import app.captions.Rect2;
import app.render.ContentRenderer;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioDuration;

public final class PlaybackTracker {
    public Object session;
    public long playStartMillis;
    public Object analyticsEvent;

    /**
     * Scales the second rectangle to fit inside the first, keeping its aspect ratio, anchored at
     * 0,0. When the outer box is relatively wider, height limits: outer 400x200 with inner 100x100
     * scales by 2 to 200x200. Otherwise width limits, including equal ratios.
     */
    public static RectF fitRect(RectF rectF, RectF rectF2) {
        float width = rectF.width() / rectF.height();
        float width2 = rectF2.width() / rectF2.height();
        if (width > width2) {
            float height = rectF.height() / rectF2.height();
            return new RectF(0.0F, 0.0F, rectF2.width() * height, rectF.height());
        }

        float width3 = rectF.width();
        float width4 = rectF.width() / rectF2.width();
        return new RectF(0.0F, 0.0F, width3, rectF2.height() * width4);
    }


    /**
     * Places a box with rectF2's aspect ratio inside rectF, from x, width and y in style units, or
     * as fractions of the style size when strictly between 0 and 2. Offsets are clamped so the box
     * stays inside, and drop to 0 when it cannot fit. Example: style 1000x500, rectF 500x250,
     * rectF2 100x50, x 0.1, width 0.5 and y 0.2 give 100, 500 and 100 units, scale 0.5, a 250x125
     * box, and the result 50,50 to 300,175.
     */
    public RectF computeCropRect(RectF rectF, RectF rectF2, Rect2 rect2) {
        ElementStyle style = (ElementStyle) this.analyticsEvent;
        // Values strictly between 0 and 2 are fractions of the style size
        float left = rect2.x;
        int i = ((double) left) > 0.0D && ((double) left) < 2.0D ? (int) (left * style.width) : (int) left;
        float targetWidth = rect2.width;
        int i2 = ((double) targetWidth) > 0.0D && ((double) targetWidth) < 2.0D ? (int) (targetWidth * style.width) : (int) targetWidth;
        float top = rect2.y;
        int i3 = ((double) top) > 0.0D && ((double) top) < 2.0D ? (int) (top * style.height) : (int) top;
        float scaleX = rectF.width() / style.width;
        int scaledTop = (int) (i3 * (rectF.height() / style.height));
        // This scale makes rectF2's width equal the target width in rectF pixels; the height
        // follows, keeping rectF2's shape.
        float scale = (int) (i2 * scaleX) / rectF2.width();
        float width2 = rectF2.width() * scale;
        float min = rectF2.height() * scale;
        int width3 = (int) (rectF.width() - width2);
        if (width3 > 0) {
            width3 = Math.min((int) (i * scaleX), width3);
        } else {
            width3 = 0;
        }
        int height = (int) (rectF.height() - min);
        int y = height > 0 ? Math.min(scaledTop, height) : 0;
        return new RectF((float) width3, (float) y, width2 + width3, min + y);
    }

    /**
     * Rounds elapsed time to the nearest second by adding 500 ms, so 1499 ms counts as 1 and 1500
     * ms as 2. A start of 0 yields nothing. The start is cleared on every call, so a second call
     * without a new start records nothing.
     */
    public void reportPlayback() {
        long time = Calendar.getInstance().getTimeInMillis();
        long start = this.playStartMillis;
        int i = 0;
        if (start != 0L) {
            i = (int) ((time - start + 500L) / 1000L);
        }

        this.playStartMillis = 0L;
        // Durations that round to 0 are not reported. Otherwise the event gets the seconds plus
        // the start and end times in epoch milliseconds.
        if (i > 0) {
            ((AnalyticsEventAudioDuration) this.analyticsEvent).withMetric("playDuration", i)
                    .withAttribute("playStart", Long.toString(start)).withAttribute("playEnd", Long.toString(time));
            ContentRenderer contentRenderer = (ContentRenderer) this.session;
            if (contentRenderer.isReady()) {
                Iterator it = ((HashMap) contentRenderer.cache).values().iterator();
                if (it.hasNext()) {
                    it.next().getClass();
                }
            }
        }
    }
}
