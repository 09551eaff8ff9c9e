/*
 * Holds the built-in default settings as static string tables, plus one helper that copies a
 * filtered table into a SettingsList. Rows of settingDefaults and referenceDefaults are {type,
 * key, value}, and applyReferenceDefaults shows how the type code is read: a code containing "S"
 * applies to every mode other than ViewMode.RAB, and one containing "R" applies to RAB. The
 * toolbar order string is built in a static block ahead of the tables because settingDefaults
 * embeds it. Several defaults come from the value fields of this package's enums, so each of those
 * defaults is a key in that enum's byValue map.
 */
package app.settings2;

import app.captions.SettingsList;
import app.settings.ViewMode;

import java.util.Arrays;
import java.util.List;

/**
 * Every member is static; the class carries no instance state.
 */
public abstract class DefaultSettings {
    // Default order of the text-selection toolbar buttons, as a comma-separated list.
    public static final String toolbarActions;
    static {
        // This list order becomes the default toolbar order; adding a ToolbarButton constant does
        // not add it here, so a new button is left out of the default string until it is listed.
        List<ToolbarButton> defaults = Arrays.asList(
                ToolbarButton.PLAY_AUDIO,
                ToolbarButton.REPEAT_AUDIO,
                ToolbarButton.IMAGE,
                ToolbarButton.SHARE,
                ToolbarButton.HIGHLIGHT,
                ToolbarButton.NOTE,
                ToolbarButton.BOOKMARK,
                ToolbarButton.COPY,
                ToolbarButton.COMPARE_VERSIONS,
                ToolbarButton.ASK_ASSISTANT
        );
        // Joins the button strings with commas, giving
        // "play-audio,repeat-audio,image,share,highlight,note,bookmark,copy,compare-versions,ask-assistant".
        StringBuilder sb = new StringBuilder();
        for (ToolbarButton btn : defaults) {
            // A comma goes before every button except the first, which is detected by the builder
            // still being empty, so the result has no leading or trailing comma.
            if (sb.length() > 0) {
                sb.append(",");
            }
            // Uses each button's settings string, not its constant name.
            sb.append(btn.value);
        }
        // The blank final is assigned exactly once, here. This block must stay above
        // settingDefaults, because static initializers run top to bottom and that array reads
        // toolbarActions for text-select-toolbar-order.
        toolbarActions = sb.toString();
    }
    public static final String[][] settingDefaults = {
            // App-layout-direction controls the layout direction of the app.
            { "SR", "app-layout-direction", "ltr"},

            // Search
            { "SR", "search", "true"},
            { "SR", "search-input-buttons", "true"},
            { "SR", "search-whole-words-show", "true"},
            { "SR", "search-whole-words-default", "true"},
            { "SR", "search-accents-show", "false"},
            { "SR", "search-accents-default", "false"},
            { "SR", "search-accents-to-remove", "\\u0300 \\u0301 \\u0302 á>a à>a è>e é>e Á>A À>A È>E É>E"},

            // Start reference and splash screen
            { "SR", "start-at-reference", ""},
            { "SR", "start-at-reference-always", "false"},
            { "SR", "splash-screen", "false"},
            { "SR", "splash-screen-duration", "800"},
            { "SR", "splash-screen-ios", "false"},
            { "SR", "splash-screen-duration-ios", "800"},

            // Bible-Text view: user features
            { "S-", "annotation-bookmarks", "true"},
            { "S-", "annotation-notes", "true"},
            { "S-", "annotation-highlights", "true"},
            { "S-", "annotation-share", "true"},
            { "S-", "annotation-share-email", ""},
            { "S-", "annotation-share-subject", ""},

            { "S-", "annotation-max-select", "20"},

            { "-R", "annotation-bookmarks", "false"},
            { "-R", "annotation-notes", "false"},
            { "-R", "annotation-highlights", "false"},
            { "-R", "annotation-share", "false"},

            { "S-", "history", "true"},
            { "-R", "history", "false"},

            // Book selection.
            { "SR", "book-select", "list"},
            { "SR", "book-group-titles", "true"},
            { "S-", "book-show-glossary", "true"},
            { "SR", "book-swipe-between-books", "true"},

            // Bible-Text view: appearance and functionality
            { "SR", "pinch-zoom", "true"},
            { "SR", "text-size-min", "10"},
            { "SR", "text-size-max", "60"},
            { "SR", "full-screen-double-tap", "true"},
            { "SR", "text-font-size-slider", "true"},
            { "SR", "text-line-height-slider", "true"},

            // Bible-Text view: audio
            { "SR", "audio-allow-turn-on-off", "true"},
            { "SR", "audio-turn-on-at-startup", "false"},
            { "SR", "audio-phrase-end-chars", ". ? ! : ; ,"},
            { "SR", "audio-goto-next-chapter", "true"},
            { "SR", "audio-goto-next-book", "false"},
            { "SR", "audio-pause-on-phone-call", "true"},
            { "SR", "audio-search-all", "true"},
            { "SR", "audio-storage-location", "media-store" },
            { "SR", "audio-storage-location-webm", "app-specific" },
            { "SR", "audio-no-media-file", "false"},
            { "SR", "audio-seekbar-style", TimingInfoMode.SHOW_IF_NO_TIMING_INFO.value},
            { "SR", "audio-highlight-phrase", "true"},
            { "SR", "audio-speed", "1.0"},
            { "SR", "audio-access-method", "download"},
            { "SR", "audio-download-mode", "prompt"},
            { "SR", "audio-play-button-size", "normal"},
            { "SR", "audio-play-button-style", "arrow"},
            { "SR", "audio-repeat-mode-button", "true"},
            { "SR", "audio-repeat-mode-hint", "true"},
            { "SR", "audio-sleep-timer-button", "true"},
            { "SR", "audio-repeat-selection-button", "true"},
            { "SR", "audio-repeat-selection-wait-time", "2000"},
            { "SR", "audio-download-manager", "true"},

            // Text-selection action bar
            { "S-", "text-select-play-audio", "true"},
            { "-R", "text-select-play-audio", "false"},
            { "SR", "text-select-toolbar-style", ToolbarStyle.ICONS_WITH_LABELS.value},
            {"SR", "text-select-toolbar-order", toolbarActions},

            // Video player
            { "SR", "video-allow-fullscreen", "true"},
            { "SR", "video-show-titles", "true"},
            { "SR", "video-full-screen-width", "true"},
            { "SR", "video-youtube-related-same-channel", "true"},
            { "SR", "video-access-method", "stream"},
            { "SR", "video-storage-location", "app-specific"},

            // Bible text-view: text-format
            { "S-", "show-chapter-numbers", "true"},
            { "S-", "show-verse-numbers", "true"},
            { "S-", "chapter-number-format", ChapterNumberStyle.DROP_CAP.value},
            { "SR", "verse-layout", "paragraphs"},

            // Bible text-view: text formatting
            { "S-", "wj-enabled", "false"},
            { "SR", "show-red-letters", "true"},

            { "SR", "show-glossary-words", "true"},

            // Bible text-view: illustrations and background image
            { "SR", "show-illustrations", "false"},
            { "SR", "zoom-illustrations", "true"},
            { "SR", "resize-illustrations", "true"},
            { "SR", "resize-illustrations-width", "480"},
            { "SR", "backgrounds-crop", "true"},
            { "SR", "backgrounds-resize", "true"},
            { "SR", "backgrounds-resize-width", "1080"},

            // Bible text-view: scripture references and chapter/verse navigation.
            { "S-", "scripture-refs-display", "popup"},
            { "S-", "scripture-refs-display-from-popup", "popup"},
            { "SR", "show-chapter-number-on-app-bar", "true"},
            { "SR", "show-chapter-selector", "true"},
            { "S-", "show-chapter-selector-after-book", "true"},
            { "S-", "show-chapter-next-previous-buttons", "true"},
            { "S-", "show-verse-selector", "true"},

            // Display images and videos in Bible text.
            { "SR", "display-images-in-bible-text", "normal"},
            { "SR", "display-videos-in-bible-text", "normal"},

            // Bible-Text view features
            { "S-", "show-single-border-two-panes", "true"},
            { "-R", "show-chapter-numbers", "false"},
            { "-R", "show-verse-numbers", "false"},
            { "-R", "chapter-number-format", ChapterNumberStyle.NONE.value},
            { "-R", "show-chapter-selector-after-book", "false"},
            { "-R", "show-verse-selector", "false"},
            { "S-", "hide-empty-verses", "true"},
            { "SR", "hide-empty-chapters", "true"},
            { "S-", "hide-verse-number-1", "true"},

            // Verse-of-the-Day
            { "S-", "verse-of-the-day", "false"},
            { "S-", "verse-of-the-day-default", "false"},
            { "S-", "verse-of-the-day-time", "12:00"},
            { "S-", "verse-of-the-day-christmas-date", "default"},
            { "S-", "verse-of-the-day-easter-date", "western"},
            { "S-", "verse-of-the-day-book-collection", ""},
            { "S-", "verse-of-the-day-style", "default"},

            // Daily-Reminder
            { "SR", "daily-reminder", "false"},
            { "SR", "daily-reminder-default", "false"},
            { "SR", "daily-reminder-time", "07:30"},

            // Text on image
            { "S-", "text-on-image", "false"},
            { "S-", "text-on-image-video", "false"},
            { "S-", "text-on-image-watermark-width", "20"},
            { "S-", "text-on-image-watermark-margin", "1"},
            { "S-", "text-on-image-watermark-position", WatermarkPosition.BOTTOM_RIGHT.value},

            // App layout configuration
            { "S-", "layout-config-change-nav-drawer-menu", "true"},
            { "S-", "layout-config-change-toolbar-button", "true"},
            { "S-", "layout-config-change-viewer-button", "true"},
            { "S-", "layout-config-first-launch", "false"},

            // Compare versions
            { "S-", "compare-versions", "true"},

            // Security
            { "SR", "security-prevent-screenshots", "false"},

            // Settings
            { "SR", "settings-app-layout-direction", "false"},
            { "SR", "settings-book-selection", "true"},
            { "SR", "settings-interface-language", "true"},
            { "S-", "settings-red-letters", "false"},
            { "SR", "settings-daily-reminder", "false"},
            { "SR", "settings-daily-reminder-time", "false"},
            { "S-", "settings-verse-of-the-day", "false"},
            { "S-", "settings-verse-of-the-day-time", "false"},
            { "S-", "settings-verse-of-the-day-book-collection", "false"},
            { "SR", "settings-display-images-in-bible-text", "true"},
            { "SR", "settings-display-videos-in-bible-text", "true"},
            { "SR", "settings-show-border", "true"},
            { "S-", "settings-verse-numbers", "true"},
            { "S-", "settings-verse-layout", "true"},
            { "S-", "settings-verse-selection", "true"},
            { "S-", "settings-glossary-links", "true"},
            { "SR", "settings-audio-highlight-phrase", "true"},
            { "SR", "settings-audio-speed", "true"},
            { "SR", "settings-audio-download-mode", "true"},
            { "SR", "settings-audio-access-method", "true"},
            { "SR", "settings-video-access-method", "true"},
            { "SR", "settings-keep-screen-on", "true"},
            { "SR", "settings-share-usage-data", "true"},

            // Share
            { "SR", "share-app-link", "false"},
            { "SR", "share-download-app-link", "false"},
            { "SR", "share-download-app-link-url", ""},
            { "SR", "share-apk-file", "true"},

            // Keyboard
            { "SR", "settings-resize-keyboard", "true"},

            // User accounts
            { "S-", "user-accounts", "false"},
            { "S-", "user-account-data-deletion-url", ""},
    };

    /**
     * Rows are {key, value} with no type column, so this table has no mode split and its key and
     * value sit one column lower than in the other tables. The brackets after the name declare the
     * same String[][] type.
     */
    public static final String epubTocDefaults[][] = {
            // ePub view table of contents.
            { "epub-toc-book-names", "true"},
            { "epub-toc-chapter-numbers", "false"},
            { "epub-toc-section-headings", "false"},
            { "epub-toc-section-heading-references", "false"},
            { "epub-chapter-index", "false" },
    };

    /**
     * Uses the same three-column layout as settingDefaults and is the only table
     * applyReferenceDefaults reads. Every row here is "SR" or "S-" and none is "-R", so a non-RAB
     * mode receives all rows while RAB receives only the "SR" rows. For example, RAB gets
     * show-footnotes but not ref-parse-introductions. Both caller-type defaults are
     * CallerType.DEFAULT's "default".
     */
    public static final String referenceDefaults[][] = {
            // Scripture references: separators and parsing.
            { "SR", "show-scripture-refs", "true"},
            { "SR", "ref-chapter-verse-separator", ":"},
            { "SR", "ref-verse-range-separator", "-"},
            { "SR", "ref-verse-list-separator", ","},
            { "SR", "ref-chapter-range-separator", "—"},
            { "SR", "ref-chapter-list-separator", ";"},
            { "SR", "ref-extra-material", ""},
            { "S-", "ref-parse-introductions", "false"},
            { "S-", "ref-parse-glossary", "false"},

            { "SR", "show-footnotes", "true"},
            { "SR", "footnote-caller-type", CallerType.DEFAULT.value},
            { "SR", "footnote-caller-symbol", ""},
            { "SR", "footnote-caller-no-caller-to-auto", "true"},

            { "SR", "show-cross-refs", "true"},
            { "SR", "crossref-caller-type", CallerType.DEFAULT.value},
            { "SR", "crossref-caller-symbol", ""},
            { "SR", "crossref-caller-no-caller-to-auto", "true"},

            { "SR", "numerals-type", "default"},

            { "SR", "bc-allow-copy-text", "true"},
            { "SR", "bc-allow-long-press-select", "true"},
            { "SR", "bc-allow-share-text", "true"},
            { "S-", "bc-allow-text-on-image", "true"},
            { "S-", "bc-allow-text-on-image-edit-text", "true"},
            { "S-", "bc-allow-verse-of-the-day", "true"},

            { "SR", "bc-allow-share-audio", "false"},
            { "SR", "bc-allow-share-video", "false"},

            { "SR", "bc-layout-allow-single-pane", "true"},
            { "S-", "bc-layout-allow-two-pane", "true"},
            { "S-", "bc-layout-allow-verse-by-verse", "true"},

            { "SR", "bc-layout-selector-single-pane", "true"},
            { "S-", "bc-layout-selector-two-pane-1", "true"},
            { "S-", "bc-layout-selector-two-pane-2", "true"},
            { "S-", "bc-layout-selector-verse-by-verse-1", "true"},
            { "S-", "bc-layout-selector-verse-by-verse-2", "true"},

            { "SR", "bc-layout-restricted", "false"},

            // Study Bible.
            { "S-", "study-bible-explanatory-text-box", "false"},
            { "S-", "study-bible-explanatory-text-collapsible", "false"},
            { "S-", "study-bible-sidebars-collapsible", "true"},
            { "S-", "study-bible-footnote-keyword-links", "true"},
    };

    /**
     * Adds the matching rows to settings in table order through addEntry; what happens to a key
     * that is already present is up to SettingsList. settings must be non-null, while a null mode
     * counts as not RAB.
     */
    public static void applyReferenceDefaults(ViewMode mode, SettingsList settings) {
        // Only ViewMode.RAB takes the "R" side; every other mode, null included, takes the "S"
        // side.
        boolean isRab = (mode == ViewMode.RAB);
        for (String[] setting : referenceDefaults) {
            // Type codes are matched as text, so a row whose code holds neither letter would never
            // be added.
            String type = setting[0];
            // contains is a substring test, so "SR" passes on either side, "S-" passes only when
            // the mode is not RAB and "-R" only in RAB. For example, in RAB mode { "S-",
            // "ref-parse-glossary", "false" } fails both tests and is skipped, while { "SR",
            // "ref-verse-range-separator", "-" } passes the second test and is added.
            if ((!isRab && type.contains("S")) || (isRab && type.contains("R"))) {
                // Column 1 is the key and column 2 the value; the type code in column 0 is not
                // stored.
                settings.addEntry(setting[1], setting[2]);
            }
        }
    }
}
