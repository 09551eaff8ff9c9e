/*
 * Custom view that draws one line of text in the typeface named by fontName. The size is found by
 * a binary search for the largest whole size that fits inside the view minus its own padding, and
 * the text is then aligned horizontally and centred vertically. The text is the explicit text if
 * set, otherwise a name looked up for the font, else fontName itself. Only setFontName calls
 * invalidate, so other setters take effect at the next redraw. appDefinition must be a
 * ReaderSession, because onDraw casts it.
 */
package app.ui5;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;

import androidx.appcompat.widget.AppCompatImageView;

import app.captions.Alignment;
import app.fonts.FontFace;
import app.network.AppUtils;
import app.reader2.ReaderSession;
import app.settings.SettingsProvider;
import app.ui4.FontUtils;
import app.util3.StringUtils;

/**
 * Draws a font name (or a given text) in that font, scaled to fit the view.
 */
public final class FontPreviewView extends AppCompatImageView {
    public SettingsProvider appDefinition;

    public int textColor = Color.BLACK;
    public String fontName = "";
    public String text = null;
    public boolean border = false;
    public Alignment alignment = Alignment.LEFT;

    /**
     * Shared between measuring and drawing; each getTextBounds call overwrites it.
     */
    public final Rect textBounds = new Rect();
    public final RectF borderRect = new RectF();
    public final Paint paint = new Paint();

    /**
     * Both paddings default to 16 dp and are separate from the View's own padding, which onDraw
     * does not read.
     */
    public int paddingLeftRight = AppUtils.dpToPx(getContext(), 16);
    public int paddingTopBottom = AppUtils.dpToPx(getContext(), 16);

    private FontUtils getFontManager() {
        return FontUtils.INSTANCE;
    }

    public FontPreviewView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // A blank fontName draws nothing, not even the border.
        if(StringUtils.isNotBlank(fontName)) {
            FontFace font = ((ReaderSession) appDefinition).readerSettings.speechSettings.findByFamily(getFontName());
            Typeface typeface = getFontManager().loadTypeface(getContext(), appDefinition,
                    getFontName(), "normal", "normal");

            String text;
            if (StringUtils.isNotBlank(getText())) {
                text = getText();
            } else {
                // Prefer the font's display name, then its full name, then its family
                text = getFontName();
                String displayName = "";
                if (font != null) {
                    displayName = font.getDisplayName();
                    if (StringUtils.isBlank(displayName)) {
                        displayName = font.fullName;
                    }
                    if (StringUtils.isBlank(displayName)) {
                        displayName = font.family;
                    }
                }
                // If no font matched, or every name it has is blank, the raw fontName is kept.
                if (!StringUtils.isBlank(displayName)) {
                    text = displayName;
                }
            }
            if (StringUtils.isNotBlank(text)) {

                Paint paint = this.paint;
                // Reset drops anything left from the previous draw, including the STROKE style set
                // for the border.
                paint.reset(); // Reset Paint properties
                paint.setColor(getTextColor()); // Set text color
                paint.setStyle(Paint.Style.FILL); // Set drawing style
                paint.setTextAlign(Paint.Align.LEFT); // Set text alignment
                paint.setTypeface(typeface); // Set typeface
                // Only when showing the font name itself is the height of "H" also checked
                boolean hasHGlyph = false;
                // Only on API 23 and above, and only when no explicit text is set; otherwise the
                // plain height check below is used.
                if(!StringUtils.isNotBlank(getText()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hasHGlyph = com.google.android.material.card.Api23Calls.q(paint);
                }
                // Binary search for the largest text size that fits
                int minTextSize = 1;
                // The search range is 1 to twice the view height. For example, a height of 120
                // gives 1 to 240 with a first probe of 120. A height of 0 leaves the range empty,
                // so the size stays 1.
                int maxTextSize = getHeight() * 2;
                int bestTextSize = 1;
                int view_width, view_height, fontSize;
                while (minTextSize <= maxTextSize) {
                    fontSize = (minTextSize + maxTextSize) / 2;

                    // Width subtracts paddingLeftRight twice and height subtracts paddingTopBottom
                    // twice. With both at 32 px, a 400x120 view allows text 336 px wide and 56 px
                    // high.
                    view_width = getWidth() - (getPaddingLeftRight() * 2);
                    view_height = getHeight() - (getPaddingTopBottom() * 2);
                    // Limit for the text itself when hasHGlyph is true: the full height minus 4 dp
                    // on each side, which is looser than view_height whenever paddingTopBottom is
                    // more than 4 dp.
                    int textSizeLimitHeight = getHeight() - (AppUtils.dpToPx(getContext(), 4) * 2);
                    // Measure the width and height of the text
                    paint.setTextSize(fontSize);
                    paint.getTextBounds(text, 0, text.length(), textBounds);
                    int textWidth = textBounds.width();
                    int textHeight = textBounds.height();
                    if (hasHGlyph) {
                        paint.getTextBounds("H", 0, 1, textBounds);
                        // With hasHGlyph, the reference "H" must fit view_height while the actual
                        // text only needs to fit textSizeLimitHeight, so descenders may reach into
                        // the padding.
                        if ((textBounds.height() > view_height) || (textHeight > textSizeLimitHeight)) {
                            maxTextSize = fontSize - 1;
                            continue;
                        }
                    } else if (textHeight > view_height) {
                        maxTextSize = fontSize - 1;
                        continue;
                    }
                    // A size that fits the width becomes the best so far and the search moves up;
                    // otherwise it moves down. bestTextSize stays 1 if no size fits.
                    if (textWidth <= view_width) {
                        minTextSize = fontSize + 1;
                        bestTextSize = fontSize;
                    } else {
                        maxTextSize = fontSize - 1;
                    }
                }

                int x = 0;
                int y;

                paint.setTextSize(bestTextSize);
                paint.getTextBounds(text, 0, text.length(), textBounds);
                // Any ordinal not listed leaves x at 0.
                switch (getAlignment().ordinal()) {
                    case 1: // LEFT
                        x = getPaddingLeftRight();
                        break;
                    case 0: // centred
                        // Centring ignores the side padding.
                        x = (getWidth() - textBounds.width())/2;
                        break;
                    case 2: // right aligned
                        x = getWidth() - getPaddingLeftRight() - textBounds.width();
                        break;
                }
                // Example: with a height of 120 and bounds top -40, bottom 10, the text height is
                // 50, y is 35 and the baseline is 35 + 50 - 10 = 75, so the glyphs span 35 to 85,
                // centred.
                y = (getHeight() - textBounds.height())/2;
                canvas.drawText(text , x, y + textBounds.height() - textBounds.bottom, paint);

                // The border reuses the text paint, so it takes the text colour; after reset the
                // stroke width is 0, which draws a hairline.
                if(border) {
                    borderRect.left = 0;
                    borderRect.top = 0;
                    borderRect.right = getWidth();
                    borderRect.bottom = getHeight();
                    int cornerRadius = AppUtils.dpToPx(getContext(), 4);  // Desired corner radius
                    paint.setStyle(Paint.Style.STROKE);  // Set drawing style to stroke
                    // Draw the rounded rectangle
                    canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, paint);
                }
            }
        }
    }

    // Setter methods for alignment, padding, and text
    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    public void setBorder(boolean border) {
        this.border = border;
    }

    public void setPaddingLeftRight(int padding) {
        this.paddingLeftRight = padding;
    }

    public void setPaddingTopBottom(int padding) {
        this.paddingTopBottom = padding;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Alignment getAlignment() {
        return this.alignment;
    }
    public int getPaddingLeftRight() {
        return this.paddingLeftRight;
    }
    public int getPaddingTopBottom() {
        return this.paddingTopBottom;
    }
    public String getText() {
        return this.text;
    }
    private String getFontName() {
        return this.fontName;
    }
    public void setAppDefinition(SettingsProvider appDefinition) {
        this.appDefinition = appDefinition;
    }
    public void setFontName(String fontName) {
        this.fontName = fontName;
        this.invalidate();
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    private int getTextColor() {
        return this.textColor;
    }
}
