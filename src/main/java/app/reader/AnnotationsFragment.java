/*
 * Lists the stored annotations of one type (highlights, notes or bookmarks) as an HTML page in a
 * web view and handles the actions chosen from each item's menu. newInstance puts the type into
 * the fragment arguments. onWebViewReady reads every non-deleted annotation, keeps those of that
 * type, sorts them, numbers them with indexAnnotations and has renderPage write the page. Each
 * item's div id and its menu links (I-, E-, S-, D- followed by the number) use the same position
 * that keys annotationsById, so onPageLoaded maps a clicked link back to its annotation. A delete
 * hides the item's div instead of rebuilding the page, which keeps the numbers of the other items
 * valid.
 */
package app.reader;

import app.ui.WebPageFragment;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.FragmentActivity;

import com.bririvan.zh.tov.bible.AppApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.renvaren.app.android.common.components.CustomisedWebView;

import app.annotation.Annotation;
import app.annotation.AnnotationComparator;
import app.annotation.AnnotationHtmlBuilder;
import app.annotation.AnnotationType;
import app.annotation.SortType;
import app.annotations.AnnotationList;
import app.feed.ChapterShareManager;
import app.feed.TextFormat;
import app.html.TextFormatter;
import app.main.DataManager;
import app.main.LocalDataStore;
import app.main.BaseReaderActivity2;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.settings2.ReaderSettings;
import app.captions.SettingsList;
import app.selection.CurrentSelection;
import app.util3.StringUtils;
import app.util3.Translator;

public class AnnotationsFragment extends WebPageFragment {

    /**
     * Maps an item's position in the rendered list to its Annotation. Deleted entries are removed,
     * but the remaining keys are never renumbered.
     */
    public SparseArray annotationsById;
    /**
     * Read lazily from the "type" argument the first time it is needed.
     */
    public AnnotationType annotationType;
    public AnnotationList annotations;
    public SortType sortOrder = SortType.DATE_MODIFIED;
    /**
     * The attached activity; onAttach makes sure it is a BackListener.
     */
    public BackListener listener;
    /**
     * Built in onWebViewReady; renderPage and the share action both depend on it.
     */
    public AnnotationHtmlBuilder htmlWriter;

    public AnnotationsFragment() {

    }

    /**
     * The type travels as the argument "type" and is turned back into an AnnotationType when it is
     * first used.
     */
    public static AnnotationsFragment newInstance(AnnotationType type) {
        AnnotationsFragment fragment = new AnnotationsFragment();

        Bundle bundle = new Bundle();
        bundle.putString("type", type.name);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public final void onPageLoaded(String url) {
        String urlFile = StringUtils.lastPathSegment(url);
        if (urlFile.startsWith("I-")) {
            // The number after the prefix is the item's position; a missing key makes get return
            // null, and the action is then skipped.
            int index = StringUtils.parseDigitsInt(urlFile.substring("I-".length()));
            Annotation annotation = (Annotation)annotationsById.get(index);
            // Opens the annotation's reference through the reader activity reached via the
            // listener's dialog helper payload.
            if (annotation != null) {
                ((BaseReaderActivity2) ((BaseReaderActivity2) listener).getDialogHelper().payload).openRequestedPage(annotation.reference);
            }
        }
        else
        if (urlFile.startsWith("D-")) {
            int index = StringUtils.parseDigitsInt(urlFile.substring("D-".length()));
            Annotation annotation = (Annotation)annotationsById.get(index);
            if (annotation == null) {
                return;
            }
            // Removing the key first makes a repeated delete of the same item return early above.
            annotationsById.remove(index);

            FragmentActivity activity = getActivity();
            if (activity != null) {
                LocalDataStore dataStore = new LocalDataStore(activity, getBookContext());
                ScriptureReference ref = annotation.reference;
                // The reference's prefix names the book and its book name names the document. If
                // either is not found, nothing is deleted from storage, but the item is still
                // dropped from the list and hidden.
                BookModel book = dataStore.settings.findBookByName(ref.prefix);
                BookDocument bookDoc = (book == null ? null : book.sections.findNamed(ref.book));

                if (bookDoc != null) {
                    ((AppApplication) dataStore.appContext).getSpeechHelper().loadBookIfNeeded(book, bookDoc);
                    Section section = bookDoc.findPage(ref.startChapter);
                    // If the page has no cached annotations, they are loaded from the store so the
                    // matching loop below has entries to compare.
                    if ((section.annotations == null) || (section.annotations.isEmpty())) {
                        dataStore.loadPageAnnotations(bookDoc, book, section);
                    }
                    AnnotationList sectionAnnotations = section.getAnnotations();
                    AnnotationType annotationType = annotation.type;
                    Date annotationDate = annotation.date;
                    // Collect the page's annotations of the same type and date, then drop them from the page
                    AnnotationList annotationsToDelete = new AnnotationList();
                    if (annotationDate != null) {
                        for (Annotation item : (ArrayList<Annotation>) sectionAnnotations) {
                            // Every page entry of the same type with exactly the same date goes
                            // with the chosen one, so entries that share a timestamp are deleted
                            // together. The store keeps whole seconds, so dates are compared to the second.
                            if (item.type == annotationType && item.hasDate() && item.date.getTime() / 1000 == annotationDate.getTime() / 1000) {
                                annotationsToDelete.add(item);
                            }
                        }
                        sectionAnnotations.removeAll(annotationsToDelete);
                    } else {
                        // Without a date, only the chosen annotation is removed.
                        annotationsToDelete.add(annotation);
                        sectionAnnotations.removeAll(annotationsToDelete);
                    }
                    section.subtitle = null;
                    dataStore.deleteAnnotations(annotationsToDelete);
                }

                // Removed from the in-memory list only when an activity was available.
                annotations.remove(annotation);
            }
            // Adds the hidden class to the item's div instead of rebuilding the page, so the other
            // items keep their positions.
            webView.runScript("hideAnnotation(" + index + ")");
        }
        else
        if (urlFile.startsWith("E-")) {
            int index = StringUtils.parseDigitsInt(urlFile.substring("E-".length()));
            Annotation annotation = (Annotation)annotationsById.get(index);
            if (annotation != null) {
                ((BaseReaderActivity2) listener).getDialogHelper().openNoteEditor(annotation);
            }
        }
        else
        if (urlFile.startsWith("S-")) {
            int index = StringUtils.parseDigitsInt(urlFile.substring("S-".length()));
            Annotation annotation = (Annotation)annotationsById.get(index);
            if (annotation != null) {
                // The share text is the lines the builder writes for this one annotation, joined
                // with newlines. A blank result shares nothing.
                AnnotationHtmlBuilder writer = htmlWriter;
                ArrayList<String> contents = new ArrayList<>();
                writer.appendAnnotation(contents, annotation);
                String shareText = StringUtils.join("\n", contents);
                if (StringUtils.isNotBlank(shareText)) {
                    ChapterShareManager shareManager = new ChapterShareManager(getActivity(), getBookContext());
                    SettingsList settings = getBookContext().readerSettings.getSettings();
                    // The stored share address and subject settings fill the share manager's
                    // source and cache fields; each defaults to an empty string.
                    shareManager.source = settings.getString("annotation-share-email", "");
                    shareManager.cache = settings.getString("annotation-share-subject", "");
                    Translator translator = Translator.INSTANCE;
                    shareManager.shareText(translator.translate("Share_Via"), shareText);
                }
            }
        }
    }

    @Override
    public final int getExtraBottomPadding() {
        // getArguments must hold "type" here, as set by newInstance.
        if (annotationType == null) {
            annotationType = AnnotationType.fromKey(getArguments().getString("type"));
        }

        // Types with no case below get no extra padding.
        int extraPadding = 0;
        switch (annotationType)
        {
            case HIGHLIGHT:
                extraPadding = 61;
                break;
            case NOTE:
                extraPadding = 62;
                break;
            case BOOKMARK:
                extraPadding = 60;
                break;
        }

        return extraPadding;
    }

    @Override
    public final Rect getContentPadding() {
        // Fixed content insets, given as left, top, right and bottom.
        return new Rect(1, 3, 1, 3);
    }

    @Override
    public final void onWebViewReady() {
        CustomisedWebView webView = this.webView;
        // The page is cleared before rebuilding, so an earlier list is not left showing.
        webView.clear();

        ReaderSession currentBook = getBookContext();
        ArrayList<BookModel> books = currentBook.books;
        // Stops at the first book whose config has bc-allow-long-press-select false, so
        // webView.disableLongPress() runs at most once.
        for (BookModel book : books) {
          if (!book.features.getBoolean("bc-allow-long-press-select")) {
            webView.disableLongPress();
            break;
          }
        }

        // The builder takes the library from the page cache and its asset base URL, which
        // renderPage's image paths rely on.
        DataManager mediaHelper = getPageCache();
        AnnotationHtmlBuilder builder = new AnnotationHtmlBuilder(mediaHelper.getLibrary());
        mediaHelper.setAssetBaseUrl(builder);
        htmlWriter = builder;

        AppApplication application = getAppApplication();
        ReaderSession repository = getBookContext();
        LocalDataStore dataStore = new LocalDataStore(application, repository);
        AnnotationList allAnnotations = new AnnotationList();
        // Reads every annotation not marked deleted; annotations of other types are filtered out
        // below.
        dataStore.readAnnotations(allAnnotations, "SELECT * FROM annotations WHERE deleted = 0");
        AnnotationHtmlBuilder writer = htmlWriter;
        if (annotationType == null) {
            annotationType = AnnotationType.fromKey(getArguments().getString("type"));
        }
        AnnotationType type = annotationType;
        SortType sort = sortOrder;
        AnnotationList typeAnnotations = new AnnotationList();
        for (Annotation annotation : (ArrayList<Annotation>) allAnnotations) {
            if (annotation.type == type) {
                typeAnnotations.add(annotation);
            }
        }
        // Sorts by the current sortOrder, using the writer's reader session as the book context.
        AnnotationComparator comparator = new AnnotationComparator();
        comparator.book = writer.book;
        comparator.sortType = sort;
        Collections.sort(typeAnnotations, comparator);
        annotations = typeAnnotations;
        // indexAnnotations must run after the sort and before renderPage, because both walk the
        // same list in order and the positions have to match.
        indexAnnotations();
        renderPage();
    }

    /**
     * Writes the whole page with htmlWriter and loads it into the web view. It needs
     * onWebViewReady to have set htmlWriter, annotations and annotationType first.
     */
    public final void renderPage() {
        AnnotationHtmlBuilder writer = htmlWriter;
        AnnotationList annotations = this.annotations;
        AnnotationType type = annotationType;
        ReaderSession currentBook = writer.book;

        writer.begin();
        writer.openHead();
        writer.writeCharset();
        writer.writeViewport();
        writer.openStyle();
        writer.addStyleSheet();
        writer.addAnnotationStyles();
        writer.writeLine(".dropbtn { color: gray; border: none; cursor: pointer; }");
        writer.writeLine(".dropbtn:hover, .dropbtn:focus { }");
        // The menu floats on the side opposite to where the text starts: left for right-to-left
        // text, right otherwise.
        writer.writeLine(".dropdown { float: " + (writer.isRightToLeft() ? "left" : "right") + "; position: relative; display: inline-block; }");
        String fontValue;

        ReaderSettings settings = currentBook.readerSettings;
        CurrentSelection font = settings.getCurrentFont();
        // Without a current font, the menu falls back to the system font family.
        fontValue = font != null ? font.getFontFamily() : "system";
        writer.writeLine(".dropdown-content { display: none; position: absolute; " + (writer.isRightToLeft() ? "left" : "right") + ": 12px; font-family: " + fontValue + "; background-color: #f9f9f9; min-width: 160px; box-shadow: 0px 8px 16px 0px rgba(0,0,0,0.2); z-index: 1; }");
        writer.writeLine(".dropdown-content a { color: black; padding: 12px 16px; text-decoration: none; display: block; }");
        writer.writeLine(".dropdown-content a:hover { background-color: #f1f1f1; }");
        writer.writeLine(".show { display: block; }");
        writer.writeLine(".hidden { display: none; }");
        writer.closeStyle();
        writer.closeHead();
        writer.openBody("annotations");
        if (!annotations.isEmpty()) {
            int i = 0;
            String dateFormat = "dd MMM yyyy";
            for (Annotation annotation : (ArrayList<Annotation>) annotations) {
                // This position is both the div id and the key in annotationsById, so the I-, E-,
                // S- and D- links resolve back to this annotation.
                String id = Integer.toString(i);
                writer.writeLine("<div id=\"" + id + "\" class=\"annotation-item-block\">");
                String floatDirection = writer.isRightToLeft() ? "annotation-float-right" : "annotation-float-left";
                String contents;

                switch (annotation.type) {
                    case HIGHLIGHT:
                        // A highlight shows a colour swatch whose class is hlp followed by the
                        // annotation's colour value.
                        writer.writeLine(writer.openBlockTag("annotation-item-color hlp" + annotation.color + " " + floatDirection, null));
                        writer.writeLine("</div>");
                        break;
                    case NOTE:
                        writer.writeLine(writer.openBlockTag("annotation-item-icon " + floatDirection, null));
                        contents = "ic_note_24_black.png";
                        // The night theme swaps in white icons so they stay visible.
                        if (settings.isNightTheme()) {
                            contents = "ic_note_24_white.png";
                        }
                        writer.writeLine("<span>" + "<img src=\"" + writer.imagePath(contents) + "\" />" + "</span>");
                        writer.writeLine("</div>");
                        break;
                    case BOOKMARK:
                        writer.writeLine(writer.openBlockTag("annotation-item-icon " + floatDirection, null));
                        writer.writeLine("<span><img src=\"ic_bookmark_24_red.png\" /></span>");
                        writer.writeLine("</div>");
                        break;
                    default:
                        break;
                }
                // The three-dots menu button sits on the side opposite to the type icon.
                writer.writeLine(writer.openBlockTag("annotation-item-menu " + (writer.isRightToLeft() ? "annotation-float-left" : "annotation-float-right"), null));
                contents = "ic_dots_vertical_24_black.png";
                if (settings.isNightTheme()) {
                    contents = "ic_dots_vertical_24_white.png";
                }
                writer.writeLine("<span onclick=\"onShowDropdownMenu('" + id + "')\" class=\"dropbtn\">" + "<img class=\"dropbtn-image\" src=\"" + writer.imagePath(contents) + "\" />" + "</span>");
                writer.writeLine("<div id=\"menu-" + id + "\" class=\"dropdown-content\">");
                writer.writeLine("  <a " + "href=\"I-" + id + "\">" + Translator.INSTANCE.translate("Annotation_Menu_View") + "</a>");
                if (annotation.type == AnnotationType.NOTE) {
                    writer.writeLine("  <a " + "href=\"E-" + id + "\">" + Translator.INSTANCE.translate("Annotation_Menu_Edit") + "</a>");
                }
                // The share entry appears only when the annotation-share setting is on.
                boolean shareOption = settings.settingsMap.getBoolean("annotation-share");
                if (shareOption) {
                    writer.writeLine("  <a " + "href=\"S-" + id + "\">" + Translator.INSTANCE.translate("Annotation_Menu_Share") + "</a>");
                }
                writer.writeLine("  <a " + "href=\"D-" + id + "\">" + Translator.INSTANCE.translate("Annotation_Menu_Delete") + "</a>");
                writer.writeLine("</div>");
                writer.writeLine("</div>");
                writer.writeLine(writer.openBlockTag("annotation-item-content-block", (String)null));
                ScriptureReference ref = annotation.reference;
                // Annotations without a reference get no book, an empty language and an empty
                // document name for their class names.
                BookModel currentBook2 = (annotation.hasReference() ? currentBook.findBookByName(ref.prefix) : null);
                String lang = (currentBook2 != null ? currentBook2.getBookId() : "");
                String docName = (annotation.hasReference() ? ref.book : "");
                if (annotation.hasReference()) {
                    writer.writeLine(writer.openBlockTag(TextFormatter.classNameFor("annotation-item-reference", lang, docName), null));
                    writer.writeLine(ReaderSession.formatReference(currentBook2, ref, true, true));
                    writer.writeLine("</div>");
                }
                String title = annotation.title;
                if (StringUtils.isNotBlank(title)) {
                    writer.writeLine(writer.openBlockTag(TextFormatter.classNameFor("annotation-item-title", lang, docName), null));
                    writer.writeLine(writer.toHtml(title));
                    writer.writeLine("</div>");
                }
                String text = annotation.text;
                if (StringUtils.isNotBlank(text)) {
                    writer.writeLine(writer.openBlockTag(TextFormatter.classNameFor("annotation-item-text", lang, docName), null));
                    writer.writeLine(writer.toHtml(text));
                    writer.writeLine("</div>");
                }
                writer.writeLine("</div>");
                if (annotation.hasDate()) {
                    writer.writeLine(writer.openBlockTag("annotation-item-date " + (writer.isRightToLeft() ? "annotation-align-left" : "annotation-align-right"), null));
                    Date date = annotation.date;
                    // Dates are shown in the day, short month and year pattern, using the writer's
                    // locale.
                    writer.writeLine(new SimpleDateFormat((String)dateFormat, writer.locale).format(date));
                    writer.writeLine("</div>");
                }
                writer.writeLine("</div>");
                i += 1;
            }
        } else {
            // An empty list shows a translated header and explanation for the current type instead
            // of items.
            String messageHeader = "";
            String messageFootnote = "";
            Translator translator = Translator.INSTANCE;
            switch (type) {
                case NOTE:
                    messageHeader = translator.translate("Annotation_Notes_None");
                    messageFootnote = translator.translate("Annotation_Notes_None_Info");
                    break;
                case HIGHLIGHT:
                    messageHeader = translator.translate("Annotation_Highlights_None");
                    messageFootnote = translator.translate("Annotation_Highlights_None_Info");
                    break;
                case BOOKMARK:
                    messageHeader = translator.translate("Annotation_Bookmarks_None");
                    messageFootnote = translator.translate("Annotation_Bookmarks_None_Info");
                    break;
            }

            writer.writeLine(writer.renderBlock("annotation-message-none", null, messageHeader));
            writer.writeLine(writer.renderBlock("annotation-message-none-info", null, messageFootnote));
        }

        writer.writeLine("<script>");
        writer.writeLine("function onClickItem(e) {");
        writer.writeLine("    var target = e.target;");
        // Text, title and reference divs have no id, so the click climbs to the enclosing item
        // block and opens that item with its I- link.
        writer.writeLine("    while (target.id == '') { target = target.parentNode; }");
        writer.writeLine("    window.location.href = 'I-' + target.id;");
        writer.writeLine("}");
        writer.writeLine("");
        writer.writeLine("els = document.getElementsByTagName('div');");
        writer.writeLine("");
        writer.writeLine("for (var i = 0; i < els.length; i++) {");
        writer.writeLine("    if ((els[i].className.indexOf('annotation-item-text') >= 0) || (els[i].className.indexOf('annotation-item-title') >= 0) || (els[i].className.indexOf('annotation-item-reference') >= 0)) {");
        writer.writeLine("        els[i].addEventListener('click', onClickItem, false);");
        writer.writeLine("    }");
        writer.writeLine("}");
        writer.writeLine("");
        writer.writeLine("function onShowDropdownMenu(id) {");
        writer.writeLine("    var el = document.getElementById(\"menu-\" + id);");
        writer.writeLine("    var isShowing = el.className.indexOf('show') >= 0");
        writer.writeLine("");
        writer.writeLine("    closeDropdownMenus();");
        writer.writeLine("");
        // Opening a menu closes every other menu first, and clicking an open menu's button only
        // closes it.
        writer.writeLine("    if (!isShowing) {");
        writer.writeLine("        el.className = 'dropdown-content show';");
        writer.writeLine("    };");
        writer.writeLine("}");
        writer.writeLine("");
        writer.writeLine("window.onclick = function(event) {");
        // A click anywhere but a menu button or its image closes all menus.
        writer.writeLine("    if (!event.target.matches('.dropbtn') && !event.target.matches('.dropbtn-image')) {");
        writer.writeLine("        closeDropdownMenus();");
        writer.writeLine("   }");
        writer.writeLine("}");
        writer.writeLine("");
        writer.writeLine("function closeDropdownMenus() {");
        writer.writeLine("    var dropdowns = document.getElementsByClassName(\"dropdown-content\");");
        writer.writeLine("");
        writer.writeLine("    for (var i = 0; i < dropdowns.length; i++) {");
        writer.writeLine("        var openDropdown = dropdowns[i];");
        // An open menu's class is 'dropdown-content show', so show is found after the first
        // character and the check succeeds.
        writer.writeLine("        if (openDropdown.className.indexOf('show') > 0) {");
        writer.writeLine("            openDropdown.className = 'dropdown-content';");
        writer.writeLine("        }");
        writer.writeLine("    }");
        writer.writeLine("}");
        writer.writeLine("");
        writer.writeLine("function hideAnnotation(id) {");
        // Appends the hidden class, which the stylesheet above sets to display none.
        writer.writeLine("    document.getElementById(id).className = document.getElementById(id).className + ' hidden';");
        writer.writeLine("}");
        writer.writeLine("</script>");
        writer.closeBody();
        writer.closeHtml();

        String output = writer.output.toString();

        webView.loadHtml(output);
    }

    public final void indexAnnotations() {
        // A fresh map keyed 0 to n-1 in list order. With three annotations, the keys are 0, 1 and
        // 2.
        annotationsById = new SparseArray();
        int i = 0;

        for (Annotation annotation : (ArrayList<Annotation>) annotations) {
            annotationsById.put(i++, annotation);
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // The activity must implement BackListener. Any other activity makes attach throw a
        // ClassCastException with a clearer message.
        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            try {
              this.listener = (BackListener)activity;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(TextFormat.concat(activity, " must implement OnAnnotationsListener"));
            }
        }
    }
}
