/*
 * Turns the reader settings' CSS-like font rules into Android typefaces and applies them to
 * TextViews. A rule found by selector or by style name supplies family, weight and style.
 * loadTypeface matches these against the settings' face list, loads the face's file from the
 * "fonts" assets and caches the result in a map shared by the single enum instance. loadFontFamily
 * collects up to four variants of one family. applyStyle sets typeface, bold flag, size in sp and
 * colour on a view.
 */
package app.ui4;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;

import app.css.CssRule;
import app.css.Declarations;
import app.feed.LanguageListLoader;
import app.fonts.FontFace;
import app.fonts.FontFaceList;
import app.network.AppUtils;
import app.reader2.ReaderSession;
import app.settings.SettingsProvider;
import app.settings2.ReaderSettings;
import app.util3.StringUtils;

public enum FontUtils {
    INSTANCE;

    /**
     * Maps family plus style name to a loaded Typeface; entries are never removed.
     */
    public final HashMap fontCache = new HashMap();

    public final LanguageListLoader loadFontFamily(SettingsProvider settingsProvider, Context context, String str) {
        LanguageListLoader languageListLoader = new LanguageListLoader();
        FontFaceList fontFaceList = ((ReaderSession) settingsProvider).readerSettings.speechSettings;
        // The normal variant is always requested. The bold, italic and bold-italic slots are
        // filled only when the face list has that exact face, otherwise they keep their defaults.
        languageListLoader.list = loadTypeface(context, settingsProvider, str, "normal", "normal");
        if (fontFaceList.hasFace(str, "bold", "normal")) {
            languageListLoader.pending = loadTypeface(context, settingsProvider, str, "bold", "normal");
        }
        if (fontFaceList.hasFace(str, "normal", "italic")) {
            languageListLoader.done = loadTypeface(context, settingsProvider, str, "normal", "italic");
        }
        if (fontFaceList.hasFace(str, "bold", "italic")) {
            languageListLoader.callback = loadTypeface(context, settingsProvider, str, "bold", "italic");
        }
        return languageListLoader;
    }

    public final Typeface loadTypeface(Context context, SettingsProvider settingsProvider, String str, String str2, String str3) {
        Typeface createFromAsset;
        ReaderSettings readerSettings = ((ReaderSession) settingsProvider).readerSettings;
        boolean zIsBlank = StringUtils.isBlank(str);
        Typeface typeface = null;
        // A blank family or "system" yields null, which setTypeface treats as the default
        // typeface.
        if (zIsBlank || str.equalsIgnoreCase("system")) {
            return null;
        }
        FontFace fontFaceBestMatch = readerSettings.speechSettings.findBestMatch(str, str2, str3);
        if (fontFaceBestMatch == null) {
            return null;
        }
        String strResolveAssetPath = AppUtils.resolveAssetPath(context, fontFaceBestMatch.styleName, "fonts");
        // The cache key joins family and style name; for example "Serif" and "Bold" give
        // "SerifBold". The cache is checked before any asset access.
        String str4 = fontFaceBestMatch.family + fontFaceBestMatch.styleName;
        typeface = (Typeface) this.fontCache.get(str4);
        if (typeface == null) {
            // A missing asset is logged and returns null without caching, so the next call checks
            // the assets again.
            if (AppUtils.assetExists(context, strResolveAssetPath)) {
                createFromAsset = Typeface.createFromAsset(context.getAssets(), strResolveAssetPath);
            } else {
                androidx.concurrent.futures.a_2.u("File not found in Assets: ", strResolveAssetPath, "FontUtils");
                createFromAsset = null;
            }
            if (createFromAsset != null) {
                this.fontCache.put(fontFaceBestMatch.family + fontFaceBestMatch.styleName, createFromAsset);
            }
            typeface = createFromAsset;
        }
        return typeface;
    }

    public final Typeface typefaceForSelector(SettingsProvider settingsProvider, Context context, String str) {
        return createTypeface(context, settingsProvider, ((ReaderSession) settingsProvider).readerSettings.styleSheet.findRule(str));
    }

    /**
     * Only "bold", in any case, yields 1 (Typeface.BOLD). Numeric weights such as "700", blank
     * values and a null rule give 0.
     */
    public static int parseFontWeight(CssRule cssRule) {
        if (cssRule == null) {
            return 0;
        }
        String value = ((Declarations) cssRule.declarations).getValue("font-weight");
        if (!StringUtils.isNotBlank(value)) {
            return 0;
        }
        return value.equalsIgnoreCase("bold") ? 1 : 0;
    }

    public final void applyTypeface(SettingsProvider settingsProvider, TextView textView, CssRule cssRule, Context context) {
        applyStyle(settingsProvider, textView, cssRule, createTypeface(context, settingsProvider, cssRule));
    }

    public final Typeface typefaceForStyleName(SettingsProvider settingsProvider, Context context, String str) {
        return createTypeface(context, settingsProvider, ((ReaderSession) settingsProvider).readerSettings.getDefinedStyle(str));
    }

    /**
     * A null rule gives an empty family, so loadTypeface returns null and the view falls back to
     * the default typeface.
     */
    public final Typeface createTypeface(Context context, SettingsProvider settingsProvider, CssRule cssRule) {
        String family;
        String weight;
        String fontStyle = "";
        if (cssRule != null) {
            family = ((Declarations) cssRule.declarations).getValue("font-family");
        } else {
            family = "";
        }
        if (cssRule != null) {
            weight = ((Declarations) cssRule.declarations).getValue("font-weight");
        } else {
            weight = "";
        }
        if (cssRule != null) {
            fontStyle = ((Declarations) cssRule.declarations).getValue("font-style");
        }
        return loadTypeface(context, settingsProvider, family, weight, fontStyle);
    }

    public static void applyStyle(SettingsProvider settingsProvider, TextView textView, CssRule cssRule, Typeface typeface) {
        if (textView == null) {
            return;
        }
        textView.setTypeface(typeface, parseFontWeight(cssRule));
        // A missing rule or a size of zero or less keeps the view's current size; unit 2 is
        // TypedValue.COMPLEX_UNIT_SP.
        int intValue = cssRule != null ? cssRule.getIntDeclaration("font-size") : 0;
        if (intValue > 0) {
            textView.setTextSize(2, intValue);
        }
        String styleProperty = ((ReaderSession) settingsProvider).readerSettings.getStyleProperty(cssRule, "color");
        if (StringUtils.isNotBlank(styleProperty)) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            textView.setTextColor(Color.parseColor(styleProperty));
        }
    }

    public static void applySelectorStyle(SettingsProvider settingsProvider, TextView textView, String str, Typeface typeface) {
        applyStyle(settingsProvider, textView, ((ReaderSession) settingsProvider).readerSettings.styleSheet.findRule(str), typeface);
    }
}
