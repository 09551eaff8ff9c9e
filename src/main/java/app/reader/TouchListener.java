/*
 * Handles touches from TextOnImageFragment's color pickers and image preview, chosen by mode.
 * Modes 0 and 2 map a point in a square to saturation and value for the text or highlight color.
 * Mode 1 and the default mode map horizontal position to hue. Each picker writes a "#RRGGBB"
 * string into the shared CaptionStyle, redraws its pickers and calls renderPreview. Mode 3 drives
 * the preview: it tells taps from drags, renders after gestures, forwards events to the fragment's
 * gesture and scale detectors, and on a tap in the highlight tab selects the word under the
 * finger.
 */
package app.reader;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;

import app.captions.CaptionStyle;
import app.feed.LanguageListLoader;
import app.main.DataManager;
import app.network.AppUtils;
import app.render.ContentRenderer;
import app.ui4.Region;
import app.util3.StringUtils;

/** Touch handling for the color pickers and the image region selection of {@link TextOnImageFragment}. */
public final class TouchListener implements View.OnTouchListener {

    public final TextOnImageFragment handler;
    public final int mode;

    public TouchListener(TextOnImageFragment scaleHandler, int mode) {
        this.mode = mode;
        this.handler = scaleHandler;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        switch (this.mode) {
            case 0:
                // Only down (0) and move (2) are handled; other actions return false, leaving the
                // event unconsumed.
                if (ev.getAction() == 0 || ev.getAction() == 2) {
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    TextOnImageFragment ctx = this.handler;
                    int padding = ctx.dpToPx(8);
                    // Saturation is the horizontal fraction inside an 8 dp inset, limited to 0..1.
                    // With a 16 px inset and a 232 px width, x = 116 gives (116 − 16) / 200 = 0.5.
                    ctx.textDefaultSat = Math.min(1.0f, Math.max(0.0f, (float) (x - padding) / (ctx.textSatView.getWidth() - (padding * 2.0f))));
                    // Value is inverted, so the top edge gives 1 and the bottom edge gives 0. It
                    // is not stored and only ends up in textColor.
                    float max = Math.max(0.0f, Math.min(1.0f, 1.0f - (float) (y - padding) / (ctx.textSatView.getHeight() - (padding * 2.0f))));
                    CaptionStyle style = ctx.style;
                    int HSVToColor = Color.HSVToColor(new float[]{ctx.textHue, ctx.textDefaultSat, max});
                    style.getClass();
                    // Masking with 0xFFFFFF drops the alpha byte, so the string always has six hex
                    // digits.
                    style.textColor = String.format("#%06X", Integer.valueOf(HSVToColor & 16777215));
                    ctx.drawTextSaturation();
                    ctx.renderPreview();
                    return true;
                }
                return false;
            case 1:
                if (ev.getAction() == 0 || ev.getAction() == 2) {
                    int x2 = (int) ev.getX();
                    TextOnImageFragment ctx2 = this.handler;
                    int width = ctx2.textHueView.getWidth() - (ctx2.dpToPx(16) * 2);
                    // Hue uses integer math inside a 16 dp inset and is limited to 0..360. With a
                    // 40 px inset and a 400 px width the usable width is 320, so x = 200 gives 160
                    // × 360 / 320 = 180.
                    int max2 = Math.max(0, Math.min((x2 - ctx2.dpToPx(16)) * 360 / width, 360));
                    ctx2.textHue = max2;
                    float[] fArr = new float[3];
                    // The current text color's saturation and value are kept, and only the hue is
                    // replaced.
                    Color.colorToHSV(AppUtils.parseColorOrDefault(-1, ctx2.style.textColor), fArr);
                    // For black, colorToHSV gives value 0 and saturation 0, so the saturation
                    // remembered from the square is put back.
                    if (fArr[2] == 0.0f) {
                        fArr[1] = ctx2.textDefaultSat;
                    }
                    fArr[0] = max2;
                    int HSVToColor2 = Color.HSVToColor(fArr);
                    CaptionStyle style2 = ctx2.style;
                    style2.getClass();
                    style2.textColor = String.format("#%06X", Integer.valueOf(16777215 & HSVToColor2));
                    ctx2.drawTextHue();
                    ctx2.drawTextSaturation();
                    ctx2.renderPreview();
                    return true;
                }
                return false;
            case 2:
                if (ev.getAction() == 0 || ev.getAction() == 2) {
                    int x3 = (int) ev.getX();
                    int y2 = (int) ev.getY();
                    TextOnImageFragment ctx3 = this.handler;
                    int padding2 = ctx3.dpToPx(8);
                    ctx3.highlightDefaultSat = Math.min(1.0f, Math.max(0.0f, (float) (x3 - padding2) / (ctx3.highlightSatView.getWidth() - (padding2 * 2.0f))));
                    float max3 = Math.max(0.0f, Math.min(1.0f, 1.0f - (float) (y2 - padding2) / (ctx3.highlightSatView.getHeight() - (padding2 * 2.0f))));
                    CaptionStyle style3 = ctx3.style;
                    int HSVToColor3 = Color.HSVToColor(new float[]{ctx3.highlightHue, ctx3.highlightDefaultSat, max3});
                    style3.getClass();
                    style3.highlightColor = String.format("#%06X", Integer.valueOf(HSVToColor3 & 16777215));
                    // When a word is selected (index ≥ 0), it also takes the new highlight color,
                    // keeping its entry in times or 100 when it has none.
                    int i = ctx3.wordIndex;
                    if (i >= 0) {
                        CaptionStyle style4 = ctx3.style;
                        style4.putText(i, style4.times.containsKey(Integer.valueOf(i)) ? ((Integer) style4.times.get(Integer.valueOf(i))).intValue() : 100, style4.highlightColor);
                    }
                    ctx3.drawHighlightSaturation();
                    ctx3.renderPreview();
                    return true;
                }
                return false;
            case 3:
                if (ev != null) {
                    int actionMasked = ev.getActionMasked();
                    TextOnImageFragment ctx4 = this.handler;
                    if (actionMasked == 0) {
                        // Down records the start point and clears moved, so every gesture starts
                        // as a possible tap.
                        ctx4.touchStartX = ev.getX();
                        ctx4.touchStartY = ev.getY();
                        ctx4.moved = false;
                    } else if (actionMasked == 2) {
                        int scaledTouchSlop = ViewConfiguration.get(ctx4.previewView.getContext()).getScaledTouchSlop();
                        // Moving past the system touch slop on either axis marks the gesture as a
                        // drag, which blocks word selection on release.
                        if (Math.abs(ev.getX() - ctx4.touchStartX) > scaledTouchSlop || Math.abs(ev.getY() - ctx4.touchStartY) > scaledTouchSlop) {
                            ctx4.moved = true;
                        }
                    } else if (actionMasked == 5 || actionMasked == 6 || actionMasked == 3) {
                        ctx4.moved = true;
                    }
                }
                if (ev != null) {
                    int actionMasked2 = ev.getActionMasked();
                    TextOnImageFragment ctx5 = this.handler;
                    // Down, move and pointer-down set throttled. The next up, cancel or pointer-up
                    // clears it and renders once if it was set.
                    if (actionMasked2 == 0 || actionMasked2 == 2 || actionMasked2 == 5) {
                        ctx5.throttled = true;
                    } else if (actionMasked2 == 1 || actionMasked2 == 3 || actionMasked2 == 6) {
                        boolean z = ctx5.throttled;
                        ctx5.throttled = false;
                        if (z) {
                            ctx5.renderPreview();
                        }
                    }
                }
                // Both detectors receive every event, including those already handled above, and
                // their return values are ignored.
                this.handler.gestureDetector.onTouchEvent(ev);
                this.handler.scaleDetector.onTouchEvent(ev);
                // A word is picked only on the final up, only when the highlight tab is selected,
                // and only when the gesture was neither a drag nor a long press.
                if (ev != null && ev.getActionMasked() == 1) {
                    TextOnImageFragment ctx6 = this.handler;
                    int i2 = ctx6.highlightTabIndex;
                    if (i2 >= 0 && ctx6.selectedTab == i2 && !ctx6.moved && !ctx6.longPressed) {
                        // Map the touch point into bitmap coordinates; null when outside the bitmap
                        PointF hitTest = null;
                        if (ctx6.previewView != null && ctx6.outputBitmap != null) {
                            Matrix matrix = new Matrix();
                            // The image matrix maps bitmap coordinates to view coordinates, so its
                            // inverse maps the touch back into bitmap pixels. A matrix that cannot
                            // be inverted leaves hitTest null.
                            if (ctx6.previewView.getImageMatrix().invert(matrix)) {
                                float[] point = {ev.getX(), ev.getY()};
                                matrix.mapPoints(point);
                                if (point[0] >= 0.0f && point[0] <= ctx6.outputBitmap.getWidth()
                                        && point[1] >= 0.0f && point[1] <= ctx6.outputBitmap.getHeight()) {
                                    hitTest = new PointF(point[0], point[1]);
                                }
                            }
                        }
                        // A touch outside the bitmap, a missing bitmap or blank text consumes the
                        // event without changing anything.
                        if (hitTest == null || ctx6.outputBitmap == null || StringUtils.isBlank(ctx6.text)) {
                            return true;
                        }
                        CaptionStyle style5 = ctx6.style;
                        // The style is given the bitmap size, so the word layout is in bitmap
                        // coordinates, the same space as hitTest.
                        style5.videoWidth = ctx6.outputBitmap.getWidth();
                        style5.videoHeight = ctx6.outputBitmap.getHeight();
                        DataManager dataManager = ctx6.getPageCache();
                        ContentRenderer resourceHelper = dataManager != null ? dataManager.getResourceHelper() : null;
                        LanguageListLoader languageListLoader = ctx6.language;
                        String str = ctx6.text;
                        String str2 = ctx6.refText;
                        resourceHelper.getClass();
                        ArrayList arrayList = new ArrayList();
                        // drawScaledText fills arrayList with Region entries, each with its bounds
                        // and a word index.
                        ContentRenderer.drawScaledText(null, style5, languageListLoader, str, str2, arrayList);
                        // Each box is grown on every side by 1% of the bitmap width; for a 1080 px
                        // wide bitmap that is 10.8 px.
                        float width2 = ctx6.outputBitmap.getWidth() * 0.01f;
                        int size = arrayList.size();
                        for (int i3 = 0; i3 < size; i3++) {
                            Region region = (Region) arrayList.get(i3);
                            RectF rectF = new RectF(region.bounds);
                            rectF.inset(-width2, -width2);
                            // The first region containing the point wins, and break stops any
                            // later overlapping box from matching.
                            if (rectF.contains(hitTest.x, hitTest.y)) {
                                ctx6.wordIndex = region.index;
                                // The tapped word gets the current highlight opacity and color,
                                // replacing any earlier entry for that index.
                                ctx6.style.putText(ctx6.wordIndex, ctx6.style.highlightOpacity, ctx6.style.highlightColor);
                                ctx6.updateButtonStates();
                                // Clearing the bitmap, renderVersion and lastSettingsKey drops the
                                // cached render state, so renderPreview draws again from scratch.
                                ctx6.clearRenderedBitmap();
                                ctx6.renderVersion = 0;
                                ctx6.lastSettingsKey = null;
                                ctx6.renderPreview();
                                break;
                            }
                        }
                    }
                }
                // Mode 3 always returns true, so the view keeps receiving the rest of the gesture.
                return true;
            default:
                // The default mode is the highlight hue strip: the same math as mode 1, and like
                // mode 2 it also updates the selected word's highlight.
                if (ev.getAction() == 0 || ev.getAction() == 2) {
                    int x4 = (int) ev.getX();
                    TextOnImageFragment ctx7 = this.handler;
                    int width3 = ctx7.highlightHueView.getWidth() - (ctx7.dpToPx(16) * 2);
                    int max4 = Math.max(0, Math.min((x4 - ctx7.dpToPx(16)) * 360 / width3, 360));
                    ctx7.highlightHue = max4;
                    float[] fArr2 = new float[3];
                    Color.colorToHSV(AppUtils.parseColorOrDefault(-256, ctx7.style.highlightColor), fArr2);
                    // As in the text hue picker, black gets the remembered highlight saturation
                    // back before the new hue is applied.
                    if (fArr2[2] == 0.0f) {
                        fArr2[1] = ctx7.highlightDefaultSat;
                    }
                    fArr2[0] = max4;
                    int HSVToColor4 = Color.HSVToColor(fArr2);
                    CaptionStyle style6 = ctx7.style;
                    style6.getClass();
                    style6.highlightColor = String.format("#%06X", Integer.valueOf(16777215 & HSVToColor4));
                    int i4 = ctx7.wordIndex;
                    if (i4 >= 0) {
                        CaptionStyle style7 = ctx7.style;
                        style7.putText(i4, style7.times.containsKey(Integer.valueOf(i4)) ? ((Integer) style7.times.get(Integer.valueOf(i4))).intValue() : 100, style7.highlightColor);
                    }
                    ctx7.drawHighlightHue();
                    ctx7.drawHighlightSaturation();
                    ctx7.renderPreview();
                    return true;
                }
                return false;
        }
    }
}
