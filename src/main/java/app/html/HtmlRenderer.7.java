package app.html;

import app.captions.LanguageList;
import app.captions.ResourceList;
import app.captions.TextDirection;
import app.css.Declarations;
import app.css.CssRule;
import app.css.StyleBlock;
import app.css.Stylesheet;
import app.feed.TextFormat;
import app.io.BaseHtmlWriter;
import app.notes.Note;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.settings2.ReaderSettings;
import app.settings2.ViewerSettings;
import app.util3.StringUtils;
import java.util.ArrayList;
import java.util.List;

public final class HtmlRenderer extends BaseReaderFragment {

    public String chapterVerseLabelCache;
    public String chapterTitleCache;
    public BookModel cachedWordPatternChapter = null;

    /**
     * When false, the span.wj rule is left out of the output.
     */
    public final boolean highlightWords;

    /**
     * Chooses the top margin of #content in the fixed styles.
     */
    public final boolean linkReferences;
    /**
     * When non-null, replaces the body background-color while the styles are written.
     */
    public String backgroundColor;

    public final ReaderSession book;
    public final ReaderSettings settings;

    /**
     * Writes the page CSS into htmlBuffer. Font faces come first, then the settings rules adjusted
     * for direction, size and enabled features, then fixed rules, one set of classes per note,
     * and, in verse-by-verse mode, one rule per extra panel. Besides writing to the buffer, it
     * changes the settings body rule (restored at the end), every note's settings and the
     * verse-by-verse rules in settings.styleSheet.
     */
    public final void appendStyles(StringBuilder htmlBuffer, BookModel bookModel, BookDocument section) {

        // Font faces are written first, ahead of every rule in the buffer.
        appendFontFaces(this.settings.speechSettings, "", htmlBuffer);

        ViewerSettings defaultStyle = bookModel != null ? bookModel.defaultStyle : null;
        // Section flags replace the book default only when section.flags.enabled is false. With a
        // null section or enabled flags, the book default applies. The same test picks the text
        // size at 110.
        ViewerSettings currStyle = (section != null && !section.flags.enabled) ? section.flags : null;
        ViewerSettings style = currStyle != null ? currStyle : defaultStyle;

        Stylesheet stylesheet = this.settings.styleSheet;
        CssRule bodyStyle = stylesheet.findRule("body");

        if (bodyStyle != null && style != null) {
            String s = bodyStyle.declarations.getValue("direction");
            TextDirection currentDirection = TextDirection.fromLabel(s);
            TextDirection newDirection = style.direction;
            // The stylesheet is taken as written for the direction named in its body rule. When
            // that matches the wanted direction, stylesheet stays this.settings.styleSheet and
            // nothing is mirrored.
            if (currentDirection != newDirection) {
                // we need to flip everything!
                stylesheet = new Stylesheet(this.settings.styleSheet);
                for (CssRule rule : stylesheet) {
                    Declarations decs = rule.declarations;
                    // Both paddings are read before either is written, so the swap never reads a
                    // value it has just overwritten. A missing side clears the other one:
                    // padding-left: 10px alone becomes padding-right: 10px with no padding-left.
                    String paddingLeft = decs.getValue("padding-left");
                    String paddingRight = decs.getValue("padding-right");
                    if (paddingRight != null)
                        rule.setDeclaration("padding-left", paddingRight);
                    else
                        rule.removeDeclaration("padding-left");
                    if (paddingLeft != null)
                        rule.setDeclaration("padding-right", paddingLeft);
                    else
                        rule.removeDeclaration("padding-right");
                    // Only the exact strings "left" and "right" swap, since equals is
                    // case-sensitive. Center, justify and any other value stay as they are.
                    String textAlign = decs.getValue("text-align");
                    if (textAlign != null) {
                        if (textAlign.equals("left"))
                            rule.setDeclaration("text-align", "right");
                        else if (textAlign.equals("right"))
                            rule.setDeclaration("text-align", "left");
                    }
                    String floatSide = decs.getValue("float");
                    if (floatSide != null) {
                        if (floatSide.equals("left"))
                            rule.setDeclaration("float", "right");
                        else if (floatSide.equals("right"))
                            rule.setDeclaration("float", "left");
                    }
                }
            }
        }

        String backgroundColorUsed = null;
        // The body rule is looked up again because after a flip, stylesheet is a different object
        // from this.settings.styleSheet. Without a flip it is the same object, so the edits below
        // land on the settings' own body rule.
        bodyStyle = stylesheet.findRule("body");
        if (bodyStyle != null) {
            if (style != null) {
                bodyStyle.setDeclaration("direction", style.direction.label);
                String fontName = bookModel.getFontName(section);
                if (StringUtils.isNotBlank(fontName)) {
                    bodyStyle.setDeclaration("font-family", fontName);
                }
            }
            // backgroundColor overrides the body colour only for this call. The earlier value is
            // kept so that it can be put back at the end.
            if (this.backgroundColor != null) {
                backgroundColorUsed = bodyStyle.declarations.getValue("background-color");
                bodyStyle.setDeclaration("background-color", this.backgroundColor);
            }
            // Display mode 2 drops the body font size here and strips direction declarations at
            // 285.
            if (this.displayMode == 2) {
                bodyStyle.removeDeclaration("font-size");
            }
            else if (bookModel != null) {
                int maxPixels = computeScaledWidth(bookModel, section);
                bodyStyle.setDeclaration("font-size", maxPixels + "px");
                // and adjust line-height to reflect currently chosen language and typeface
                ViewerSettings firstLanguageSettings = this.book.getFirstBook().defaultStyle;
                ViewerSettings thisLanguageSettings = bookModel.defaultStyle;

                int currentTextSize = thisLanguageSettings.maxTextSize;
                if (section != null && !section.flags.enabled) {
                    ViewerSettings style_ = section.flags;
                    currentTextSize = style_.maxTextSize;
                }

                // Scales the line width by this book's text size over the first book's. With
                // maxLineWidth 120, size 24 and first size 20, this gives 144. With 17 over 20 it
                // gives 102, because the cast truncates. A first-book size of 0 makes the double
                // division Infinity or NaN, which casts to Integer.MAX_VALUE or 0.
                int lineHeight = (int)(this.settings.maxLineWidth * ((double)currentTextSize / (double) firstLanguageSettings.maxTextSize));
                // When the result is exactly 120, no line-height is written and any existing
                // declaration is left as it is.
                if (lineHeight != 120) {
                    bodyStyle.setDeclaration("line-height", lineHeight + "%");
                }
            }
        }

        LanguageList availableFontList = this.settings.fontRegistry;

        String preset = this.settings.getPresetName();
        int pane = 1;
        // pane is 2 only in display mode 3 and goes to every main-rule and panel-rule render.
        if (this.displayMode == 3)
            pane = 2;
        Stylesheet mergedStyle = new Stylesheet();
        Stylesheet defaultFontStyle = defaultStyle != null ? defaultStyle.getFontSettings() : null;
        Stylesheet currentFontStyle = currStyle != null ? currStyle.getFontSettings() : null;

        for (CssRule currentRule : stylesheet) {

            // get rule line
            String rule = currentRule.selector;

            // if this feature is the screen UI, ignore it
            boolean isUiStyle = currentRule.isUi();
            // UI rules and rules with a blank selector never reach mergedStyle, so they are not
            // rendered.
            if (isUiStyle || !StringUtils.isNotBlank(rule))
                continue;

            // get the various rules corresponding to this named style
            CssRule defFont = defaultFontStyle != null ? defaultFontStyle.findRule(rule) : null;
            CssRule currentFont = currentFontStyle != null ? currentFontStyle.findRule(rule) : null;
            // A rule is merged only when the default or current font settings have a rule with the
            // same selector. Otherwise the stylesheet rule object itself is added.
            if (currentFont != null || defFont != null) {
                mergedStyle.add(Stylesheet.merge(currentRule, defFont, currentFont));
            }
            else {
                mergedStyle.add(currentRule);
            }
        }

        if (this.displayMode != 1) {

            // we're not showing a selected passage, so remove the "div.selected" rule
            CssRule selectedStyle = mergedStyle.findRule("div.selected");
            if (selectedStyle != null) {
                mergedStyle.remove(selectedStyle);
                mergedStyle.rulesByName.remove(selectedStyle.selector);
            }
        }

        if (!this.highlightWords) {
            // word highlighting is off, so remove the span.wj style
            CssRule jesusStyle = mergedStyle.findRule("span.wj");
            if (jesusStyle != null) {
                mergedStyle.remove(jesusStyle);
                mergedStyle.rulesByName.remove(jesusStyle.selector);
            }
        }

        if (!isFeatureEnabled("audio-highlight-phrase")) {
            // audio highlight phrase is disabled so remove the .highlighting span style
            CssRule highlightStyle = mergedStyle.findRule("highlighting");
            if (highlightStyle != null) {
                mergedStyle.remove(highlightStyle);
                mergedStyle.rulesByName.remove(highlightStyle.selector);
            }
        }

        if (isFeatureEnabled("video-full-screen-width")) {

            // look up the body.whatever rule to copy the margins to the video block
            CssRule bodyModeRule = mergedStyle.findRule("body.".concat(this.viewMode(section)));
            if (bodyModeRule != null) {

                Declarations bodyModeRuleDec = bodyModeRule.declarations;
                String leftMargin = bodyModeRuleDec.getValue("margin-left");
                String rightMargin = bodyModeRuleDec.getValue("margin-right");

                CssRule videoRule = mergedStyle.findRule("div.video-block");
                if (videoRule != null) {
                    if (StringUtils.isNotBlank(leftMargin)) {
                        videoRule.setDeclaration("margin-left", "-" + leftMargin);
                    }
                    if (StringUtils.isNotBlank(rightMargin)) {
                        videoRule.setDeclaration("margin-right", "-" + rightMargin);
                    }
                }
            }
        }

        if (isFeatureEnabled("show-chapter-next-previous-buttons") && this.settings.paneMode == PaneMode.SINGLE_PANE && BookDocument.hasLanguage(section) && !BookDocument.isQuiz(section)) {
            // add 60px to the bottom margin of the body rule
            String styleName = "body.".concat(viewMode(section));
            CssRule origRule = mergedStyle.findRule(styleName);
            if (origRule != null) {
                CssRule newRule = new CssRule(origRule);
                String marginBottom = newRule.declarations.getValue("margin-bottom");
                // The original unit is dropped and px is always written, so a parsed 20 becomes
                // 80px. The copy replaces the original rule in mergedStyle rather than sitting
                // beside it.
                int amt = StringUtils.parseFirstInt(marginBottom);
                amt = amt + 60;
                newRule.setDeclaration("margin-bottom", amt + "px");
                CssRule origRuleAgain = mergedStyle.findRule(styleName);
                if (origRuleAgain != null) {
                    mergedStyle.remove(origRuleAgain);
                    mergedStyle.rulesByName.remove(origRuleAgain.selector);
                }
                mergedStyle.add(newRule);
            }
        }

        // This pass walks stylesheet, not mergedStyle, and it runs after the merge. Rules that
        // mergedStyle took unchanged at 149 are these same objects, so the declarations set here
        // show up when those rules render.
        for (CssRule currentRule : stylesheet) {
            Declarations decs = currentRule.declarations;
            String s = decs.getValue("font-family");
            if (StringUtils.isNotBlank(s)) {
                StyleBlock lookedUp = this.settings.speechSettings.findFont(s);
                if (lookedUp != null) {
                    Declarations e = lookedUp.declarations;
                    String fontLanguage = e.getValue("font-language");
                    if (!StringUtils.isNotBlank(fontLanguage))
                        fontLanguage = "";
                    // font-language-override is written only when the looked-up font has a
                    // non-blank font-language.
                    if (StringUtils.isNotBlank(fontLanguage)) {
                        String str = e.getValue("font-language");
                        if (!StringUtils.isNotBlank(str))
                            str = "";
                        currentRule.setDeclaration("font-language-override", str);
                    }
                    String fontsLefyLogo = e.getValue("font-features");
                    if (!StringUtils.isNotBlank(fontsLefyLogo))
                        fontsLefyLogo = "";
                    if (StringUtils.isNotBlank(fontsLefyLogo)) {

                        // need to render 'font-features' from the settings value
                        // which we read as space separated tag=value pairs
                        // and then write them as "tag" value, comma separated

                        String fontFeatures = e.getValue("font-features");
                        if (!StringUtils.isNotBlank(fontFeatures))
                            fontFeatures = "";
                        String val = "";
                        if (StringUtils.isNotBlank(fontFeatures)) {
                            StringBuilder sb = new StringBuilder();
                            // Turns the space-separated tag=value pairs into CSS form. For
                            // example, "liga=1 kern=0" becomes "liga" 1, "kern" 0, with each tag
                            // in double quotes. Entries that do not split into exactly two parts
                            // on '=' add no tag or value.
                            ArrayList<String> al = StringUtils.splitOn(fontFeatures, ' ', false);
                            for (String a : al) {
                                if (sb.length() > 0)
                                    sb.append(", ");
                                a = a.trim();
                                ArrayList<String> pair = StringUtils.splitOn(a, '=', false);
                                if (pair.size() == 2) {
                                    String key = pair.get(0);
                                    // pad the tag inside the quotes to four characters
                                    while (key.length() < 4) {
                                        key = key.concat(" ");
                                    }
                                    sb.append("\"");
                                    sb.append(key);
                                    sb.append("\" ");
                                    sb.append(pair.get(1));
                                }
                            }
                            val = sb.toString();
                        }
                        // If no entry yields a pair, val stays empty and font-feature-settings is
                        // still set, to an empty string.
                        currentRule.setDeclaration("font-feature-settings", val);
                    }
                }
            }
        }

        for (CssRule currentRule : mergedStyle) {

            String rs = currentRule.render(availableFontList, preset, pane, getRenderContext());

            if (this.displayMode == 2) {
                // remove all references to "direction: [whatever]" from the CSS
                rs = rs.replaceAll("direction:\\s*\\w*;", "");
            }

            if (StringUtils.isNotBlank(rs)) {
                BaseHtmlWriter.appendLine(htmlBuffer, rs);
            }
        }

        // rest of styles
        BaseHtmlWriter.appendLine(htmlBuffer, "img { max-width: 100%; }");
        htmlBuffer.append(".txs { display: inline; }").append(BaseHtmlWriter.LINE_SEPARATOR);

        String lineSep = BaseHtmlWriter.LINE_SEPARATOR;

        switch (com.bumptech.glide.g_2.a(this.displayMode)) {
            case 0:
                htmlBuffer.append("* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }").append(lineSep);
                break;
            case 1:
                htmlBuffer.append(".-epub-media-overlay-active { background-color: #FFFF99; }").append(lineSep);
                break;
            case 2: {

                // Only the book default style decides this, not the section flags used above.
                boolean rightToLeft = bookModel != null && bookModel.defaultStyle.isRightToLeft();

                htmlBuffer.append(lineSep).append("body {").append(lineSep);
                htmlBuffer.append("    margin-left: 0;").append(lineSep);
                htmlBuffer.append("    margin-right: 0;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append("#toolbar-top {").append(lineSep);
                htmlBuffer.append("    background: #FAFAFA;").append(lineSep);
                htmlBuffer.append("    border-bottom: 1px solid #DDD;").append(lineSep);
                htmlBuffer.append("    -moz-box-shadow: 0 5px 5px -5px #CCC;").append(lineSep);
                htmlBuffer.append("    -webkit-box-shadow: 0 5px 5px -5px #CCC;").append(lineSep);
                htmlBuffer.append("    box-shadow: 0 5px 5px -5px #CCC;").append(lineSep);
                htmlBuffer.append("    top: 0px;").append(lineSep);
                htmlBuffer.append("    width: 100%;").append(lineSep);
                htmlBuffer.append("    position: fixed;").append(lineSep);
                htmlBuffer.append("    z-index: 2000;").append(lineSep);
                htmlBuffer.append("    text-align: center;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append("#content {").append(lineSep);
                htmlBuffer.append("    max-width: 800px;").append(lineSep);
                htmlBuffer.append("    height: auto;").append(lineSep);
                htmlBuffer.append("    padding-left: 5%;").append(lineSep);
                htmlBuffer.append("    padding-right: 5%;").append(lineSep);
                // linkReferences raises the top margin of #content from 20px to 80px. The 150px
                // bottom margin stays either way.
                if (this.linkReferences) {
                    htmlBuffer.append("    margin: 80px auto 150px;").append(lineSep);
                }
                else {
                    htmlBuffer.append("    margin: 20px auto 150px;").append(lineSep);
                }
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append("#toolbar-bottom {").append(lineSep);
                htmlBuffer.append("    background: #FAFAFA;").append(lineSep);
                htmlBuffer.append("    border-top: 1px solid #DDD;").append(lineSep);
                htmlBuffer.append("    -moz-box-shadow: 0 -5px 5px -5px #CCC;").append(lineSep);
                htmlBuffer.append("    -webkit-box-shadow: 0 -5px 5px -5px #CCC;").append(lineSep);
                htmlBuffer.append("    box-shadow: 0 -5px 5px -5px #CCC;").append(lineSep);
                htmlBuffer.append("    bottom: 0px;").append(lineSep);
                htmlBuffer.append("    width: 100%;").append(lineSep);
                htmlBuffer.append("    position: fixed;").append(lineSep);
                htmlBuffer.append("    text-align: center;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);


                htmlBuffer.append(".audio-player {").append(lineSep);
                htmlBuffer.append("    padding-top: 20px;").append(lineSep);
                htmlBuffer.append("    padding-bottom: 12px;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                // Navigation class for the top bar
                htmlBuffer.append(".navigation-top {").append(lineSep);
                htmlBuffer.append("    text-align: center;").append(lineSep);
                htmlBuffer.append("    padding-top: 16px;").append(lineSep);
                htmlBuffer.append("    padding-bottom: 10px;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".button {").append(lineSep);
                htmlBuffer.append("    -webkit-border-radius: 4px;").append(lineSep);
                htmlBuffer.append("    -moz-border-radius: 4px;").append(lineSep);
                htmlBuffer.append("    border-radius: 4px;").append(lineSep);
                htmlBuffer.append("    border: solid 1px #CCCCCC;").append(lineSep);
                htmlBuffer.append("    background: #F0F0F0;").append(lineSep);
                htmlBuffer.append("    padding: 2px;").append(lineSep);
                htmlBuffer.append("    margin-left: 2px;").append(lineSep);
                htmlBuffer.append("    margin-right: 2px;").append(lineSep);
                htmlBuffer.append("    text-decoration: none;").append(lineSep);
                htmlBuffer.append("    color: #808080;").append(lineSep);
                htmlBuffer.append("    font-family: Arial, Helvetica, sans-serif;").append(lineSep);
                htmlBuffer.append("    font-weight: bold;").append(lineSep);
                htmlBuffer.append("    cursor: pointer;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".button:hover {").append(lineSep);
                htmlBuffer.append("    background: #DDDDDD;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".button a:link, .button a:visited {").append(lineSep);
                htmlBuffer.append("    text-decoration: none;").append(lineSep);
                htmlBuffer.append("    color: #808080;").append(lineSep);
                htmlBuffer.append("\t   font-weight: bold;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                // selectable text class
                htmlBuffer.append(".selectable {").append(lineSep);
                htmlBuffer.append("    cursor: pointer;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".txs.selected:hover {").append(lineSep);
                htmlBuffer.append("    background-color: #FFFF20;").append(lineSep);
                htmlBuffer.append("    cursor: pointer;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".txs.selected {").append(lineSep);
                htmlBuffer.append("    background-color: #FFFF99;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".txs:hover {").append(lineSep);
                htmlBuffer.append("    background-color: #EEEEEE;").append(lineSep);
                htmlBuffer.append("    cursor: pointer;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".tooltipster-theme {").append(lineSep);
                htmlBuffer.append("    border-radius: 5px;").append(lineSep);
                htmlBuffer.append("    background: #fff;").append(lineSep);
                htmlBuffer.append("    box-shadow: 0px 0px 14px rgba(0,0,0,0.3);").append(lineSep);
                htmlBuffer.append("    color: #2c2c2c;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);
                htmlBuffer.append(".tooltipster-theme .tooltipster-content {").append(lineSep);
                htmlBuffer.append("    font-family: font1, 'Arial', sans-serif;").append(lineSep);
                htmlBuffer.append("    font-size: 15px;").append(lineSep);
                htmlBuffer.append("    line-height: 16px;").append(lineSep);
                htmlBuffer.append("    padding: 8px 10px;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);


                htmlBuffer.append("#book-selector {").append(lineSep);
                htmlBuffer.append("    -webkit-border-radius: 4px;").append(lineSep);
                htmlBuffer.append("    -moz-border-radius: 4px;").append(lineSep);
                htmlBuffer.append("    border-radius: 4px;").append(lineSep);
                htmlBuffer.append("    border: solid 1px #CCCCCC;").append(lineSep);
                htmlBuffer.append("    background: #F0F0F0;").append(lineSep);
                htmlBuffer.append("    padding: 2px;").append(lineSep);
                // The book and chapter selector margins mirror each other, and both swap sides
                // when the text runs right to left.
                if (rightToLeft) {
                    htmlBuffer.append("    margin-left: 2px;").append(lineSep);
                    htmlBuffer.append("    margin-right: 12px;").append(lineSep);
                } else {
                    htmlBuffer.append("    margin-left: 12px;").append(lineSep);
                    htmlBuffer.append("    margin-right: 2px;").append(lineSep);
                }
                htmlBuffer.append("    text-decoration: none;").append(lineSep);
                htmlBuffer.append("    color: #808080;").append(lineSep);
                htmlBuffer.append("    font-weight: bold;").append(lineSep);
                htmlBuffer.append("    cursor: pointer;\t").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append("#book-selector a {").append(lineSep);
                htmlBuffer.append("    text-decoration:none;").append(lineSep);
                htmlBuffer.append("    color: inherit;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append("#book-selector:hover {").append(lineSep);
                htmlBuffer.append("    background-color: #DDDDDD;").append(lineSep);
                htmlBuffer.append("    cursor: pointer;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append("#chapter-selector {").append(lineSep);
                htmlBuffer.append("    -webkit-border-radius: 4px;").append(lineSep);
                htmlBuffer.append("    -moz-border-radius: 4px;").append(lineSep);
                htmlBuffer.append("    border-radius: 4px;").append(lineSep);
                htmlBuffer.append("    border: solid 1px #CCCCCC;").append(lineSep);
                htmlBuffer.append("    background: #F0F0F0;").append(lineSep);
                htmlBuffer.append("    padding: 2px;").append(lineSep);
                if (rightToLeft) {
                    htmlBuffer.append("    margin-left: 12px;").append(lineSep);
                    htmlBuffer.append("    margin-right: 2px;").append(lineSep);
                } else {
                    htmlBuffer.append("    margin-left: 2px;").append(lineSep);
                    htmlBuffer.append("    margin-right: 12px;").append(lineSep);
                }
                htmlBuffer.append("    text-decoration: none;").append(lineSep);
                htmlBuffer.append("    color: #808080;").append(lineSep);
                htmlBuffer.append("    font-weight: bold;").append(lineSep);
                htmlBuffer.append("    cursor: pointer;\t").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append("#chapter-selector a {").append(lineSep);
                htmlBuffer.append("    text-decoration:none;").append(lineSep);
                htmlBuffer.append("    color: inherit;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append("#chapter-selector:hover {").append(lineSep);
                htmlBuffer.append("    background-color: #DDDDDD;").append(lineSep);
                htmlBuffer.append("    cursor: pointer;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append("#book-menu {").append(lineSep);
                htmlBuffer.append("    position: absolute;").append(lineSep);
                htmlBuffer.append("    visibility: hidden;").append(lineSep);
                htmlBuffer.append("    overflow: auto;").append(lineSep);
                htmlBuffer.append("    border: 1px solid #D0D0D0;").append(lineSep);
                htmlBuffer.append("    background-color: #F9F9F9;").append(lineSep);
                htmlBuffer.append("    padding: 5px;").append(lineSep);
                htmlBuffer.append("    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;").append(lineSep);
                htmlBuffer.append("    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;").append(lineSep);
                htmlBuffer.append("    box-shadow: 2px 2px 5px 0px #e0e0e0;").append(lineSep);
                htmlBuffer.append("    z-index: 999;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append("#chapter-menu {").append(lineSep);
                htmlBuffer.append("    position: absolute;").append(lineSep);
                htmlBuffer.append("    visibility: hidden;").append(lineSep);
                htmlBuffer.append("    overflow: auto;").append(lineSep);
                htmlBuffer.append("    border: 1px solid #D0D0D0;").append(lineSep);
                htmlBuffer.append("    background-color: #F9F9F9;").append(lineSep);
                htmlBuffer.append("    padding: 5px;").append(lineSep);
                htmlBuffer.append("    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;").append(lineSep);
                htmlBuffer.append("    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;").append(lineSep);
                htmlBuffer.append("    box-shadow: 2px 2px 5px 0px #e0e0e0;").append(lineSep);
                htmlBuffer.append("    z-index: 999;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".book-menu-item {").append(lineSep);
                htmlBuffer.append("    color: black;").append(lineSep);
                htmlBuffer.append("    padding-left: 6px;").append(lineSep);
                htmlBuffer.append("    padding-right: 6px;").append(lineSep);
                htmlBuffer.append("    padding-top: 4px;").append(lineSep);
                htmlBuffer.append("    padding-bottom: 4px;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".book-menu-item a {").append(lineSep);
                htmlBuffer.append("    text-decoration:none;").append(lineSep);
                htmlBuffer.append("    color: inherit;").append(lineSep);
                htmlBuffer.append("    width: 100%;").append(lineSep);
                htmlBuffer.append("    display: block;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".book-menu-item:hover {").append(lineSep);
                htmlBuffer.append("    background-color: #EEEEEE;").append(lineSep);
                htmlBuffer.append("    cursor: pointer;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".chapter-table {").append(lineSep);
                htmlBuffer.append("    table-layout: fixed;").append(lineSep);
                htmlBuffer.append("    width: 100%;").append(lineSep);
                htmlBuffer.append("    border: none;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".chapter-menu-cell {").append(lineSep);
                htmlBuffer.append("    padding-left: 2px;").append(lineSep);
                htmlBuffer.append("    padding-right: 2px;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".chapter-menu-item {").append(lineSep);
                htmlBuffer.append("    text-align: center;").append(lineSep);
                htmlBuffer.append("    color: black;").append(lineSep);
                htmlBuffer.append("    background-color: #EEEEEE;").append(lineSep);
                htmlBuffer.append("    width: 100%;").append(lineSep);
                htmlBuffer.append("    display: block;").append(lineSep);
                htmlBuffer.append("    border: 1px solid #E0E0E0;").append(lineSep);
                htmlBuffer.append("    padding: 6px 0px 6px 0px;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".chapter-menu-item a {").append(lineSep);
                htmlBuffer.append("    text-decoration:none;").append(lineSep);
                htmlBuffer.append("    color: inherit;").append(lineSep);
                htmlBuffer.append("    width: 100%;").append(lineSep);
                htmlBuffer.append("    display: block;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".chapter-menu-item:hover {").append(lineSep);
                htmlBuffer.append("    background-color: #DDDDDD;").append(lineSep);
                htmlBuffer.append("    cursor: pointer;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".intro-menu-item {").append(lineSep);
                htmlBuffer.append("    color: black;").append(lineSep);
                htmlBuffer.append("    background-color: #EEEEEE;").append(lineSep);
                htmlBuffer.append("    text-align: center;").append(lineSep);
                htmlBuffer.append("    border: 1px solid #E0E0E0;").append(lineSep);
                htmlBuffer.append("    padding: 4px 6px 4px 6px;").append(lineSep);
                htmlBuffer.append("    margin: 2px 2px 2px 4px;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".intro-menu-item a {").append(lineSep);
                htmlBuffer.append("    text-decoration:none;").append(lineSep);
                htmlBuffer.append("    color: inherit;").append(lineSep);
                htmlBuffer.append("    width: 100%;").append(lineSep);
                htmlBuffer.append("    display: block;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

                htmlBuffer.append(".intro-menu-item:hover {").append(lineSep);
                htmlBuffer.append("    background-color: #DDDDDD;").append(lineSep);
                htmlBuffer.append("    cursor: pointer;").append(lineSep);
                htmlBuffer.append("}").append(lineSep);

            }
            break;
        }

        addStyle(".icon-launch { height: 40px; width: 28px; margin-left: 2px; margin-right: 2px; }");
        addStyle(".float-left { float: left; overflow:hidden; }");
        addStyle(".float-right { float: right; overflow:hidden; }");
        addStyle(".plan-close-icon { height:30px; width:18px; margin-left:2px; margin-right:2px; }");
        addStyle(".icon-left { position: absolute; left:6px; }");
        addStyle(".icon-right { position: absolute; right:6px; }");

        htmlBuffer.append("").append(lineSep);
        htmlBuffer.append(".video-container").append(" { position:relative; height:0; overflow:hidden; background-size:contain; background-repeat:no-repeat; background-position:center; }").append(lineSep);
        // Percentage padding is measured against the width, and 56.25% is 9/16. A 480px-wide
        // container is therefore 270px tall, a 16:9 box that the absolutely positioned children
        // fill.
        htmlBuffer.append(".video-16-9 { padding-bottom:56.25%; }").append(lineSep);
        htmlBuffer.append(".video-youtube { padding-top:0px; }").append(lineSep);
        htmlBuffer.append(".video-vimeo { padding-top:0px; }").append(lineSep);
        // Adds 16px to the 16:9 height and shrinks and shifts the background by 16px and 8px,
        // which leaves an 8px inset on every side.
        htmlBuffer.append(".video-jesus { padding-top:0px; padding-bottom: calc(56.25% + 16px); background-position: 8px 8px; background-size: calc(100% - 16px);}").append(lineSep);
        htmlBuffer.append(".video-container iframe, .video-container object, .video-container embed { position:absolute; top:0; left:0; width:100%; height:100%; }").append(lineSep);
        htmlBuffer.append(".video-container video { position:absolute; top:0; left:0; width:100%; height:100%; }").append(lineSep);
        htmlBuffer.append(".video-container img { max-height:100%; max-width:100%; width:18%; height:auto; position:absolute; top:0; bottom:0; left:0; right:0; margin:auto; opacity:0.8; }").append(lineSep);
        htmlBuffer.append("").append(lineSep);
        htmlBuffer.append("@media (min-width: 500px) {").append(lineSep);
        htmlBuffer.append("    div.video-block {").append(lineSep);
        htmlBuffer.append("        max-width: 480px;").append(lineSep);
        htmlBuffer.append("        margin-left: auto;").append(lineSep);
        htmlBuffer.append("        margin-right: auto;").append(lineSep);
        htmlBuffer.append("    }").append(lineSep);
        htmlBuffer.append("}").append(lineSep);
        htmlBuffer.append("span.footnote > a:link { text-decoration: none; }").append(lineSep);
        htmlBuffer.append("ruby.chord { ruby-align: start; line-height: 2.2; }").append(lineSep);
        htmlBuffer.append("div.chord-line.top-spacing { padding-top: 24px; }").append(lineSep);

        htmlBuffer.append(".collapsible-button { cursor: pointer; padding: 10px; width: 100%; border: none; text-align: left; outline: none; }").append(lineSep);
        // In Java source, '\\002B' yields the CSS escape \002B, the plus sign. At 619, \2212 is
        // the minus sign, and it replaces the plus while .active is set.
        htmlBuffer.append(".collapsible-button:after { content: '\\002B'; color: white; font-weight: bold; float: right; margin-left: 5px; }").append(lineSep);
        htmlBuffer.append(".active:after { content: '\\2212'; }").append(lineSep);
        // max-height 0 with overflow hidden keeps the element collapsed. The transition animates a
        // max-height set elsewhere.
        htmlBuffer.append(".collapsible-element { padding: 0; max-height: 0; overflow: hidden; transition: max-height 0.2s ease-out; }")
                .append(lineSep);

        ReaderSettings pentaPref = this.book.settings2;
        LanguageList pentaFonts = pentaPref.fontRegistry;
        String pentaPPnew = pentaPref.getPresetName();

        for (Note note : this.book.getAnnotations()) {
            String resourceId = note.id;

            // A note without settings gets an empty Stylesheet assigned here, and that change
            // stays on the note.
            if (note.settings == null) {
                note.settings = new Stylesheet();
            }

            Stylesheet styles = note.settings;
            // getOrCreateRule adds the .title rule to the note's styles even though the rule is
            // only read here.
            String fontName = styles.getOrCreateRule(".title").declarations.getValue("font-family");
            // bodyStyle is null when no body rule exists; then there is no fallback. The fallback
            // font may be the one set at 92.
            if (StringUtils.isBlank(fontName) && bodyStyle != null) {
                fontName = bodyStyle.declarations.getValue("font-family");
            }
            if (StringUtils.isNotBlank(fontName)) {
                // generate .resource-xxxx-title class and add to end of style
                String fontFamily = androidx.concurrent.futures.a_2.j("font-family: ", fontName);
                // Class names embed the note id as is, so id abc gives .resource-abc-title and
                // .resource-abc-collapsible-button.
                htmlBuffer.append(".resource-" + resourceId + "-title { " + fontFamily + " }");
                htmlBuffer.append(lineSep);

                htmlBuffer.append(".resource-" + resourceId + "-collapsible-button { " + fontFamily + " }");
                htmlBuffer.append(lineSep);
            }

            CssRule contentRule = styles.getOrCreateRule(".content");
            // The content rule is always emitted, even with no declarations, using pane 1 rather
            // than the pane chosen above. It takes the fonts and preset from book.settings2, not
            // this.settings.
            String ns = contentRule.declarations.render(pentaFonts, pentaPPnew, 1);
            htmlBuffer.append(".resource-" + resourceId + "-content { " + ns + " }");
            htmlBuffer.append(lineSep);

        }


        // if "verse by verse" mode
        if (this.settings.paneMode == PaneMode.VERSE_BY_VERSE) {
            if (bookModel != null) {

                List<BookModel> panels = this.book.getPanels();
                // Starts at index 1, so the first panel gets no verse-by-verse rule. Each later
                // panel gets its own numbered div.verse-by-verse- rule.
                for (int panelIndex = 1; panelIndex < panels.size(); panelIndex++) {
                    BookModel panel = panels.get(panelIndex);
                    String cssLine = TextFormat.withNumber(panelIndex, "div.verse-by-verse-");
                    // The rule lives in this.settings.styleSheet, so it persists between calls.
                    // Its font-family, font-size and direction are overwritten on each call, but a
                    // font-family from an earlier call stays if no font name is found now.
                    CssRule cssRule = this.settings.styleSheet.getOrCreateRule(cssLine);
                    String label = section != null ? section.pageLabel : null;
                    ResourceList sections = panel.sections;
                    BookDocument panelSection = sections.findNamed(label);
                    ViewerSettings ltd = panel.defaultStyle;
                    String fontName = panel.getFontName(panelSection);
                    // When the panel has no font name, the selector of the first speech-settings
                    // font is used, provided there is one.
                    if (StringUtils.isBlank(fontName)) {
                        if (!this.settings.speechSettings.isEmpty()) {
                            fontName = this.settings.speechSettings.first().selector;
                        }
                    }
                    if (StringUtils.isNotBlank(fontName)) {
                        cssRule.setDeclaration("font-family", fontName);
                    }
                    int ts = bookModel.defaultStyle.textSize;
                    // The panel text size is expressed as a percentage of the current book's size.
                    // Panel 18 over book 12 gives 150%, and 10 over 12 gives 83% after truncation.
                    int ps = (int) ((double) ltd.textSize * 100.0 / (double) ts);
                    cssRule.setDeclaration("font-size", ps + "%");
                    cssRule.setDeclaration("direction", ltd.direction.label);
                    // Panel rules are appended after the note classes, so they come last in the
                    // CSS. They render with the same font list, preset and pane as the main rules.
                    String s = cssRule.render(availableFontList, preset, pane, getRenderContext());
                    htmlBuffer.append(s);
                    htmlBuffer.append(lineSep);
                }
            }
        }

        // put back the body background color replaced above
        if (backgroundColorUsed != null && bodyStyle != null)
            bodyStyle.setDeclaration("background-color", backgroundColorUsed);

    }
}
