/*
 * Turns a page's HTML fragment into a full page document and fills in audio playback details for a
 * page, both through the shared book field. createPage makes two regex passes over div, span and
 * img tags. The first pass cuts whole editor-only divs and unmatched span closings, and the second
 * cuts listed attributes and class names. Each pass records offset ranges and then copies the text
 * around them. addAudio sets a playback state's order, its segment files and an optional auxiliary
 * file.
 */
package page.html;

import app.feed.TextFormat;
import app.captions.MediaItem2;
import app.media3.MediaComposer;
import app.reader2.BookDocument;
import app.reader2.PlaybackMode;
import app.reader2.PlaybackState;
import app.reader2.Section;
import app.util3.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.helpers.AttributesImpl;

public final class PageHtmlBuilder {
    /**
     * Attribute names cut in the second pass, ignoring case; each cut includes the leading
     * whitespace and quoted value. The loop in createPage is bounded by the literal 16, this
     * list's length, so both must change together.
     */
    public static final String[] strippedAttributes = {"aria-label", "aria-describedby", "data-hasqtip", "data-hint", "data-default-languages", "data-languagetipcontent", "data-pagelineage", "data-page", "contenteditable", "recordingmd5", "spellcheck", "min-height", "min-width", "role", "style", "tabindex"};
    /**
     * Class tokens cut from class attributes, ignoring case, each with one following whitespace.
     * The loop bound 35 in createPage equals this list's length.
     */
    public static final String[] strippedClasses = {"bloom-editable", "bloom-page", "cke_contents_ltr", "cke_editable_inline", "cke_editable", "cke_focus", "marginBox", "numberedPage", "position-top", "position-bottom", "split-pane-component-inner", "split-pane-component", "split-pane-resize-shim", "split-pane", "horizontal-percent", "bloom-translationGroup", "A5Portrait", "A5Landscape", "B5Portrait", "A4Landscape", "A4Portrait", "A6Portrait", "A6Landscape", "QuarterLetterPortrait", "QuarterLetterLandscape", "HalfLetterPortrait", "HalfLetterLandscape", "LetterPortrait", "LetterLandscape", "HalfLegalPortrait", "HalfLegalLandscape", "LegalPortrait", "LegalLandscape", "Device16x9Landscape", "Device16x9Portrait"};
    /**
     * Both methods dereference this, so it must be set before either is called.
     */
    public BookDocument book;

    /**
     * Acts only when the section has no metadata. str3 gives the order, arrayList the segment ids,
     * str an auxiliary audio file and str2 its level.
     */
    public final void addAudio(Section section, String str, String str2, String str3, ArrayList arrayList) {
        String str4;
        double parseNumber;
        BookDocument book = this.book;
        PlaybackMode playbackMode2 = PlaybackMode.PLAY_FILE;
        if (section.metadata == null) {
            PlaybackState pageLabel = book.setPageLabel(section.level, "");
            if (StringUtils.isNotBlank(str3)) {
                // Scaled by 1000 and truncated, so a parsed 1.5 gives 1500.
                pageLabel.order = (int) (PlaybackState.parseNumber(str3) * 1000.0d);
            }
            Iterator it = arrayList.iterator();
            while (true) {
                boolean hasNext = it.hasNext();
                // Reset on each pass, so a blank id leaves an empty name that the check below
                // rejects.
                str4 = "";
                if (!hasNext) {
                    break;
                }
                String str5 = (String) it.next();
                if (StringUtils.isNotBlank(str5)) {
                    str4 = TextFormat.concat(str5, ".mp3");
                }
                // Only keep segments whose audio file is known
                if (book.getHintCache().findByKey(str4) != null && StringUtils.isNotBlank(str4)) {
                    // The segment keeps the derived file name and, as its source, the original id.
                    MediaItem2 listItem = new MediaItem2();
                    listItem.fileName = str4;
                    ((ArrayList) pageLabel.getSegments()).add(listItem);
                    listItem.sourceUrl = str5;
                }
            }
            // With no auxiliary file, the mode becomes continue-from-previous only if some
            // existing overlay has an auxiliary label; a null overlay list leaves it as it is.
            if (!StringUtils.isNotBlank(str)) {
                ArrayList arrayList2 = book.overlays;
                if (arrayList2 == null) {
                    return;
                }
                Iterator it2 = arrayList2.iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        return;
                    }
                    if (((PlaybackState) it2.next()).hasAuxLabel()) {
                        pageLabel.mode = PlaybackMode.CONTINUE_FROM_PREVIOUS;
                        return;
                    }
                }
            } else {
                pageLabel.getAuxTiming().fileName = StringUtils.getFileName(str);
                pageLabel.mode = playbackMode2;
                if (StringUtils.isNotBlank(str2) && (parseNumber = PlaybackState.parseNumber(str2)) > 0.0d) {
                    MediaItem2 auxTiming = pageLabel.getAuxTiming();
                    auxTiming.getClass();
                    // Parsed value times 100, truncated and capped at 100: 0.5 gives 50 and 2.0
                    // gives 100. Zero or negative values are ignored.
                    auxTiming.priority = Math.min((int) (parseNumber * 100.0d), 100);
                }
            }
        }
    }

    /**
     * Places head markup str and the cleaned body fragment str2 inside html and body tags, then
     * stores the result as the source of page i.
     */
    public final Section createPage(int i, String str, String str2) {
        String systemProperty = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        sb.append(systemProperty);
        sb.append(str);
        sb.append(systemProperty);
        sb.append("<body class=\"story\">");
        sb.append(systemProperty);
        // Group 1 is the closing slash, group 2 the tag name and group 3 the raw attribute text.
        Matcher matcher = Pattern.compile("<(/?)(div|span|img)(.*?)>").matcher(str2);
        // i2 is where the div being cut starts, i3 the open span depth, i4 the div depth where
        // that cut began (0 when not cutting) and i5 the current div depth.
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        int i5 = 0;
        ArrayList arrayList = new ArrayList();
        // Collect the ranges of editor-only divs and stray span closings to cut out
        while (matcher.find()) {
            boolean isNotBlank = StringUtils.isNotBlank(matcher.group(1));
            String group = matcher.group(2);
            boolean equalsIgnoreCase = group.equalsIgnoreCase("div");
            boolean equalsIgnoreCase2 = group.equalsIgnoreCase("span");
            if (isNotBlank) {
                if (equalsIgnoreCase) {
                    // The div that opened the cut is closing, so everything from its opening tag
                    // to this closing tag becomes one range.
                    if (i4 == i5) {
                        arrayList.add(new Range(i2, matcher.end()));
                        i4 = 0;
                    }
                    i5--;
                } else if (equalsIgnoreCase2) {
                    // A span closing with no span open is cut by itself.
                    if (i3 == 0) {
                        arrayList.add(new Range(matcher.start(), matcher.end()));
                    }
                    i3--;
                }
            } else {
                if (equalsIgnoreCase) {
                    i5++;
                } else if (equalsIgnoreCase2) {
                    i3++;
                }
                AttributesImpl parseXmlAttributes = MediaComposer.parseXmlAttributes(matcher.group(3));
                String value = parseXmlAttributes.getValue("class");
                if (value == null) {
                    value = "";
                }
                parseXmlAttributes.getValue("lang");
                // Tested only outside a cut, so divs nested in a cut div go with it instead of
                // starting new ranges.
                if (equalsIgnoreCase && i4 == 0) {
                    boolean contains = value.contains("bloom-editable");
                    // An editable div is cut unless it is marked visible. A visible one is still
                    // cut if it has box-header-off, and so are label, description, divider and
                    // image-container divs.
                    if (contains && !value.contains("bloom-visibility-code-on")) {
                        contains = true;
                    } else {
                        contains = value.contains("box-header-off");
                    }
                    if (!contains) {
                        if (!value.contains("pageLabel") && !value.contains("pageDescription")) {
                            contains = false;
                        } else {
                            contains = true;
                        }
                    }
                    if (!contains) {
                        contains = value.contains("split-pane-divider");
                    }
                    if (!contains) {
                        contains = value.contains("bloom-imageContainer");
                    }
                    if (contains) {
                        // The depth already counts this div, so its matching close will see i4
                        // equal to i5.
                        i4 = i5;
                        i2 = matcher.start();
                    }
                }
            }
        }
        int i6 = 0;
        StringBuilder sb2 = new StringBuilder();
        Iterator it = arrayList.iterator();
        // Copies the text between ranges, which requires the ranges to be ascending and not
        // overlapping.
        while (it.hasNext()) {
            Range range = (Range) it.next();
            sb2.append(str2.substring(i6, range.start));
            i6 = range.end;
        }
        sb2.append(str2.substring(i6));
        // Drops lines that hold only spaces or tabs.
        String replaceAll = sb2.toString().replaceAll("(?m)^[ \t]*\r?\n", "");
        Pattern compile = Pattern.compile("\\s(\\S+)=\\\"(.*?)\\\"");
        ArrayList arrayList2 = new ArrayList();
        Matcher matcher2 = Pattern.compile("<(/?)(div|span|img)(.*?)>").matcher(replaceAll);
        // Collect the ranges of editor-only attributes and class names to cut out
        while (matcher2.find()) {
            if (!StringUtils.isNotBlank(matcher2.group(1))) {
                int start = matcher2.start(3);
                String group2 = matcher2.group(3);
                if (StringUtils.isNotBlank(group2)) {
                    Matcher matcher3 = compile.matcher(group2);
                    while (matcher3.find()) {
                        String group3 = matcher3.group(1);
                        matcher3.group(2);
                        int i7 = 0;
                        while (true) {
                            if (i7 >= 16) {
                                break;
                            } else if (group3.equalsIgnoreCase(strippedAttributes[i7])) {
                                // Offsets inside the attribute text are shifted by where that text
                                // starts in the whole string.
                                arrayList2.add(new Range(matcher3.start() + start, start + matcher3.end()));
                                break;
                            } else {
                                i7++;
                            }
                        }
                        if (group3.equalsIgnoreCase("class")) {
                            // Splits on whitespace, so class="bloom-page numberedPage foo" loses
                            // "bloom-page " and "numberedPage " and keeps class="foo".
                            Matcher matcher4 = Pattern.compile("(\\S+)(\\s?)").matcher(matcher3.group(2));
                            while (matcher4.find()) {
                                String group4 = matcher4.group(1);
                                int i8 = 0;
                                while (true) {
                                    if (i8 >= 35) {
                                        break;
                                    } else if (group4.equalsIgnoreCase(strippedClasses[i8])) {
                                        int start2 = matcher2.start(3);
                                        // Token offsets are relative to the class value, so the
                                        // value's start and the attribute text's start are added.
                                        int start3 = matcher3.start(2) + start2;
                                        arrayList2.add(new Range(matcher4.start() + start3, start3 + matcher4.end()));
                                        break;
                                    } else {
                                        i8++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        int i9 = 0;
        StringBuilder sb3 = new StringBuilder();
        Iterator it2 = arrayList2.iterator();
        while (it2.hasNext()) {
            Range range2 = (Range) it2.next();
            sb3.append(replaceAll.substring(i9, range2.start));
            i9 = range2.end;
        }
        sb3.append(replaceAll.substring(i9));
        // Removes a class attribute that the token cuts left empty before empty divs are stripped.
        String removeEmptyDivs = StringUtils.removeEmptyDivs(sb3.toString().replaceAll(" class=\"\"", ""));
        sb.append(removeEmptyDivs);
        sb.append(systemProperty);
        sb.append("</body>");
        sb.append(systemProperty);
        sb.append("</html>");
        Section orCreatePage = this.book.getOrCreatePage(i);
        orCreatePage.source = sb.toString();
        // numbered depends on whether the assembled source is blank; only a page that is not
        // numbered is flagged as modified.
        orCreatePage.numbered = StringUtils.isBlank(orCreatePage.source);
        if (!orCreatePage.numbered) {
            orCreatePage.modified = true;
        }
        return orCreatePage;
    }
}
