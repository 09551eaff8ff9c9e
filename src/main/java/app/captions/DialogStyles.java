/*
 * Holds a single table of style rules for dialog and screen views, grouped into four sections:
 * Settings, Message Box, Onboarding Screens and User Accounts. Each row is three strings: a
 * selector, a readable name and a string of CSS-like declarations. A row whose selector and
 * declarations are both empty is a section header, and its middle string names the section. Color
 * slots hold bare names such as TitlesColor or DialogBackgroundColor, not CSS color literals.
 */
package app.captions;

/**
 * Declared abstract, so it cannot be created with new; it serves only as the holder of the static
 * table.
 */
public abstract class DialogStyles
{
    /**
     * Rows keep their order, and each rule belongs to the nearest header above it. Selectors come
     * in two forms. One is element.class, such as div.settings-item or button.message-button. The
     * other is a dotted ui. name, such as ui.user-account.title, whose rows set only colors and
     * text-transform. The ui.onboarding.button row sits after a blank line but has no header of
     * its own, so it stays in Onboarding Screens. Left and right checkbox and radio rows share one
     * readable name and differ only in float and side margins.
     */
    public static final String[][] STYLES = {
            {"", "Settings", ""},
            {"body.settings", "Settings Body", "margin-top: 6px; margin-bottom: 60px; margin-left: 0; margin-right: 0; background-color: BackgroundColor; font-size: 16px;"},
            {"body.settings-list", "Settings List Body", "margin-top: 6px; margin-bottom: 6px; margin-left: 3px; margin-right: 3px; background-color: DialogBackgroundColor; font-size: 16px;"},
            {"div.settings-category", "Settings Category", "color: TitlesColor; font-weight:bold; margin-top:12px; margin-left: 6px; margin-right: 6px;"},
            {"div.settings-item", "Settings Item", "padding: 16px;"},
            {"div.settings-separator", "Settings Separator", "border-top: 1px solid SettingsSeparatorColor;"},
            {"div.settings-title", "Settings Item Title", "color: SettingsTitleColor;"},
            {"div.settings-summary", "Settings Item Summary", "color: SettingsSummaryColor; font-size: 90%; margin-top: 2px;"},
            {"div.settings-checkbox-right", "Settings Checkbox", "float:right; overflow:hidden; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;"},
            {"div.settings-checkbox-left", "Settings Checkbox", "float:left; overflow:hidden; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;"},
            {"div.settings-list-title", "Settings List Title", "color: TitlesColor; font-size: 20px; font-weight:bold; margin-top:12px; margin-bottom: 16px;"},
            {"div.settings-list-entry", "Settings List Entry", "margin-top: 16px; margin-bottom: 16px;"},
            {"div.settings-list-entry-name", "Settings List Entry Name", "color: SettingsTitleColor; overflow:hidden; font-size: 18px; margin-top: 6px;"},
            {"div.settings-radio-left", "Settings Radio Button", "float:left; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;"},
            {"div.settings-radio-right", "Settings Radio Button", "float:right; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;"},

            {"", "Message Box", ""},
            {"body.message", "Message Box Body", "margin: 0; background-color: DialogBackgroundColor; font-size: 16px;"},
            {"div.message-title", "Message Box Title", "padding-left:20px; padding-right:20px; padding-bottom:8px; color: TitlesColor; font-weight:bold; font-size: 125%;"},
            {"div.message-text", "Message Box Text", "padding-left:20px; padding-right:20px; color: TextColor; font-size: 100%;"},
            {"div.message-checkbox", "Message Box Checkbox Block", "padding-left:20px; padding-right:20px; padding-top:24px; padding-bottom:12px;"},
            {"div.message-checkbox-caption", "Message Box Checkbox Caption", "color: TextColor; font-size: 100%; overflow: hidden;"},
            {"div.message-checkbox-left", "Message Box Checkbox", "float:left; overflow:hidden; width: 28px; margin-left: 1px; margin-right: 3px; margin-top: 0px;"},
            {"div.message-checkbox-right", "Message Box Checkbox", "float:right; overflow:hidden; width: 28px; margin-left: 3px; margin-right: 1px; margin-top: 0px;"},
            {"div.message-footer", "Message Box Footer", "position: absolute; bottom: 0; margin: 0; min-height: 52px; width: 100%;"},
            {"button.message-button", "Message Box Button", "color: TitlesColor; background-color: transparent; font-weight: bold; letter-spacing: .08929em; text-transform: uppercase; height: 36px; min-width: 64px; vertical-align: middle; border: none; outline: none; padding: 0 16px;"},

            {"", "Onboarding Screens", ""},
            {"div.onboarding-top-text", "Onboarding Top Text Block", "margin-bottom:20px;"},
            {"div.onboarding-top-text-title", "Onboarding Top Title", "font-size:100%; font-weight:bold; color: OnboardingTitleColor; text-align:center;"},
            {"div.onboarding-top-text-subtitle", "Onboarding Top Subtitle", "font-size:80%; color: OnboardingSubtitleColor; text-align:center;"},
            {"div.onboarding-bottom-text", "Onboarding Bottom Text Block", "margin-top:20px;"},
            {"div.onboarding-bottom-text-title", "Onboarding Bottom Title", "font-size:100%; font-weight:bold; color: OnboardingTitleColor; text-align:center;"},
            {"div.onboarding-bottom-text-subtitle", "Onboarding Bottom Subtitle", "font-size:80%; color: OnboardingSubtitleColor; text-align:center;"},

            {"ui.onboarding.button", "Onboarding Next Button", "color: OnboardingButtonTextColor; background-color: OnboardingButtonColor;"},

            // User accounts dialog
            {"", "User Accounts", ""},
            {"ui.user-account.background", "User Accounts Background", "background-color: BackgroundColor; "},
            {"ui.user-account.title", "User Accounts Title", "color: TitlesColor; "},
            {"ui.user-account.text", "User Accounts Text", "color: TextColor; "},
            {"ui.user-account.hint", "User Accounts Hint", "color: HintColor; "},
            {"ui.user-account.button.major", "User Accounts Major Button", "color: ShareButtonTextColor; background-color: ShareButtonColor; text-transform: uppercase;"},
            {"ui.user-account.button.minor", "User Accounts Minor Button", "color: TextColor;"},
    };
}
