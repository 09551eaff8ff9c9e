/*
 * Writes the settings page's CSS into output: the font faces, then each stylesheet rule whose
 * selector mentions settings and is not UI. Before that, the body.settings and body.settings-list
 * rules get the current font family, alignment and font scale. Checkbox and radio icons pick white
 * or black images by night theme. The session is held in its own field app, which every method
 * here reads.
 */
package app.io;

import app.captions.LanguageList;
import app.css.CssRule;
import app.css.Stylesheet;
import app.reader2.ReaderSession;
import app.selection.CurrentSelection;
import app.settings.SettingsProvider;
import app.settings2.ReaderSettings;
import app.util3.StringUtils;

public final class SettingsHtmlWriter extends BaseHtmlWriter {
    public final boolean enabled;
    public final SettingsProvider app;

    public SettingsHtmlWriter(ReaderSession app) {
        enabled = true;
        this.app = app;
    }

    /**
     * Night theme picks the white image and otherwise the black one, checked or outline by state,
     * prefixed with baseUrl.
     */
    public final String checkboxIcon(boolean checked) {
        String iconPath;
        if (((ReaderSession) app).readerSettings.isNightTheme()) {
            if (checked) {
                iconPath = "ic_checkbox_24_white.png";
            } else {
                iconPath = "ic_checkbox_outline_24_white.png";
            }
        } else if (checked) {
            iconPath = "ic_checkbox_24_black.png";
        } else {
            iconPath = "ic_checkbox_outline_24_black.png";
        }

        iconPath = prefixBaseUrl(iconPath);
        return iconPath;
    }

    public final String radioIcon(boolean checked) {
        String iconPath;
        if (((ReaderSession) app).readerSettings.isNightTheme()) {
            if (checked) {
                iconPath = "ic_radio_button_checked_24_white.png";
            } else {
                iconPath = "ic_radio_button_unchecked_24_white.png";
            }
        } else if (checked) {
            iconPath = "ic_radio_button_checked_24_black.png";
        } else {
            iconPath = "ic_radio_button_unchecked_24_black.png";
        }

        iconPath = prefixBaseUrl(iconPath);
        return iconPath;
    }

    /**
     * Returns whether the current font's direction is right-to-left, and false when no font is
     * selected; writeSettings uses it to right-align text.
     */
    public final boolean isDarkTheme() {
        CurrentSelection font = ((ReaderSession) app).readerSettings.getCurrentFont();
        boolean result = false;
        if (font != null) {
            result = font.direction.isRightToLeft();
        }
        return result;
    }
    public final void writeSettings() {
        ReaderSettings clonedReader = ((ReaderSession) app).readerSettings;
        boolean darkTheme = isDarkTheme();
        // Font faces come from speechSettings, with no font directory.
        writeFontFaces(clonedReader.speechSettings, "", output);

        // Rule edits are made on colorSheet, built from the session stylesheet.
        Stylesheet colorSheet = new Stylesheet(clonedReader.styleSheet);

        LanguageList colorRegistry = clonedReader.fontRegistry;
        String activePreset = clonedReader.getPresetName();
        CurrentSelection settings = clonedReader.getCurrentFont();
        if (settings != null) {
            String textAlign = "left";
            if (darkTheme) {
                textAlign = "right";
            }

            // The font's percent is used as the scale, so 100 leaves the stylesheet sizes as they
            // are.
            int fontSize = settings.percent;

            CssRule rule = colorSheet.findRule("body.settings");
            if (rule != null) {
                rule.setDeclaration("font-family", settings.getFontFamily());
                rule.setDeclaration("text-align", textAlign);
                scaleFontSize(rule, fontSize);
            }

            rule = colorSheet.findRule("body.settings-list");
            if (rule != null) {
                rule.setDeclaration("font-family", settings.getFontFamily());
                rule.setDeclaration("text-align", textAlign);
                scaleFontSize(rule, fontSize);
            }
        }
        for (CssRule rule : colorSheet) {
            // Skips rules with a blank selector, UI rules and selectors without settings in them.
            if (StringUtils.isBlank(rule.selector) || rule.isUi() || !rule.selector.contains("settings")) {
                continue;
            }
            // render is given the cleared scratch buffer, and its result is written as one line.
            String ruleRaw = rule.render(colorRegistry, activePreset, 1, clearScratch());
            writeLine(ruleRaw);
        }
    }
}
