/*
 * Brings a page stylesheet in line with the current access mode. STYLE_RULES lists the candidate
 * rules, and applyStyles walks the rows in order. For each row it looks the selector up in
 * styleSheet, creates the rules the mode calls for and deletes the ones it does not. Both
 * styleSheet and mode have to be set before the call. Only REGISTER and CODE_REQUIRED keep any
 * table rule; in every other mode each listed rule that is found is removed. Calling applyStyles
 * again after mode changes moves the sheet to the new set.
 */
package app.captions;

import app.annotations.AnnotationList;
import app.css.CssRule;
import app.css.Stylesheet;
import app.util3.StringUtils;

/**
 * Provides methods for constructing the stylesheet rules collection for user page.
 */
public final class UserPageStyles
{
    /**
     * Each row holds four strings that applyStyles reads by index. The flag column is tested only
     * with contains("C") and contains("R"), so the dash is just filler and "RC" would act the same
     * as "CR". The declaration text, including words such as PrimaryColor, is handed to addRule
     * exactly as written.
     */
    public static final String[][] STYLE_RULES = new String[][]
        {
            // Include flags, selector, description, style (CSS declaration string)
            // =======================================================================================
            { "C-", "body.user-access",   "Body for User Access",           "font-family: sans-serif; margin-left: 5%; margin-right: 5%;" },
            { "CR", "body.user-add",      "Body for Add User",              "font-family: sans-serif; margin-left: 5%; margin-right: 5%;" },
            { "-R", "body.user-registered",  "Body for User Registered",    "font-family: sans-serif; margin-left: 5%; margin-right: 5%;" },
            { "C-", "body.user-list",     "Body for Users List",            "font-family: sans-serif;" },
            { "CR", "div.image-block",    "Image block",                    "text-align: center;" },
            { "CR", "img.top-image",      "Top image",                      "margin-left: auto; margin-right: auto; margin-bottom: 10px; width: 50%;" },
            { "CR", "div.title",          "Title",                          "padding-top: 0.4em; padding-bottom: 0.9em; font-size: 120%; font-weight: bold; text-align: center;" },
            { "CR", "div.message-top",    "Message (top)",                  "padding-top: 0.0em; padding-bottom: 0.0em;" },
            { "CR", "div.message-bottom", "Message (bottom)",               "padding-top: 0.9em; padding-bottom: 0.2em;" },
            { "CR", "div.text-line",      "Line with text",                 "padding-top: 0.4em;" },
            { "CR", "div.blank-line",     "Blank line",                     "padding-top: 0;" },
            { "C-", "span.device-id",     "Device ID",                      "font-size: 120%; font-weight: bold;" },
            { "C-", "span.access-code",   "Access Code",                    "font-size: 130%; font-weight: bold;" },
            { "CR", "div.input-form",     "Input Form",                     "padding-top: 0; padding-bottom: 20em;" },
            { "CR", "div.user-detail-title",      "User Detail Title",    "font-weight: bold; padding-top: 1em; padding-bottom: 0.2em;" },
            { "CR", "div.user-detail-description", "User Detail Description", "padding-top: 0em; padding-bottom: 0.3em; font-size: 90%;" },
            { "CR", "input.user-detail-input", "User Detail Input",         "width: 100%; padding-top: 0.5em; padding-bottom: 0.5em; padding-left: 0.5em; padding-right: 0.5em; font-size: 120%; border:none; border-bottom: 2px solid #D0D0D0;" },
            { "CR", "input.user-detail-input:focus", "User Detail Input Focus", "outline: none; border-bottom: 2px solid #404040; background-color: white;" },
            { "CR", "select.user-detail-list", "User Detail List",          "width: 100%; padding-top: 0.5em; padding-bottom: 0.5em; padding-left: 0.5em; padding-right: 0.5em; font-size: 120%; border:none; border-bottom: 2px solid #D0D0D0;" },
            { "CR", "select.user-detail-list:focus", "User Detail List Focus", "outline: none; border-bottom: 2px solid #404040; background-color: white;" },
            { "CR", "select.user-detail-list.placeholder-shown", "User Detail List Placeholder", "color: #9E9E9E;" },
            { "CR", "select.user-detail-list.placeholder-shown option", "User Detail List Placeholder Options", "color: #000;" },
            { "CR", "label.user-detail-checkbox", "User Detail Checkbox Label", "display: flex; align-items: center; padding-top: 1em; padding-bottom: 0.2em;" },
            { "CR", "input.user-detail-checkbox", "User Detail Checkbox",   "width: 1.4em; height: 1.4em; margin: 0 0.6em 0 0; flex-shrink: 0; accent-color: PrimaryColor;" },
            { "CR", "span.input-field",   "Input Field Span",               "display: block; overflow: hidden;" },
            { "C-", "#input-device-id",   "Device ID Input",                "width: 90%; padding-top: 0.5em; padding-bottom: 0.5em; padding-left: 0.5em; padding-right: 0.5em; font-size: 120%; border:none; border-bottom: 2px solid #D0D0D0;" },
            { "C-", "#input-device-id:focus", "Device ID Input Focus",      "outline: none; border-bottom: 2px solid #404040; background-color: white;" },
            { "C-", "#input-access-code", "Access Code Input",              "width: 90%; margin-top: 0.3em; font-size: 140%; padding-left: 0.5em; padding-right: 0.5em; border:none; border-bottom: 2px solid #D0D0D0;" },
            { "C-", "#input-access-code:focus", "Access Code Input Focus",  "outline: none; border-bottom: 2px solid #404040; background-color: white;" },
            { "-R", "div.button-block-center", "Button block (center)",      "margin-top: 1em; text-align: center;" },
            { "CR", "#submit-button",        "Submit button",    "margin-top: 1.2em; margin-left: 0.3em; color: #fff; background-color: PrimaryColor; height: 36px; line-height: 36px; text-align: center; vertical-align: middle; letter-spacing: .5px; border: none; border-radius: 2px; text-transform: uppercase;" },
            { "CR", "#submit-button:focus",  "Submit button (focused)",       "outline: 0;" },
            { "-R", "#skip-button",          "Skip button",    "margin-top: 1.2em; margin-left: 0.3em; color: #000; background-color: #eee; height: 36px; line-height: 36px; text-align: center; vertical-align: middle; letter-spacing: .5px; border: none; border-radius: 2px; text-transform: uppercase;" },
            { "-R", "#skip-button:focus",    "Skip button (focused)",           "outline: 0;" },
            { "-R", "#start-button",         "Start button",    "margin-top: 2em; color: #fff; background-color: PrimaryColor; height: 36px; line-height: 36px; text-align: center; vertical-align: middle; letter-spacing: .5px; border: none; border-radius: 2px; text-transform: uppercase;" },
            { "CR", ".button1",              "Button (one on line)",            "width: 90%;" },
            { "-R", ".button2",              "Button (two on line)",            "width: 45%;" },
            { "C-", "div.user-block",        "Users List Block", "background-color: AnnotationItemBackgroundColor; box-shadow: 0 1px 2px rgba(0,0,0,0.2); border-radius: 2px; border-bottom: 1px hidden #fff; margin: 0 0 10px 0; padding-top: 8px; padding-bottom: 8px; padding-left: 8px; padding-right: 8px" },
            { "C-", "div.user-date",         "Users List Date",  "width: 100%; text-align: right; font-weight:normal; font-size: 90%; color: gray; margin-top: 0.5em; padding-right: 12px;" },
            { "C-", "div.app-version",       "App Version",      "text-align: center; font-weight:normal; font-size: 90%; color: gray; margin-top: 2em;" }
        };

    public SettingsList host;
    /**
     * The sheet that applyStyles reads and edits; if it is null, the first findRule call throws a
     * NullPointerException.
     */
    public Stylesheet     styleSheet;
    /**
     * Chooses which rows applyStyles keeps. Because applyStyles switches on it, a null value
     * throws NullPointerException on the first row.
     */
    public AccessMode     mode;
    public String         title;
    public String         subtitle;
    public String         message;

    public LanguageList   settings;
    public AnnotationList pageElement;
    public AnnotationList footerElement;

    /**
     * Adds the stylesheet rules which are needed for the current access mode
     * and removes the rules which are not.
     */
    public final void applyStyles( )
    {
        // Rows are handled one at a time and independently; each row's outcome depends only on its
        // flags, the mode and whether findRule returns a rule.
        for ( int i = 0; i < STYLE_RULES.length; ++i )
        {
            // A row with fewer than four strings would throw ArrayIndexOutOfBoundsException on the
            // reads below.
            final String[] c = STYLE_RULES[i];
            final String code = c[0]; // Include flag
            final String name = c[1]; // Style name
            final String desc = c[2]; // Description
            final String attr = c[3]; // Declaration(s)

            // [C-] = include only in CODE_REQUIRED mode
            // [-R] = include only in REGISTER mode
            // [CR] = include in both modes
            // In all other modes every rule is removed

            if ( StringUtils.isNotBlank( name ))  //ignoring empty lines
            {
                // The found rule, or null, decides the action below: null means add it when it is
                // wanted, and non-null means remove it when it is not wanted.
                CssRule r = styleSheet.findRule( name );

                // Worked example: with mode CODE_REQUIRED, the "-R" row #skip-button fails
                // contains("C"), so a rule found for it is removed, while the "CR" row div.title
                // is kept or created. With ANY_DEVICE, both rows reach the default branch and are
                // removed.
                switch ( mode )
                {
                    case REGISTER:
                    {
                        // Passes for "-R" and "CR" rows; a "C-" row such as span.device-id goes to
                        // the removal branch.
                        if ( code.contains( "R" )) // Rule included ?
                        {
                            // Add the rule if none
                            if ( r == null ) {
                                // Only a missing rule is created. A rule that is already present
                                // keeps its current declarations and origin, so running again with
                                // the same mode changes nothing for the kept rows.
                                r = styleSheet.addRule( name, desc, attr, "" );
                                // New rules are tagged with origin "custom", the same tag used for
                                // the blank-selector rules further down.
                                r.origin = "custom";
                            }
                        }
                        else
                        {
                            // Rule excluded: remove it
                            if ( r != null ) {
                                // Removal is done on both the sheet itself and its rulesByName
                                // map. The map is keyed by the found rule's selector rather than
                                // the table text, so neither structure keeps the dropped rule.
                                styleSheet.remove( r );
                                styleSheet.rulesByName.remove( r.selector );
                            }
                        }
                        break;
                    }

                    case CODE_REQUIRED:  // Device ID code (and maybe + access code) input
                    {
                        // Same logic as the REGISTER case but on the "C" flag: "C-" and "CR" rows
                        // are kept or created, and "-R" rows are removed.
                        if ( code.contains( "C" )) // Rule included ?
                        {
                            // Add the rule if none
                            if ( r == null ) {
                                // As in the REGISTER branch, only a missing rule is created, with
                                // the row's description and declarations.
                                r = styleSheet.addRule( name, desc, attr, "" );
                                r.origin = "custom";
                            }
                        }
                        else
                        {
                            // Rule excluded: remove it
                            if ( r != null ) {
                                styleSheet.remove( r );
                                styleSheet.rulesByName.remove( r.selector );
                            }
                        }
                        break;
                    }

                    // Reached for ANY_DEVICE, RESTRICTED_DEVICES, CALCULATOR, FALLING_BLOCKS and
                    // SNAKE: no table rule is added, and each one found is removed.
                    default:
                    {
                        // Rule excluded: remove it
                        if ( r != null ) {
                            styleSheet.remove( r );
                            styleSheet.rulesByName.remove( r.selector );
                        }
                        break;
                    }

                } // switch ( .. )
            }
            else // Empty line: add
            {
                // A row with a blank selector does not go through findRule. A fresh rule with an
                // empty selector is appended on every call, with its scope set to the row's
                // description.
                final CssRule r = new CssRule( "" );
                r.scope = desc;
                r.origin = "custom";
                styleSheet.add( r );
            }

        } // foreach( .. )
    }

}
