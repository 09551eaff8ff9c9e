/*
 * Draws caption text onto an Android Canvas, decodes and caches images, registers converter types,
 * and parses tab-separated verse timing lines. All of these share two untyped fields, host and
 * cache, and the constructor used decides what they hold. drawTextBlock wraps, positions and
 * paints text, and with a null canvas it only measures. drawScaledText first measures with it,
 * shrinking outlineSize and computing a vertical position, then calls it once more to draw. Each
 * instance method casts host and cache to the types it expects, so it only works on an instance
 * built with matching contents; parseVerseFile itself replaces host with a compiled Pattern.
 */
package app.render;

import app.annotations.AnnotationList;
import app.captions.CaptionPosition;
import app.captions.CaptionStyle;
import app.captions.SettingsList;
import app.captions.SizeUnit;
import app.decode.DecodedImage;
import app.feed.LanguageListLoader;
import app.feed.TextFormat;
import app.feed2.ParserFactory;
import app.fonts.FontFaceList;
import com.bumptech.glide.load.Options;
import app.network.AppUtils;
import app.plan.ItemList;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import app.reader.RecycleDispatcher;
import app.reader2.ContentEntry;
import app.reader2.DisplayLevel;
import app.reader2.PlaybackState;
import app.reader2.VerseLabel;
import app.registry.ConverterKey;
import app.ui4.BitmapCache;
import app.ui4.FileManager;
import app.ui4.Region;
import app.ui4.WordSpan;
import app.util.ExceptionCatchingInputStream;
import app.util.MultiClassKey;
import app.util3.StringUtils;
import search.TextMatch;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.bumptech.glide.load.resource.DefaultOnHeaderDecodedListener;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import com.bririvan.zh.tov.bible.AppApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements Glide's downsampler callbacks; for those two methods host must be the
 * RecyclableBufferedInputStream and cache the ExceptionCatchingInputStream.
 */
public final class ContentRenderer implements Downsampler.DecodeCallbacks {

    /**
     * Untyped: depending on the constructor this is an AtomicReference, a list of provider keys,
     * an application or context, a stream, a dispatcher, an empty string or null, and
     * parseVerseFile overwrites it with a Pattern.
     */
    public Object host;
    /**
     * Untyped partner of host: an ArrayMap, a HashMap of lists, a BitmapCache, a stream, a
     * SettingsList, an empty string, null, or the lazily compiled heading Pattern.
     */
    public Object cache;


    /**
     * Stores the pair as given, without casting; the caller must pass the types the intended
     * instance methods expect.
     */
    public ContentRenderer(Object host, Object cache) {
        this.host = host;
        this.cache = cache;
    }


    /**
     * The header listener sizes the decode from maxWidth, maxHeight and the Glide options. Only an
     * AnimatedImageDrawable is accepted, and any other drawable ends the call with an IOException
     * that names it.
     */
    public static DecodedImage decodeAnimated(ImageDecoder.Source src, int maxWidth, int maxHeight, Options cb) throws IOException {
        DefaultOnHeaderDecodedListener sizeListener = new DefaultOnHeaderDecodedListener(maxWidth, maxHeight, cb);
        Drawable drawable = ImageDecoder.decodeDrawable(src, sizeListener);
        if (drawable instanceof AnimatedImageDrawable) {
            return new DecodedImage(2, (AnimatedImageDrawable) drawable);
        }
        throw new IOException("Received unexpected drawable type for animated image, failing: " + drawable);
    }


    /**
     * Returns the vertical distance from the start position, style.resolvedWidth(), to the final y
     * after all lines and the optional id line. When canvas and linkRegions are both null nothing
     * is drawn or collected, which is how drawScaledText measures. linkRegions, when given,
     * receives one rectangle per word, keyed by its index across the whole text.
     */
    public static int drawTextBlock(Canvas canvas, CaptionStyle style, LanguageListLoader langContext, String text, String idText, List<Region> linkRegions) {
        // The background covers the full videoWidth by videoHeight and is painted only when
        // drawing and a color string is present.
        if (canvas != null && StringUtils.isNotBlank(style.sourceUrl)) {
            Paint bgPaint = new Paint();
            bgPaint.setColor(AppUtils.parseColorOrDefault(0xFFFFFFFF, style.sourceUrl));
            bgPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(new Rect(0, 0, style.videoWidth, style.videoHeight), bgPaint);
        }

        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        Paint textPaint = new Paint(1);
        textPaint.setColor(AppUtils.parseColorOrDefault(0xFFFFFFFF, style.textColor));
        // textOpacity is a percentage; 50 gives 50*255/100 = 127 with integer division.
        textPaint.setAlpha((style.textOpacity * 255) / 100);
        applyTypeface(langContext, textPaint, style.bold, style.italic);

        // The value returned by style.maxLines() is used as the pixel text size, and the shadow
        // distances and id-text size below scale from it.
        float fontSize = style.maxLines();
        textPaint.setTextSize(fontSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setLetterSpacing(style.shadowDepth);
        textPaint.setStyle(Paint.Style.FILL);

        // Ordinal 2 gives a centred black glow whose radius is twice effectStrength*fontSize,
        // ordinal 1 a black shadow offset right and down by that distance, and any other ordinal
        // no shadow. With effectStrength 0.05 and size 40 the distance is 2, so the glow radius is
        // 4.
        switch (style.effect.ordinal()) {
            case 2:
                float shadowDist = style.effectStrength * fontSize;
                textPaint.setShadowLayer(2.0f * shadowDist, 0.0f, 0.0f, -16777216);
                break;
            case 1:
                float dx = style.effectStrength * fontSize;
                textPaint.setShadowLayer(dx, dx, dx, -16777216);
                break;
        }

        // Wrap width is fontSizePercent percent of the video width; 80 on a 1920-wide video gives
        // 1536 px.
        int maxTextWidth = (int) (style.fontSizePercent * style.videoWidth / 100.0f);
        ArrayList<TextMatch> lines = new ArrayList<>();
        Rect bounds = new Rect();
        StringBuilder lineBuf = new StringBuilder();
        // wordStartIdx and lineWordOffset count words from the start of the whole text, so each
        // line knows the global index of its first word. lastSpaceIdx is the buffer position of
        // the latest space, and 0 means there is no break point.
        int wordStartIdx = 0;
        int lineWordOffset = 0;
        int maxLineHeight = 0;
        int lastSpaceIdx = 0;

        // Break the text into lines at newlines and wherever it gets wider than the allowed width
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // A newline always closes a line, even an empty one, and the word count advances by
            // the words that line contained.
            if (ch == '\n') {
                String lineStr = lineBuf.toString();
                textPaint.getTextBounds(lineStr, 0, lineStr.length(), bounds);
                maxLineHeight = Math.max(bounds.height(), maxLineHeight);
                lines.add(new TextMatch(lineStr, lineWordOffset));
                lineWordOffset = splitWords(0, lineStr).size() + wordStartIdx;
                lineBuf.setLength(0);
                wordStartIdx = lineWordOffset;
                lastSpaceIdx = 0;
            } else {
                // The break point is recorded before the space is appended, so it indexes the
                // space itself.
                if (ch == ' ' || ch == '\u200b') {
                    lastSpaceIdx = lineBuf.length();
                }
                lineBuf.append(text.charAt(i));
                String current = lineBuf.toString();
                textPaint.getTextBounds(current, 0, current.length(), bounds);
                maxLineHeight = Math.max(bounds.height(), maxLineHeight);
                // After an overflow the line is cut at the last space: the text after that space
                // stays in the buffer to start the next line, and the space is dropped. For "ab
                // cd" overflowing at 'd', "ab" is emitted and "cd" carries over. With no space the
                // whole buffer, overflowing character included, becomes the line.
                if (bounds.right > maxTextWidth) {
                    lineBuf.setLength(0);
                    if (lastSpaceIdx > 0) {
                        lineBuf.append(current.substring(lastSpaceIdx + 1));
                        current = current.substring(0, lastSpaceIdx);
                        lastSpaceIdx = 0;
                    }
                    lines.add(new TextMatch(current, lineWordOffset));
                    lineWordOffset = splitWords(0, current).size() + wordStartIdx;
                    wordStartIdx = lineWordOffset;
                }
            }
        }

        // Emits the trailing text that no newline or overflow closed.
        if (lineBuf.length() > 0) {
            lines.add(new TextMatch(lineBuf.toString(), lineWordOffset));
        }

        // Despite the name, this is the starting y: drawY begins here and the return value is
        // measured from it.
        int originX = style.resolvedWidth();
        int baseX;

        // Ordinal 0 anchors at the box centre, 1 at its left edge and 2 at its right edge. The box
        // starts at widthPercent and spans fontSizePercent of the video width. With 10, 80 and
        // width 1000 the anchors are 500, 100 and 900.
        switch (style.horizontalAlignment.ordinal()) {
            case 0:
                baseX = (int) ((style.fontSizePercent / 2.0f + style.widthPercent) * style.videoWidth / 100.0f);
                textPaint.setTextAlign(Paint.Align.CENTER);
                break;
            case 1:
                baseX = (int) (style.widthPercent * style.videoWidth / 100.0f);
                textPaint.setTextAlign(Paint.Align.LEFT);
                break;
            case 2:
                baseX = (int) ((style.widthPercent + style.fontSizePercent) * style.videoWidth / 100.0f);
                textPaint.setTextAlign(Paint.Align.RIGHT);
                break;
            default:
                baseX = 0;
                break;
        }

        // Ordinal 0 takes verticalOffset as pixels; ordinal 1 takes it as a percent of the tallest
        // line, so 20 with a 50 px line gives 10 px between lines.
        int extraSpacing = 0;
        switch (style.offsetUnit.ordinal()) {
            case 0:
                extraSpacing = style.verticalOffset;
                break;
            case 1:
                extraSpacing = (style.verticalOffset * maxLineHeight) / 100;
                break;
        }

        // Direction is decided once for the whole text and flips how word x positions are measured
        // on every line.
        boolean isRtl = StringUtils.isRightToLeft(text);
        int lineIdx = 0;
        int drawY = originX;

        for (TextMatch line : lines) {
            String lineStr = line.text;
            int firstWordIndex = line.offset;
            int lineIndex = lineIdx + 1;
            // The last allowed line ends with an ellipsis when more lines follow
            boolean addEllipsis = lineIndex < lines.size() && style.rotation > 0 && lineIndex == style.rotation;
            lineIdx++;
            // Every line advances by the same tallest-line height, not by its own height.
            int baseline = drawY + maxLineHeight;

            // In a measure-only pass this block is skipped and only the y position advances.
            if (canvas != null || linkRegions != null) {
                if (addEllipsis) {
                    lineStr = lineStr.trim() + "\u2026";
                }
                // Word spans carry global indices, which are the keys into style.texts and
                // style.times.
                ArrayList<WordSpan> wordSpans = splitWords(firstWordIndex, lineStr);

                // drawX becomes the left edge of the line: the anchor minus the full width for
                // right alignment, or minus half of it for centre.
                float drawX = baseX;
                float lineWidth = textPaint.measureText(lineStr);
                switch (style.horizontalAlignment.ordinal()) {
                    case 0:
                        drawX -= lineWidth / 2.0f;
                        break;
                    case 2:
                        drawX -= lineWidth;
                        break;
                }

                if (linkRegions != null) {
                    // Rectangles span from the higher of the line top and the font ascent down to
                    // the lower of the baseline and the descent; ascent is negative, so it lies
                    // above the baseline.
                    Paint.FontMetrics fm = textPaint.getFontMetrics();
                    float lTop = Math.min(baseline - maxLineHeight, fm.ascent + baseline);
                    float lBot = Math.max(baseline, fm.descent + baseline);
                    for (WordSpan ws : wordSpans) {
                        int spanStart = ws.start;
                        int spanEnd = ws.end;
                        float rectLeft;
                        // For right-to-left text a word's left edge is measured back from the
                        // line's right end, using the width up to the word's end.
                        if (isRtl) {
                            rectLeft = drawX + textPaint.measureText(lineStr) - textPaint.measureText(lineStr, 0, spanEnd);
                        } else {
                            rectLeft = drawX + textPaint.measureText(lineStr, 0, spanStart);
                        }
                        float rectRight = rectLeft + textPaint.measureText(lineStr, ws.start, spanEnd);
                        linkRegions.add(new Region(ws.wordIndex, new RectF(rectLeft, lTop, rectRight, lBot)));
                    }
                }

                if (canvas != null) {
                    // Without per-word colors the line is drawn in one call at the anchor, relying
                    // on the paint's alignment, rather than from drawX.
                    if (style.texts.isEmpty()) {
                        canvas.drawText(lineStr, baseX, baseline, textPaint);
                    } else {
                        // The alignment, color and alpha are saved because the word-by-word path
                        // forces LEFT and recolors words; restoring them keeps later lines and the
                        // id text unaffected.
                        Paint.Align savedAlign = textPaint.getTextAlign();
                        int savedColor = textPaint.getColor();
                        int savedAlpha = textPaint.getAlpha();
                        textPaint.setTextAlign(Paint.Align.LEFT);

                        // Draw word by word so that each word can take its own color
                        int cursorX = 0;
                        for (WordSpan ws : wordSpans) {
                            int segStart = ws.start;
                            int styleIdx = ws.wordIndex;

                            // Text between the previous word and this one, usually spaces, is
                            // drawn in the base color.
                            if (segStart > cursorX) {
                                float segX;
                                if (isRtl) {
                                    segX = drawX + textPaint.measureText(lineStr) - textPaint.measureText(lineStr, 0, segStart);
                                } else {
                                    segX = drawX + textPaint.measureText(lineStr, 0, cursorX);
                                }
                                canvas.drawText(lineStr, cursorX, segStart, segX, baseline, textPaint);
                            }

                            // A blank or missing color string keeps the base color. The opacity
                            // comes from style.times as a percent and defaults to 100 when the
                            // word has no entry.
                            String colorStr = (String) style.texts.get(styleIdx);
                            if (StringUtils.isNotBlank(colorStr)) {
                                textPaint.setColor(AppUtils.parseColorOrDefault(savedColor, colorStr));
                                int opacity = style.times.containsKey(styleIdx) ? (Integer) style.times.get(styleIdx) : 100;
                                textPaint.setAlpha((opacity * 255) / 100);
                            }

                            // Empty spans draw nothing.
                            if (ws.end > ws.start) {
                                float segX;
                                if (isRtl) {
                                    segX = drawX + textPaint.measureText(lineStr) - textPaint.measureText(lineStr, 0, ws.end);
                                } else {
                                    segX = drawX + textPaint.measureText(lineStr, 0, ws.start);
                                }
                                canvas.drawText(lineStr, ws.start, ws.end, segX, baseline, textPaint);
                            }

                            // Reset after every word so that one word's color never carries into
                            // the gap or the next word.
                            textPaint.setColor(savedColor);
                            textPaint.setAlpha(savedAlpha);
                            cursorX = ws.end;
                        }

                        // Draws whatever follows the last word, such as trailing spaces or an
                        // added ellipsis.
                        int lineLen = lineStr.length();
                        if (lineLen > cursorX) {
                            float segX;
                            if (isRtl) {
                                segX = drawX + textPaint.measureText(lineStr) - textPaint.measureText(lineStr, 0, lineLen);
                            } else {
                                segX = drawX + textPaint.measureText(lineStr, 0, cursorX);
                            }
                            canvas.drawText(lineStr, cursorX, lineLen, segX, baseline, textPaint);
                        }

                        textPaint.setTextAlign(savedAlign);
                        textPaint.setColor(savedColor);
                        textPaint.setAlpha(savedAlpha);
                    }
                }
            }

            // The next line's top is this baseline plus the extra spacing, so n lines of height h
            // with spacing s advance n*(h+s). Breaking after an ellipsis line leaves the remaining
            // lines out of both the drawing and the returned height.
            drawY = baseline + extraSpacing;
            if (addEllipsis) {
                break;
            }
        }

        // The id line is sized at backgroundOpacity percent of the main size and takes its bold
        // and italic flags from customPosition and overlay. It sits 1.5 line heights below the
        // current y, so 60 px for 40 px lines.
        if (style.visible && StringUtils.isNotBlank(idText)) {
            textPaint.setTextSize(style.maxLines() * style.backgroundOpacity / 100);
            applyTypeface(langContext, textPaint, style.customPosition, style.overlay);
            int drawY2 = drawY + (int) (maxLineHeight * 1.5d);
            if (canvas != null) {
                canvas.drawText(idText, baseX, drawY2, textPaint);
            }
            drawY = drawY2;
        }

        // Starting at 100 with two 40 px lines and 10 px spacing, the baselines are 140 and 190,
        // drawY ends at 200, and 100 is returned.
        return drawY - originX;
    }


    /**
     * Changes the style it is given: a reduced outlineSize is never put back, and the computed
     * position in widthUnit and heightPercent is restored only when sizeOverridden is true.
     * Otherwise the position stays in the style after the call.
     */
    public static int drawScaledText(Canvas canvas, CaptionStyle style, LanguageListLoader langContext, String text, String idText, ArrayList<Region> linkRegions) {
        ArrayList arrayList = linkRegions;
        CaptionStyle captionStyle = style;
        // Saves the two fields that the positioning step overwrites, for the restore after the
        // final draw.
        SizeUnit originalWidthUnit = style.widthUnit;
        float originalWidthPercent = style.heightPercent;
        int neededHeight = 0;
        boolean boundsApplied = false;
        if (captionStyle.autoSize) {
            // The area is the overridden box's edgeSize in pixels, or else the whole video height,
            // and is at least 1 so the percentages below never divide by zero.
            int availableHeight = Math.max(1, captionStyle.sizeOverridden ? captionStyle.toPixels(captionStyle.edgeSize) : captionStyle.videoHeight);
            // The block should fill at most the whole overridden box, or 80 percent of the video.
            float targetPercentage = captionStyle.sizeOverridden ? 100.0f : 80.0f;
            neededHeight = drawTextBlock(null, captionStyle, langContext, text, idText, null);
            // Step the size down until the block fits the available height or the minimum is reached
            for (float neededPercentage = neededHeight * 100.0f / availableHeight; neededPercentage > targetPercentage; neededPercentage = neededHeight * 100.0f / availableHeight) {
                // The loop stops at the floor, 3 in PERCENT units or 1 in pixels, even if the text
                // still does not fit.
                if (captionStyle.outlineUnit == SizeUnit.PERCENT ? !(captionStyle.outlineSize > 3.0f) : !(captionStyle.outlineSize > 1.0f)) {
                    break;
                }
                // Each step lowers the size by 0.5 percent or 1 pixel and remeasures. With an area
                // of 1000 and 900 needed, 90 > 80, so a percent size of 5 becomes 4.5.
                if (captionStyle.outlineUnit == SizeUnit.PERCENT) {
                    captionStyle.outlineUnit = SizeUnit.PERCENT;
                    captionStyle.outlineSize = Math.max(3.0f, captionStyle.outlineSize - 0.5f);
                } else {
                    captionStyle.outlineUnit = SizeUnit.PIXELS;
                    captionStyle.outlineSize = Math.max(1.0f, captionStyle.outlineSize - 1.0f);
                }
                neededHeight = drawTextBlock(null, captionStyle, langContext, text, idText, null);
            }
        }
        // NONE leaves the vertical placement in the style untouched.
        if (captionStyle.position != CaptionPosition.NONE) {
            boolean boundsApplied2 = captionStyle.sizeOverridden;
            // Reuses the height from the shrink loop when it ran; otherwise measures once here.
            if (neededHeight == 0) {
                neededHeight = drawTextBlock(null, captionStyle, langContext, text, idText, null);
            }
            int startY = captionStyle.sizeOverridden ? captionStyle.resolvedWidth() : 0;
            int heightPixels = Math.max(1, captionStyle.sizeOverridden ? captionStyle.toPixels(captionStyle.edgeSize) : captionStyle.videoHeight);
            int targetY = 0;
            // Ordinal 1 centres, 2 bottom-aligns and 3 top-aligns. For a 1000 px area at 0 with
            // 200 px of text these give 400, 800 and 0; other ordinals start at 0 before clamping.
            switch (captionStyle.position.ordinal()) {
                case 1:
                    targetY = (heightPixels / 2) + startY - (neededHeight / 2);
                    break;
                case 2:
                    targetY = startY + heightPixels - neededHeight;
                    break;
                case 3:
                    targetY = startY;
                    break;
            }
            // Clamps the top into [startY, startY + heightPixels - needed]; if the text is taller
            // than the area, it is pinned at startY.
            int targetY2 = Math.max(startY, Math.min(targetY, Math.max(startY, heightPixels + startY - neededHeight)));
            // The y is written into heightPercent as a percent of videoHeight in PERCENT units, so
            // 400 of 1080 gives about 37.04, or as raw pixels otherwise.
            if (captionStyle.widthUnit == SizeUnit.PERCENT) {
                float targetPercentage2 = (float) (targetY2 * 100.0d / captionStyle.videoHeight);
                captionStyle.widthUnit = SizeUnit.PERCENT;
                captionStyle.heightPercent = targetPercentage2;
            } else {
                captionStyle.widthUnit = SizeUnit.PIXELS;
                captionStyle.heightPercent = targetY2;
            }
            boundsApplied = boundsApplied2;
        }
        // Final pass with the real canvas and region list, made after the style has been adjusted.
        int contentHeight = drawTextBlock(canvas, style, langContext, text, idText, arrayList);
        if (boundsApplied) {
            captionStyle.widthUnit = originalWidthUnit;
            captionStyle.heightPercent = originalWidthPercent;
        }
        return contentHeight;
    }


    /**
     * Splits on spaces and zero-width spaces, never emitting empty spans for repeated separators.
     * Indices count up from wordStartIdx. "  ab  c" with 5 gives [2,4) as word 5 and [6,7) as word
     * 6.
     */
    public static ArrayList<WordSpan> splitWords(int wordStartIdx, String line) {
        ArrayList<WordSpan> spans = new ArrayList<>();
        int segStart = -1;
        int idx = wordStartIdx;

        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == ' ' || ch == '\u200b') {
                if (segStart >= 0) {
                    spans.add(new WordSpan(segStart, i, idx));
                    idx++;
                    segStart = -1;
                }
            } else if (segStart < 0) {
                segStart = i;
            }
        }

        if (segStart >= 0) {
            spans.add(new WordSpan(segStart, line.length(), idx));
        }

        return spans;
    }


    /**
     * Reads the whole file as text, re-encodes it as UTF-8 bytes and lets ParserFactory add what
     * it parses to annotations. An IOException is only logged under "Users", so a bad file leaves
     * annotations holding whatever was added before the failure.
     */
    public static void writeStringTo(AnnotationList annotations, String filePath) {
        StringBuilder data = FileManager.readFileText(filePath);
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data.toString().getBytes("UTF-8"));
            try {
                ParserFactory parser = new ParserFactory(1);
                parser.source = annotations;
                parser.input = inputStream;
                parser.parse();
            } finally {
                inputStream.close();
            }
        } catch (IOException error) {
            Log.e("Users", error.getMessage() != null ? error.getMessage() : "");
        }
    }


    /**
     * Uses the typefaces in langContext, with list as the regular face, callback for bold italic,
     * pending for bold and done for italic. When a style's face is missing, it falls back to fake
     * bold and a -0.25 skew on a lighter face. The skew and fake bold are reset first because
     * drawTextBlock reuses one paint for the main and id text.
     */
    public static void applyTypeface(LanguageListLoader langContext, Paint paint, boolean bold, boolean italic) {
        paint.setTextSkewX(0.0f);
        paint.setFakeBoldText(false);

        if (!bold && !italic) {
            paint.setTypeface((Typeface) langContext.list);
        } else if (bold && italic) {
            if (langContext.callback != null) {
                paint.setTypeface((Typeface) langContext.callback);
            } else if (langContext.pending != null) {
                paint.setTypeface((Typeface) langContext.pending);
                paint.setTextSkewX(-0.25f);
            } else {
                paint.setTypeface((Typeface) langContext.list);
                paint.setFakeBoldText(true);
                paint.setTextSkewX(-0.25f);
            }
        } else if (bold) {
            if (langContext.pending != null) {
                paint.setTypeface((Typeface) langContext.pending);
            } else {
                paint.setTypeface((Typeface) langContext.list);
                paint.setFakeBoldText(true);
            }
        } else {
            if (langContext.done != null) {
                paint.setTypeface((Typeface) langContext.done);
            } else {
                paint.setTypeface((Typeface) langContext.list);
                paint.setTextSkewX(-0.25f);
            }
        }
    }


    /**
     * Records the key once in the ordered host list and returns the live list stored for it in
     * cache, creating an empty one on first use. Callers add entries to the returned list; host
     * order decides lookup order in findRegistered.
     */
    public synchronized List getListFor(String key) {
        if (!((ArrayList) host).contains(key)) {
            ((ArrayList) host).add(key);
        }

        List list = (List) ((HashMap) cache).get(key);
        if (list == null) {
            list = new ArrayList();
            ((HashMap) cache).put(key, list);
        }

        return list;
    }


    /**
     * Walks the providers in registration order and collects each distinct target type whose entry
     * accepts fromType and whose target fits toType. An InputStream-to-Bitmap entry matches a
     * FileInputStream query for Object. Providers without a list are skipped.
     */
    public synchronized ArrayList findRegistered(Class fromType, Class toType) {
        ArrayList results = new ArrayList();
        Iterator hostIter = ((ArrayList) host).iterator();

        while (hostIter.hasNext()) {
            String provider = (String) hostIter.next();
            List entries = (List) ((HashMap) cache).get(provider);
            if (entries == null) {
                continue;
            }

            Iterator entryIter = entries.iterator();
            while (entryIter.hasNext()) {
                ConverterKey entry = (ConverterKey) entryIter.next();
                boolean matches = entry.sourceType.isAssignableFrom(fromType) && toType.isAssignableFrom(entry.targetType);
                if (matches && !results.contains(entry.targetType)) {
                    results.add(entry.targetType);
                }
            }
        }

        return results;
    }


    /**
     * Builds "u-" plus a yyyy-MM-dd date and ".xml" inside the users folder of the app's files
     * directory. The US locale keeps the digits ASCII whatever the device language.
     */
    public String getUserFile(Date date) {
        String filename = "u-" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date) + ".xml";
        return AppUtils.joinPath(AppUtils.joinPath(((AppApplication) this.host).getSpeechHelper().getFileManager().getFilesDirPath(), "users"), filename);
    }


    /**
     * Called by the downsampler once it has read the image bounds.
     */
    @Override
    public void onObtainBounds() {
        // The mark limit grows to the whole buffer, so the stream can be reset after the bounds
        // pass.
        ((RecyclableBufferedInputStream) this.host).fixMarkLimit();
    }

    /**
     * False when no dispatcher is stored or when it is disabled.
     */
    public boolean isReady() {
        RecycleDispatcher dispatcher = (RecycleDispatcher) this.host;
        return dispatcher != null && dispatcher.enabled;
    }

    /**
     * If the wrapping stream recorded an IOException during the decode, the decoded bitmap goes
     * back to the pool before the exception is rethrown unchecked. The interface method declares
     * no checked exceptions, which is why sneakyThrow is used.
     */
    @Override
    public void onDecodeComplete(BitmapPool callback, Bitmap input) {
        IOException err = ((ExceptionCatchingInputStream) this.cache).exception;
        if (err != null) {
            if (input != null) {
                callback.put(input);
            }
            throw sneakyThrow(err);
        }
    }


    /**
     * Parses every file in the users folder into one list, in the order listFileNames returns
     * them. A missing or empty folder yields an empty list, and a file that fails is logged and
     * skipped.
     */
    public AnnotationList loadUsers() {
        Context ctx = (Context) this.host;
        List<String> fileNames = AppUtils.listFileNames(AppUtils.joinPath(((AppApplication) ctx).getSpeechHelper().getFileManager().getFilesDirPath(), "users"));
        String usersPath = AppUtils.joinPath(((AppApplication) ctx).getSpeechHelper().getFileManager().getFilesDirPath(), "users");
        AnnotationList result = new AnnotationList();

        if (fileNames != null && !fileNames.isEmpty()) {
            for (String name : fileNames) {
                writeStringTo(result, AppUtils.joinPath(usersPath, name));
            }
        }

        return result;
    }

    /**
     * Returns a cached bitmap when the asset path is already present; otherwise it decodes the
     * asset and caches the result. The stream is closed even if decoding throws. A failed decode
     * is not cached and yields a drawable with a null bitmap.
     */
    public BitmapDrawable loadAssetDrawable(String assetPath) throws IOException {
        AppApplication thisApp = (AppApplication) this.host;
        BitmapCache cache = (BitmapCache) this.cache;
        Bitmap bmp = (Bitmap) cache.get(assetPath);

        if (bmp == null) {
            AssetManager assets = thisApp.getAssets();
            BufferedInputStream assetStream = new BufferedInputStream(assets.open(assetPath));
            try {
                bmp = BitmapFactory.decodeStream(assetStream);
            } finally {
                assetStream.close();
            }
            if (bmp != null) {
                cache.put(assetPath, bmp);
            }
        }

        return new BitmapDrawable(thisApp.getResources(), bmp);
    }


    /**
     * Timed lines are "start TAB end TAB note", in seconds with a comma or dot; lines starting
     * with a backslash hold "\key value" metadata. Each kept timed line adds a VerseLabel with
     * chapter as the start and number as the end in ms. A second pass then gives unlabelled
     * entries the phrase of the preceding labelled one. Overwrites host with its pattern and needs
     * cache to be null or a Pattern.
     */
    public void parseVerseFile(List<String> lines, PlaybackState playback, List<String> phraseKeys) {
        StringBuilder phraseGroup = new StringBuilder();
        boolean isFirstLine = true;
        VerseLabel lastParsed = null;
        VerseLabel current = null;
        String currentVerse = "";
        int lineStartMs = 0;

        // Only keys containing something other than digits or '-' become quoted alternatives;
        // purely numeric keys are already covered by the number-or-range part of the pattern.
        if (phraseKeys != null) {
            for (String phrase : phraseKeys) {
                boolean hasNonNumericChar = false;
                for (int c = 0; c < phrase.length(); c++) {
                    char ch = phrase.charAt(c);
                    if (!Character.isDigit(ch) && ch != '-') {
                        hasNonNumericChar = true;
                        break;
                    }
                }
                if (hasNonNumericChar) {
                    phraseGroup.append(Pattern.quote(phrase));
                    phraseGroup.append("|");
                }
            }
        }

        // Group 1 is an optional key, number or range such as 3-5, followed by an optional '='.
        // Group 2 is lowercase letters, group 3 digits after an underscore and group 4 trailing
        // punctuation. "12b_2," yields 12, b, 2 and ",". Every part is optional, so an empty note
        // matches too.
        this.host = Pattern.compile("^(" + TextFormat.concat(phraseGroup.toString(), "(?:[0-9]+(?:\\-[0-9]+)?)") + ")?(?:=?)([a-z]*)(?:_([0-9]+))?([,.!?:;-]*)$");
        Iterator iterator = lines.iterator();

        while (iterator.hasNext()) {
            String lineText = (String) iterator.next();
            // A byte-order mark is stripped from the first line only.
            if (isFirstLine) {
                char[] hexDigits = StringUtils.HEX_DIGITS;
                if (lineText.startsWith("\ufeff")) {
                    lineText = lineText.substring(1);
                }
                isFirstLine = false;
            }

            if (!lineText.startsWith("\\")) {
                int firstTabIndex = lineText.indexOf("\t");
                // Lines with no tab, or starting with a tab, are ignored.
                if (firstTabIndex > 0) {
                    String startTime = lineText.substring(0, firstTabIndex);
                    // A zero-length previous label ends where this line starts
                    if (lineStartMs != 0) {
                        char[] hexDigits2 = StringUtils.HEX_DIGITS;
                        String previousEnd = startTime.replace(",", ".").trim();
                        int previousEndMs = 0;
                        try {
                            previousEndMs = Math.round(Float.parseFloat(previousEnd) * 1000.0f);
                        } catch (NumberFormatException ignored) {}
                        current.number = previousEndMs;
                        lineStartMs = 0;
                    }
                    int secondTabIndex = lineText.indexOf("\t", 1 + firstTabIndex);
                    // A line with a single tab, or with a note of "-" or ".", adds no label but
                    // can still close a zero-length previous one.
                    if (secondTabIndex > 0) {
                        String note = lineText.substring(secondTabIndex + 1).trim();
                        if (!note.equals("-") && !note.equals(".")) {
                            String endTime = lineText.substring(firstTabIndex + 1, secondTabIndex);
                            current = new VerseLabel();
                            current.verse = "";
                            current.suffix = "";
                            current.index = 0;
                            current.heading = "";
                            current.phrase = "";
                            char[] hexDigits3 = StringUtils.HEX_DIGITS;
                            String startValue = startTime.replace(",", ".").trim();
                            int startMs = 0;
                            try {
                                startMs = Math.round(Float.parseFloat(startValue) * 1000.0f);
                            } catch (NumberFormatException ignored) {}
                            current.chapter = startMs;
                            char[] hexDigits4 = StringUtils.HEX_DIGITS;
                            String endValue = endTime.replace(",", ".").trim();
                            int endMs = 0;
                            try {
                                endMs = Math.round(Float.parseFloat(endValue) * 1000.0f);
                            } catch (NumberFormatException ignored) {}
                            current.number = endMs;
                            // Spans under 10 ms collapse to zero length, which arms the flag so
                            // the next timed line supplies the end. Times 1.000 and 1.005 give
                            // 1000 and 1005, and the end becomes 1000.
                            if (current.number - current.chapter < 10) {
                                current.number = current.chapter;
                            }
                            // The label is added before its note is parsed, so a note matching
                            // neither pattern still leaves a label at level NONE.
                            playback.getExtras().add(current);
                            lineStartMs = current.chapter;
                            boolean isSameTime = lineStartMs == current.number;
                            lineStartMs = isSameTime ? 1 : 0;
                            // Right-to-left marks (U+200F) are removed so they cannot stop the
                            // anchored match.
                            String cleanedNote = note.replace("\u200f", "");
                            current.level = DisplayLevel.NONE;
                            Matcher verseMatcher = ((Pattern) this.host).matcher(cleanedNote);
                            if (verseMatcher.find()) {
                                currentVerse = verseMatcher.group(1) != null ? verseMatcher.group(1) : "";
                                String letters = verseMatcher.group(2) != null ? verseMatcher.group(2) : "";
                                String digits = verseMatcher.group(3);
                                String punct = verseMatcher.group(4);
                                if (StringUtils.isNotBlank(punct)) {
                                    current.heading = punct;
                                }
                                // An underscore number makes a phrase part, but the index is
                                // stored only above 1, so "_1" leaves index 0.
                                if (StringUtils.isNotBlank(digits)) {
                                    current.level = DisplayLevel.PHRASE_LEVEL;
                                    current.verse = currentVerse;
                                    current.suffix = letters;
                                    int phraseNum = StringUtils.parseDigitsInt(digits);
                                    if (phraseNum > 1) {
                                        current.index = phraseNum;
                                    }
                                } else if (StringUtils.isNotBlank(letters)) {
                                    current.level = DisplayLevel.PHRASE_LEVEL;
                                    current.verse = currentVerse;
                                    current.suffix = letters;
                                } else {
                                    current.level = DisplayLevel.VERSE_LEVEL;
                                    current.verse = currentVerse;
                                }
                            } else {
                                // The fallback pattern is compiled once per instance: optional
                                // digits, letters, digits. "12ab3" fails the main pattern and
                                // becomes a heading with verse "12" and phrase "12ab3".
                                if ((Pattern) this.cache == null) {
                                    this.cache = Pattern.compile("^([0-9]*)([a-z]+)([0-9]+)$");
                                }
                                Matcher headingMatcher = ((Pattern) this.cache).matcher(cleanedNote);
                                if (headingMatcher.find()) {
                                    String lastSectionHeader = "";
                                    if (headingMatcher.group(1) != null) {
                                        lastSectionHeader = headingMatcher.group(1);
                                    }
                                    current.verse = lastSectionHeader;
                                    current.phrase = cleanedNote;
                                    current.level = DisplayLevel.HEADING_LEVEL;
                                }
                            }
                        }
                    }
                }
            } else {
                // The key runs from after the backslash to the first space and the value is the
                // rest. The entries go into a FontFaceList created on first need in the extras'
                // store.
                int spaceIndex = lineText.indexOf(" ");
                if (spaceIndex > 0) {
                    String key = lineText.substring(1, spaceIndex);
                    String value = lineText.substring(1 + spaceIndex);
                    ItemList listState = playback.getExtras();
                    if (listState.store == null) {
                        listState.store = new FontFaceList();
                    }
                    AbstractCollection collection = (FontFaceList) listState.store;
                    ContentEntry newEntry = new ContentEntry();
                    newEntry.type = key;
                    newEntry.value = "";
                    newEntry.content = value;
                    collection.add(newEntry);
                }
            }
        }

        ItemList listState = playback.getExtras();
        int listSize = listState.size();
        int letterIndex = 0;
        String sectionHeading = "";
        String lastMatchedPhrase = "";

        // Labels without their own text continue the phrase of the last labelled verse
        for (int idx = 0; idx < listSize; idx++) {
            VerseLabel item = (VerseLabel) listState.get(idx);
            // letterIndex holds the current letter position within the running phrase, and
            // sectionHeading the heading of the last labelled entry.
            if (StringUtils.isBlank(item.label())) {
                if (StringUtils.isNotBlank(lastMatchedPhrase)) {
                    // Only the first unlabelled entry after a labelled one walks backward. It
                    // retags every directly preceding entry with the same verse as letter 0 of
                    // that phrase, the labelled entry included, and stops at the first different
                    // verse.
                    if (letterIndex == 0) {
                        // Earlier labels of the same verse become the phrase's first part
                        int prevIdx = idx - 1;
                        if (prevIdx >= 0) {
                            lastParsed = (VerseLabel) listState.get(prevIdx);
                        } else {
                            lastParsed = null;
                        }
                        int stepBack = 1;
                        while (lastParsed != null && lastParsed.verse.equals(lastMatchedPhrase)) {
                            lastParsed.verse = lastMatchedPhrase;
                            lastParsed.suffix = ItemList.letterName(0);
                            lastParsed.heading = sectionHeading;
                            lastParsed.level = DisplayLevel.PHRASE_LEVEL;
                            stepBack++;
                            prevIdx = idx - stepBack;
                            if (prevIdx >= 0) {
                                lastParsed = (VerseLabel) listState.get(prevIdx);
                            } else {
                                lastParsed = null;
                            }
                        }
                    }
                    // Each later unlabelled entry takes the next letter index under the same
                    // verse.
                    letterIndex++;
                    item.verse = lastMatchedPhrase;
                    item.suffix = ItemList.letterName(letterIndex);
                    item.level = DisplayLevel.PHRASE_LEVEL;
                }
            } else {
                lastMatchedPhrase = item.verse;
                sectionHeading = item.heading;
                // The suffix is read as a bijective base-26 number. "a" is 0, "b" is 1 and "aa" is
                // 1*26 + 1 - 1 = 26; an empty suffix is also 0. After "b" the following unlabelled
                // entries continue at 2, 3 and so on.
                String normalizedSuffix = item.suffix.trim();
                // Letter suffix (a, b, ..., z, aa, ...) to a zero-based index
                char[] reversedChars = new StringBuilder(normalizedSuffix).reverse().toString().toLowerCase().toCharArray();
                letterIndex = 0;
                for (int charPos = 0; charPos < reversedChars.length; charPos++) {
                    int charValue = reversedChars[charPos] - 96;
                    letterIndex = (int) (letterIndex + (charValue * Math.pow(26.0d, charPos)));
                }
                // Both "a" and an empty suffix give 0, so the next unlabelled entry triggers the
                // backward retagging.
                if (letterIndex > 0) {
                    letterIndex--;
                }
            }
        }
    }

    /**
     * cache must be the ArrayMap from variant 5. Writes are synchronized on the map, and the
     * factories are stored under a key built from the three classes.
     */
    public void putEntry(Class<?> contextKey, Class<?> inputKey, Class<?> outputKey, List factories) {
        synchronized (((ArrayMap) this.cache)) {
            ((ArrayMap) this.cache).put(new MultiClassKey(contextKey, inputKey, outputKey), factories);
        }
    }

    // The variant selects which pair of objects backs the two fields
    public ContentRenderer(int variant) {
        // Variant 5 suits putEntry, and 6 suits getListFor and findRegistered. Variant 7 leaves
        // host null with a HashMap. Variant 10 leaves both null, so parseVerseFile's cast of cache
        // to Pattern succeeds and it compiles lazily. Any other value stores an empty string and a
        // SettingsList.
        switch (variant) {
            case 5:
                host = new AtomicReference<>();
                cache = new ArrayMap<>();
                return;
            case 6:
                host = new ArrayList<>();
                cache = new HashMap<>();
                return;
            case 7:
                cache = new HashMap<>();
                return;
            case 10:
                host = null;
                cache = null;
                return;
            default:
                host = "";
                cache = new SettingsList();
                return;
        }
    }

    public ContentRenderer(AppApplication app, int variant) {
        // Variant 9 stores the application context with an empty-string cache; any other value
        // stores the application and a bitmap cache for loadAssetDrawable.
        switch (variant) {
            case 9:
                host = app.getApplicationContext();
                cache = "";
                return;
            default:
                {
                    host = app;
                    // An eighth of the available heap, in kilobytes
                    int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024L) / 8;
                    Log.i("Images", "Creating image cache with size: " + StringUtils.formatFileSize(cacheSize * 1024L));
                    // With a 256 MiB heap limit the size is 262144 / 8 = 32768 KB; the cache also
                    // receives this instance.
                    cache = new BitmapCache(this, cacheSize);
                    return;
                }
        }
    }

    /**
     * Leaves both fields null.
     */
    public ContentRenderer() {}

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original exception object propagates unchanged.
        // The method never returns normally; its return type only lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }
}
