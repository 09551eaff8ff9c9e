/*
 * Builds the HTML pieces of annotation pages on top of TextFormatter: the page head, stylesheets,
 * font faces and per-book text styles for annotation items. It also builds the plain text shown
 * for an annotation or for a labelled verse range. The constructor reads the session's settings
 * once, and the later methods read book.readerSettings again and write through the inherited
 * writeLine, openStyle and closeStyle. appendAnnotation and appendItemText fill caller-owned
 * objects with plain strings rather than writing HTML, and toHtml turns such text into HTML-ready
 * form.
 */
package app.annotation;

import app.html.TextFormatter;

import app.captions.LanguageList;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Locale;

import app.markup.MarkerType;
import app.markup.MarkupStyleMap;
import app.assistant.ContentsRegistry;
import app.css.CssRule;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ContentEntry;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.reader2.VerseRange;
import app.settings2.ReaderSettings;
import app.settings2.ViewerSettings;
import app.util3.StringUtils;
import search.Label;

public final class AnnotationHtmlBuilder extends TextFormatter {


  /**
   * Fixed layout rules for floating and aligning item blocks, written after the per-book rules by
   * addAnnotationStyles.
   */
  public static final String[] ANNOTATION_CSS = {".annotation-float-left { float: left; overflow:hidden; }", ".annotation-float-right { float: right; overflow:hidden; }", ".annotation-align-left { text-align: left; }", ".annotation-align-right { text-align: right; }", ".annotation-item-content-block { overflow:hidden; margin-left: 4px; margin-right: 4px; }",};

  public final ReaderSession book;
  /**
   * Read once from the feature flags; isRightToLeft treats the value 1 as right-to-left.
   */
  public final int layoutDirection;
  public final Locale locale2;


  public AnnotationHtmlBuilder(ReaderSession book) {
    this.book = book;
    locale2 = Locale.getDefault();
    layoutDirection = book.readerSettings.featureFlags.getInt(0, "layout-direction");
  }

  /**
   * Appends up to three strings to items in a fixed order: the formatted reference, then the
   * title, then the text, each only when present or non-blank. The book model is looked up by the
   * reference prefix and passed to formatReference as found.
   */
  public final void appendAnnotation(ArrayList items, Annotation annotation) {
    if (annotation.hasReference()) {
      final ScriptureReference scriptureReference = annotation.reference;
      BookModel bookModel = book.findBookByName(scriptureReference.prefix);
      String reference = ReaderSession.formatReference(
              bookModel,
              scriptureReference,
              true,
              true
      );
      items.add(reference);
    }
    if (StringUtils.isNotBlank(annotation.title)) {
      items.add(annotation.title);
    }
    if (StringUtils.isNotBlank(annotation.text)) {
      items.add(annotation.text);
    }
  }

  /**
   * Sets each label's title to the plain text of the section entries that fall in the label's
   * verse range, joined with single spaces. Entries are walked in order: each "v" entry starts a
   * new current verse, and each following entry is taken while that verse covers the target.
   * Entries before the first verse marker are skipped because currentVerse is still null.
   */
  public final void appendItemText(Section section, ContentsRegistry list) {
    for (Object item : list) {
      final Label label = (Label) item;
      final VerseRange target = new VerseRange(label.key);
      MarkupStyleMap styles = book.readerSettings.tagRules;
      StringBuilder sb = new StringBuilder();
      VerseRange currentVerse = null;
      for (Object entry : section.getEntries()) {
        final ContentEntry t = (ContentEntry) entry;
        if (t.type.equals("v")) {
          currentVerse = new VerseRange(t.value);
        }
        if (currentVerse != null && currentVerse.covers(target)) {
          final AbstractCollection marks = styles.getElements(t.type);
          if (StringUtils.isNotBlank(t.content)) {
            // headings and titles are not part of the item text
            if (marks.contains(MarkerType.SECTION_HEADING) || marks.contains(MarkerType.MAJOR_TITLE)) {
              continue;
            }
            if (sb.length() > 0) {
              sb.append(" ");
            }
            sb.append(toPlainText(t.content));
          }
        }
      }
      // A label whose range matches no verse gets an empty title.
      label.title = sb.toString();
    }
  }

  public final boolean isRightToLeft() {
    return layoutDirection == 1;
  }

  /**
   * Text with no "~" and no line breaks is returned unchanged; for example, "a~b\nc" becomes "a",
   * then spaceEntity, then "b<br/>c".
   */
  public final String toHtml(String s) {
    if (s.contains("~")) {
      // spaceEntity is used as a regex replacement, so any "$" or "\" in it is interpreted
      // rather than copied.
      s = s.replaceAll("~", spaceEntity);
    }
    // line breaks become <br/>
    s = s.replaceAll("\\r?\\n", "<br/>");
    return s;
  }

  /**
   * For every book, writes the three item rules with the book's default style. It then writes the
   * same three rules again for each section whose flags are not enabled, using that section's own
   * flags, after the book's rules.
   */
  public final void addAnnotationStyles() {
    final LanguageList fontRegistry = book.readerSettings.fontRegistry;
    final String presetName = book.readerSettings.getPresetName();
    final ArrayList<BookModel> books = book.books;
    for (BookModel bookModel : books) {
      final ViewerSettings styleData = bookModel.defaultStyle;
      addStyleRule("div.annotation-item-reference", fontRegistry, presetName, bookModel, null, styleData);
      addStyleRule("div.annotation-item-title", fontRegistry, presetName, bookModel, null, styleData);
      addStyleRule("div.annotation-item-text", fontRegistry, presetName, bookModel, null, styleData);
      ArrayList sections = bookModel.sections;
      for (Object item : sections) {
        final BookDocument document = (BookDocument) item;
        final ViewerSettings flags = document.flags;
        if (!flags.enabled) {
          addStyleRule("div.annotation-item-reference", fontRegistry, presetName, bookModel, document, flags);
          addStyleRule("div.annotation-item-title", fontRegistry, presetName, bookModel, document, flags);
          addStyleRule("div.annotation-item-text", fontRegistry, presetName, bookModel, document, flags);
        }
      }
    }
    // fixed layout rules for annotation items
    int index = AnnotationHtmlBuilder.ANNOTATION_CSS.length;
    for (int i = 0; i < index; i++) {
      writeLine(AnnotationHtmlBuilder.ANNOTATION_CSS[i]);
    }
  }

  /**
   * Writes font faces and style rules straight to the output with no surrounding style element;
   * appendFontFaces and appendStyleSheet are the wrapped forms.
   */
  public final void addStyleSheet() {
    final ReaderSettings preferences = book.readerSettings;
    writeFontFaces(preferences.speechSettings, "", output);
    writeStyleRules();
  }

  /** The app stylesheet's rules for pages (blank selectors and UI rules are left out). */
  private void writeStyleRules() {
    final ReaderSettings preferences = book.readerSettings;
    final LanguageList fontRegistry = preferences.fontRegistry;
    final String presetName = preferences.getPresetName();
    // The weight argument is 2 when format is 3 and 1 otherwise, the same choice
    // appendCustomStyles makes.
    final int fontWeight = (format == 3) ? 2 : 1;

    final ArrayList styleSheet = preferences.styleSheet;
    for (Object aStyleSheet : styleSheet) {
      final CssRule rule = (CssRule) aStyleSheet;
      if (StringUtils.isBlank(rule.selector) || rule.isUi()) continue;
      // render the rule with the font registry and preset
      final String css = rule.render(fontRegistry, presetName, fontWeight, clearScratch());
      writeLine(css);
    }
  }

  /** Opens the head of a popup page: charset and viewport. */
  public final void appendHead() {
    openHead();
    writeCharset();
    writeViewport();
  }

  /** The app stylesheet's rules, in a style element of their own. */
  public final void appendStyleSheet() {
    openStyle();
    writeStyleRules();
    closeStyle();
  }

  /** The font faces of the app's fonts, in a style element of their own. */
  public final void appendFontFaces() {
    openStyle();
    writeFontFaces(book.readerSettings.speechSettings, "", output);
    closeStyle();
  }

  /** The rules of the annotation items (each book's text style and the fixed layout rules). */
  public final void appendNoteStyles() {
    addAnnotationStyles();
  }

  /**
   * The configuration's custom style definitions, as the quiz page writes them: blank selectors
   * and "ui." selectors are left out.
   */
  public final void appendCustomStyles() {
    final ReaderSettings preferences = book.readerSettings;
    final LanguageList fontRegistry = preferences.fontRegistry;
    final String presetName = preferences.getPresetName();
    // Unlike writeStyleRules, which reads styleSheet and skips rules by isUi, this reads
    // styleDefinitions and skips rules by the "ui." selector prefix.
    for (Object item : preferences.styleDefinitions) {
      final CssRule rule = (CssRule) item;
      if (StringUtils.isNotBlank(rule.selector) && !rule.selector.startsWith("ui.")) {
        writeLine(rule.render(fontRegistry, presetName, (format == 3) ? 2 : 1, clearScratch()));
      }
    }
  }
}
