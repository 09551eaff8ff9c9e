/*
 * Static helpers for reader theme settings. It holds a table of color themes and adds or
 * strengthens named flags in the settings presets. It also picks a color from a theme with a
 * fallback, tests for dark themes, and stores a non-blank value in a language's key/value list.
 */
package app.theme;

import app.captions.LanguageList;
import app.settings2.ReaderSettings;
import app.util3.Clock;
import app.util3.StringUtils;

public abstract class ThemeUtils {
    /**
     * Each row holds six strings: a display label, a second name, two digit strings and two "#"
     * color codes.
     */
    public static final String[][] COLOR_THEMES = {
            {"White", "White", "1000", "1000", "#FF9800", "#404040"},
            {"Dark Green", "Green", "1000", "1000", "#FF9800", "#FFFFFF"},
            {"Dark Blue", "Blue", "1100", "1100", "#FF4081", "#FFFFFF"},
            {"Royal Blue", "Blue", "900", "1000", "#FF4081", "#FFFFFF"},
            {"Indigo", "Indigo", "500", "900", "#FF5252", "#FFFFFF"},
            {"Dark Indigo", "Indigo", "900", "900", "#FF5252", "#FFFFFF"},
            {"Blue", "Blue", "500", "900", "#FF4081", "#FFFFFF"},
            {"Dark Red", "Red", "1400", "1400", "#03A9F4", "#FFFFFF"},
            {"Purple", "Purple", "500", "900", "#03A9F4", "#FFFFFF"},
            {"Deep Purple", "Deep Purple", "500", "900", "#FF5722", "#FFFFFF"},
            {"Light Blue", "Light Blue", "500", "900", "#FF4081", "#FFFFFF"},
            {"Cyan", "Cyan", "500", "900", "#FFC107", "#FFFFFF"},
            {"Teal", "Teal", "500", "900", "#FF5722", "#FFFFFF"},
            {"Green", "Green", "500", "900", "#FF9800", "#FFFFFF"},
            {"India Green", "India Green", "500", "900", "#FF9800", "#FFFFFF"},
            {"Pakistan Green", "Pakistan Green", "500", "900", "#FF9800", "#FFFFFF"},
            {"Asparagus Green", "Asparagus Green", "500", "900", "#FF9800", "#FFFFFF"},
            {"Dark Olive Green", "Dark Olive Green", "500", "900", "#FF9800", "#FFFFFF"},
            {"Shamrock Green", "Shamrock Green", "500", "900", "#FF9800", "#FFFFFF"},
            {"Light Green", "Light Green", "500", "900", "#FF5722", "#FFFFFF"},
            {"Lime", "Lime", "600", "900", "#00BCD4", "#FFFFFF"},
            {"Amber", "Amber", "500", "900", "#03A9F4", "#404040"},
            {"Orange", "Orange", "500", "900", "#00BCD4", "#FFFFFF"},
            {"Deep Orange", "Deep Orange", "500", "900", "#FFC107", "#FFFFFF"},
            {"Dark Orange", "Dark Orange", "500", "900", "#FFC107", "#FFFFFF"},
            {"Red", "Red", "500", "900", "#03A9F4", "#FFFFFF"},
            {"Brown", "Brown", "800", "900", "#FFC107", "#FFFFFF"},
            {"Chocolate", "Chocolate", "800", "900", "#FFC107", "#FFFFFF"},
            {"Black", "Black", "500", "500", "#03A9F4", "#FFFFFF"},
    };

    /**
     * An existing flag can only gain required: true sets it, and false leaves it unchanged. So
     * after calling with "x" and true, a later call with "x" and false still leaves required true.
     * A new flag starts active, with required set to the given value.
     */
    public static void setFlag(ReaderSettings settings, String id, boolean value) {
        NamedFlag existingFlag = settings.presets.findByTitle(id);

        if (existingFlag != null) {
            if (value) {
                existingFlag.required = true;
            }
            return;
        }
        NamedFlag item = new NamedFlag();
        item.active = true;
        item.name = id;
        item.required = value;

        settings.presets.add(item);
    }

    /**
     * theme must be non-null, since equals is called on it.
     */
    public static String resolveColor(String theme, String themeColor, String defaultColor) {
        String color;

        // Black and White always use defaultColor, whatever themeColor holds.
        if (theme.equals("Black") || theme.equals("White")) {
            color = defaultColor;
        } else {
            int colorValue = StringUtils.parseDigitsInt(themeColor);

            // Digits parsed from themeColor must give a positive number to reach Clock.g; a result
            // of 0 or less, for example from "0", falls back to defaultColor.
            if (colorValue > 0) {
                color = Clock.g(colorValue, theme);
            } else {
                color = defaultColor;
            }
        }

        return color;
    }

    /**
     * Only the exact, case-sensitive names "Dark" and "Charcoal" count as dark; null or blank
     * input gives false.
     */
    public static boolean isDarkTheme(String theme) {
        boolean dark = false;

        if (StringUtils.isNotBlank(theme)) {
            if (theme.equals("Dark") || theme.equals("Charcoal")) {
                dark = true;
            }
        }

        return dark;
    }

    /**
     * Does nothing when the language has no list or the value is blank; otherwise put updates the
     * key's entry or appends a new one.
     */
    public static void putValueIn(LanguageList itemSet, String language, String key, String value) {
        KeyValueList item = itemSet.findLanguage(language);
        if (item != null && StringUtils.isNotBlank(value)) {
            item.put(key, value);
        }
    }
}
