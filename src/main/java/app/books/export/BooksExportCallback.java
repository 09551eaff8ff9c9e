/*
 * Handles the reply to a books request for one Bible. Failures and errors are logged and passed on
 * to the listener. On success it reads the parsed books from the request builder's list and adds a
 * new collection to the exporter's reader session. It names the collection, adds one section per
 * book with its chapter pages, and writes the collection as XML through the exporter's file cache.
 * Finally it hands the new collection's book id to the listener.
 */
package app.books.export;

import app.annotations.AnnotationList;
import app.bible.model.BibleMetadata;
import app.bible.model.Book;
import app.bible.model.Chapter;
import app.captions.ReadingState;
import app.captions.MediaItem2;
import app.captions.ResourceList;
import app.captions.SettingsList;
import app.captions.Translation;
import app.captions.TranslationList;
import app.config.MetadataKey;
import app.feed.ChapterShareManager;
import app.feed.TextFormat;
import app.html.XmlBookWriter;
import app.media2.LazyError;
import app.network.AppUtils;
import app.network2.ApiRequestBuilder;
import app.network2.ResponseCallback;
import app.notes.NamedToggle;
import app.plan.Schedule;
import app.reader2.BibleBooks;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.BookType;
import app.reader2.ContentGroup;
import app.reader2.ReaderSession;
import app.settings.SettingsProvider;
import app.settings2.ContentTab;
import app.settings2.DefaultSettings;
import app.ui4.FileManager;
import app.util3.StringUtils;
import app.util3.Translator;
import android.util.Log;
import java.util.ArrayList;
import java.util.List;
import app.selection.CurrentSelection;
import writingsystem.SelectionItem;
import fields.FieldKey;
import app.media.MediaRef;

public final class BooksExportCallback implements ResponseCallback {
    /**
     * Supplies three things used in the success path: the session being edited (`source`), the
     * collection folder path (`buildChapterUrl`) and the file writer (`cache`).
     */
    public final ChapterShareManager exporter;
    public final BibleListCallback listener;
    public final BibleMetadata collectionInfo;
    /**
     * The success handler reads the returned books from this builder's `songs` list, so the
     * request must have filled that list before the callback runs.
     */
    public final ApiRequestBuilder response;
    /**
     * The Bible id from the constructor. It is used in every log line, stored as the new
     * collection's `activeSection` and built into the fallback title and abbreviation.
     */
    public final int requestId;

    public BooksExportCallback(ChapterShareManager exporter, ApiRequestBuilder response, int bibleId, BibleListCallback listener, BibleMetadata bibleInfo) {
        this.exporter = exporter;
        this.response = response;
        this.requestId = bibleId;
        this.listener = listener;
        this.collectionInfo = bibleInfo;
    }

    @Override
    public final void onFailure(String message) {
        // Logs the id with the message, then forwards the message unchanged; no collection is
        // created.
        Log.i("AB-Platform", "Platform books request failure: " + this.requestId + ", message=" + message);
        this.listener.onFailure(message);
    }

    @Override
    public final void onResponseError(String message) {
        // Same as `onFailure`, except the message is passed to the listener's error path.
        Log.i("AB-Platform", "Platform books request error: " + this.requestId + ", error=" + message);
        this.listener.onResponseError(message);
    }

    @Override
    public final void onResponseSuccess(String responseBody) {
        String str;
        String str2;
        ReaderSession books = (ReaderSession) this.exporter.source;
        List payload = this.response.songs;
        // The count is used only for the log line; a null list is logged as 0 books.
        int i = 0;
        if (payload != null) {
            i = payload.size();
        }
        Log.i("AB-Platform", "Platform books request success: " + this.requestId + ", books=" + i);
        // A null or empty list stops here, before `addBook`, so the session is left unchanged and
        // only the error reaches the listener.
        if (payload == null || payload.isEmpty()) {
            this.listener.onResponseError("No books were returned for this YouVersion Bible.");
            return;
        }
        // Use the first free collection id of the form C01, C02, ...
        int collectionNumber = books.books.size() + 1;
        String collectionId;
        for (collectionId = "C".concat(StringUtils.zeroPad(collectionNumber, 2)); books.hasCollection(collectionId); collectionId = "C".concat(StringUtils.zeroPad(collectionNumber, 2))) {
            collectionNumber++;
        }
        // The locals below are references to the new model's own lists, so adding entries through
        // them fills the new collection directly.
        BookModel addBook = books.addBook(collectionId);
        ReadingState image = addBook.textSpans;
        ResourceList resourceList = addBook.sections;
        TranslationList titleList = addBook.imageMap;
        TranslationList displayNames = addBook.fontMap;
        AnnotationList metadataList = addBook.metadata;
        TranslationList viewerTexts = addBook.styleMap;
        addBook.activeSection = this.requestId;
        // These id-based defaults stay in place unless the metadata gives a non-blank value.
        String collectionMainTitle = TextFormat.format(this.requestId, "YouVersion ");
        String collectionAbbreviation = TextFormat.format(this.requestId, "YV ");
        BibleMetadata collectionInfoLoaded = this.collectionInfo;
        // Title order: localized title, then plain title, then the default. The abbreviation
        // follows the same order with its own default.
        if (collectionInfoLoaded != null) {
            if (StringUtils.isNotBlank(collectionInfoLoaded.getLocalizedTitle())) {
                str = collectionInfoLoaded.getLocalizedTitle();
            } else {
                str = StringUtils.isNotBlank(collectionInfoLoaded.getTitle()) ? collectionInfoLoaded.getTitle() : collectionMainTitle;
            }
            collectionMainTitle = str;
            String str3 = collectionAbbreviation;
            if (StringUtils.isNotBlank(collectionInfoLoaded.getLocalizedAbbreviation())) {
                str = collectionInfoLoaded.getLocalizedAbbreviation();
            } else {
                str = StringUtils.isNotBlank(collectionInfoLoaded.getAbbreviation()) ? collectionInfoLoaded.getAbbreviation() : str3;
            }
            collectionAbbreviation = str;
        }
        addBook.abbreviation = collectionAbbreviation;
        // The abbreviation is stored in both `fontMap` and `imageMap` under "default". `fontMap`
        // is later written as the collection name and `imageMap` as the collection abbreviation,
        // so both show the abbreviation. The main title goes to `styleMap`, which becomes the
        // description.
        displayNames.addTranslation("default", collectionAbbreviation);
        titleList.addTranslation("default", collectionAbbreviation);
        viewerTexts.addTranslation("default", collectionMainTitle);
        StringBuilder copyrightBuilder = new StringBuilder();
        if (collectionInfoLoaded != null) {
            if (collectionInfoLoaded.hasPromotionalContent()) {
                String promotionalContent = collectionInfoLoaded.getPromotionalContent();
                if (StringUtils.isNotBlank(promotionalContent)) {
                    if (copyrightBuilder.length() > 0) {
                        copyrightBuilder.append("\n\n");
                    }
                    copyrightBuilder.append(promotionalContent);
                }
            } else {
                String copyrightOnly = collectionInfoLoaded.getCopyright();
                if (StringUtils.isNotBlank(copyrightOnly)) {
                    if (copyrightBuilder.length() > 0) {
                        copyrightBuilder.append("\n\n");
                    }
                    copyrightBuilder.append(copyrightOnly);
                }
            }
        }
        metadataList.putValue("copyright-text", null, copyrightBuilder.toString());
        books.rebuildBookIndex();
        // Books that are null or have a blank id are skipped without any error.
        for (Book book : (List<Book>) payload) {
            if (book != null) {
                if (!StringUtils.isBlank(book.getId())) {
                    String bookId = book.getId();
                    BookDocument bookDocument = BookModel.createSection(bookId);
                    // Known books take their sort position from element 3 of their `BY_ID` entry;
                    // a null entry counts as 1000. The scan stops at the first existing section
                    // whose position is equal or greater, and the new section goes before it. For
                    // example, with sections at positions 1 and 40, a book at 19 is inserted at
                    // index 1.
                    if (BibleBooks.BY_ID.containsKey(bookId)) {
                        // Insert known books in canonical order
                        String[] bookPosition = (String[]) BibleBooks.BY_ID.get(bookId);
                        int oldIndex = bookPosition != null ? Integer.parseInt(bookPosition[3]) : 1000;
                        int insertIndex = 0;
                        for (Object documentObj : resourceList) {
                            BookDocument document = (BookDocument) documentObj;
                            String name = document.pageLabel;
                            String[] prefix2 = (String[]) BibleBooks.BY_ID.get(name);
                            if (oldIndex <= (prefix2 != null ? Integer.parseInt(prefix2[3]) : 1000)) {
                                break;
                            }
                            insertIndex++;
                        }
                        resourceList.insertItem(insertIndex, bookDocument);
                    } else {
                        // Books missing from `BY_ID` are appended in the order they arrive, after
                        // whatever is already in the list.
                        resourceList.addItem(bookDocument);
                    }
                    ChapterShareManager.ensureFileName(bookDocument);
                    // A short title is preferred over the full title. If neither exists, the
                    // section keeps whatever title `createSection` gave it.
                    if (book.hasTitle()) {
                        bookDocument.displayTitle = book.getTitle();
                    } else if (book.hasFullTitle()) {
                        bookDocument.displayTitle = book.getFullTitle();
                    }
                    if (book.hasAbbreviation()) {
                        // The abbreviation is stored in `separator`, which the XML step later
                        // writes as the book's abbreviation element.
                        bookDocument.separator = book.getAbbreviation();
                    }
                    List<Chapter> chapters = book.getChapters();
                    if (chapters != null) {
                        ArrayList<Integer> orderedPageNumbers = new ArrayList<>();
                        int index = 0;
                        for (Chapter chapter : chapters) {
                            index++;
                            int pageNumber;
                            if (chapter != null) {
                                // Takes the number from the chapter id, falls back to the passage
                                // id, and finally falls back to the 1-based position. For example,
                                // a null third chapter gets page 3.
                                pageNumber = StringUtils.parseTrailingInt(chapter.getId());
                                if (pageNumber <= 0) {
                                    pageNumber = StringUtils.parseTrailingInt(chapter.getPassageId());
                                }
                            } else {
                                pageNumber = 0;
                            }
                            // Fall back to the chapter's position when it has no usable number
                            if (pageNumber <= 0) {
                                pageNumber = index;
                            }
                            bookDocument.getOrCreatePage(pageNumber);
                            // The list keeps the order of the chapters as returned, and it is this
                            // order that is turned into ranges below.
                            orderedPageNumbers.add(Integer.valueOf(pageNumber));
                        }
                        if (!orderedPageNumbers.isEmpty()) {
                            // Collapse consecutive page numbers into ranges
                            int startPage = 0;
                            int endPage = 0;
                            StringBuilder builder = new StringBuilder();
                            // Adjacent numbers extend the current run; any jump closes it. For
                            // example, 1,2,3,5,7,8 gives `appendRange` calls for (1,3), (5,5) and
                            // (7,8). The last call comes after the loop.
                            for (Integer pageNumber : orderedPageNumbers) {
                                if (pageNumber != null && pageNumber.intValue() > 0) {
                                    if (startPage == 0) {
                                        startPage = pageNumber;
                                        endPage = pageNumber;
                                    } else if (pageNumber.intValue() == endPage + 1) {
                                        endPage = pageNumber;
                                    } else {
                                        ChapterShareManager.appendRange(builder, startPage, endPage);
                                        startPage = pageNumber;
                                        endPage = pageNumber;
                                    }
                                }
                            }
                            ChapterShareManager.appendRange(builder, startPage, endPage);
                            bookDocument.pageRange = builder.toString();
                        }
                    }
                    if (book.getIntro() != null) {
                        // Only whether an intro exists is recorded, as a count of 1; its content
                        // is not copied.
                        bookDocument.introCount = 1;
                    }
                }
            }
        }
        // If the exporter gives no folder path, nothing is serialized or written, but the listener
        // is still told the collection was created.
        String collectionPath = this.exporter.buildChapterUrl(addBook);
        if (StringUtils.isNotBlank(collectionPath)) {
            str2 = AppUtils.joinPath(collectionPath, "book-collection.xml");
        } else {
            str2 = "";
        }
        if (StringUtils.isNotBlank(str2)) {
            String bookFileName = books.title;
            // The writer works on the whole session. Clearing its buffer first means the XML holds
            // only this collection, and `extended` is set before any element is written because
            // many branches below depend on it.
            XmlBookWriter writer = new XmlBookWriter(books);
            StringBuilder xmlBuilder = writer.buffer;
            writer.extended = true;
            xmlBuilder.setLength(0);
            writer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            writer.newLine();
            // The `bibleId` attribute, taken from `activeSection`, is written only for paginated
            // collections.
            String bibleIdAttr = addBook.isPaginated() ? TextFormat.wrap(addBook.activeSection, " bibleId=\"", "\"") : "";
            writer.appendIndented(0, "<books id=\"" + addBook.getBookId() + "\"" + bibleIdAttr + ">");
            for (Object nameObj : displayNames) {
                Translation nameItem = (Translation) nameObj;
                String collectionName = nameItem.text;
                // A name is blanked if it equals any non-blank translation of the default
                // collection name, or the literal "Main Collection". If the translation lookup
                // throws, only the literal comparison applies.
                if (writer.extended && StringUtils.isNotBlank(collectionName)) {
                    // A name that is only the default collection name is written empty
                    List defaultNames = new ArrayList<>();
                    try {
                        ArrayList<String> names = new ArrayList<>();
                        ArrayList defaultTranslations = Translator.INSTANCE.bundle.getTranslations("Book_Collection_Default_Name");
                        for (Object translationObj : defaultTranslations) {
                            Translation defaultName = (Translation) translationObj;
                            if (StringUtils.isNotBlank(defaultName.text)) {
                                names.add(defaultName.text);
                            }
                        }
                        defaultNames = names;
                    } catch (Exception e) {
                    }
                    if (defaultNames.contains(collectionName) || collectionName.equals("Main Collection")) {
                        collectionName = "";
                    }
                }
                // Entries in the "default" language get no lang attribute; all others are tagged
                // with their language.
                writer.appendIndented(1, "<book-collection-name" + (nameItem.language.equals("default") ? "" : " lang=\"" + nameItem.language + "\"") + ">" + StringUtils.escapeXml(collectionName) + "</book-collection-name>");
            }
            if (titleList.hasText()) {
                for (Object abbreviationObj : titleList) {
                    Translation abbreviationItem = (Translation) abbreviationObj;
                    writer.appendIndented(1, "<book-collection-abbrev" + (abbreviationItem.language.equals("default") ? "" : " lang=\"" + abbreviationItem.language + "\"") + ">" + StringUtils.escapeXml(abbreviationItem.text) + "</book-collection-abbrev>");
                }
            }
            if (viewerTexts.hasText()) {
                for (Object descriptionObj : viewerTexts) {
                    Translation descriptionItem = (Translation) descriptionObj;
                    writer.appendIndented(1, "<book-collection-description" + (descriptionItem.language.equals("default") ? "" : " lang=\"" + descriptionItem.language + "\"") + ">" + StringUtils.escapeXml(descriptionItem.text) + "</book-collection-description>");
                }
            }
            if (StringUtils.isNotBlank(image.path)) {
                // The image element is written only when the text-span state has a non-blank path.
                writer.writeImage(1, image);
            }
            if (!StringUtils.isBlank(addBook.title)) {
                TextFormat.writeElement("<bookshelf id=\"", addBook.title, "\"/>", writer, 0);
            }
            writer.newLine();
            SettingsProvider projectSettings = writer.project;
            SettingsList bibleSettingsSet = new SettingsList();
            // Assumes the writer's project is a `ReaderSession`; a fresh settings list is filled
            // with defaults for its reading mode and passed to `writeFeatures` together with the
            // collection's own features.
            DefaultSettings.applyReferenceDefaults(((ReaderSession) projectSettings).readerSettings.readingMode, bibleSettingsSet);
            writer.writeFeatures(1, addBook.features, bibleSettingsSet, "bc");
            writer.writeEpub(1, addBook.resources);
            writer.writeFooters(1, addBook.mediaMap);
            writer.writeMetadata(1, metadataList);
            writer.writeStyles(1, addBook.defaultStyle);
            writer.writeFontChoice(1, addBook.fontSelection);
            // This audio element is written only when `extended` is false and both `language` and
            // `author` are set. Those fields become `country` and `language-id`, and `version`
            // becomes `language-code`.
            if (!writer.extended && StringUtils.isNotBlank(addBook.language) && StringUtils.isNotBlank(addBook.author)) {
                writer.newLine();
                writer.appendIndented(1, "<fcbh-audio country=\"" + StringUtils.escapeXml(addBook.language == null ? "" : addBook.language) + "\" language-id=\"" + StringUtils.escapeXml(addBook.author == null ? "" : addBook.author) + "\" language-code=\"" + StringUtils.escapeXml(addBook.version == null ? "" : addBook.version) + "\"/>");
            }
            // The canon name comes from the layout's `host` value and, like the audio element, is
            // written only outside extended mode.
            if (!writer.extended && addBook.pageLayout != null) {
                writer.newLine();
                writer.appendIndented(1, "<book-order>");
                TextFormat.writeElement("<canon-name>", StringUtils.escapeXml((String) addBook.pageLayout.host), "</canon-name>", writer, 2);
                writer.appendIndented(1, "</book-order>");
            }
            if (addBook.annotations != null && !addBook.annotations.isEmpty()) {
                if (addBook.annotations == null) {
                    addBook.annotations = new AnnotationList();
                }
                writer.writeChanges(1, addBook.annotations, "bc");
            }
            Schedule resourceEntries = addBook.pageRefs;
            // Each toggle becomes one entry: its name as `id`, `enabled` as `available` and
            // `checked` as `display`.
            if (!resourceEntries.entries.isEmpty()) {
                writer.newLine();
                writer.appendIndented(1, "<resource-config>");
                for (Object entryObj : resourceEntries.entries) {
                    NamedToggle entry = (NamedToggle) entryObj;
                    writer.appendIndented(2, "<resource-collection-config" + (" id=\"" + StringUtils.escapeXml(entry.name) + "\"") + (" available=\"" + StringUtils.booleanToString(entry.enabled) + "\"") + (" display=\"" + StringUtils.booleanToString(entry.checked) + "\"") + "/>");
                }
                writer.appendIndented(1, "</resource-config>");
            }
            if (addBook.notes != null) {
                writer.newLine();
                CurrentSelection sectionSelection = addBook.getNotes();
                boolean hasSelection = sectionSelection.types != null && !sectionSelection.types.isEmpty();
                TranslationList noteLabels = sectionSelection.names;
                String typeAttr;
                if (hasSelection) {
                    String selections = "";
                    // Selection type values are joined with "|". For example, the values a and b
                    // give type="a|b". With no types the attribute is left out.
                    for (SelectionItem val : sectionSelection.types) {
                        if (!selections.isEmpty()) {
                            selections = selections.concat("|");
                        }
                        selections = TextFormat.concat(selections, val.value);
                    }
                    typeAttr = " type=\"" + selections + "\"";
                } else {
                    typeAttr = "";
                }
                // `enabled="false"` is written only for a disabled selection; an enabled one has
                // no attribute.
                writer.appendIndented(1, "<writing-system code=\"" + sectionSelection.language.getCode() + "\"" + typeAttr + (sectionSelection.enabled ? "" : " enabled=\"false\"") + ">");
                if (noteLabels.hasText()) {
                    writer.appendIndented(2, "<display-names>");
                    for (Object displayNameObj : noteLabels) {
                        Translation displayName = (Translation) displayNameObj;
                        String lang = displayName.language;
                        boolean isDefault = StringUtils.isNotBlank(lang) && lang.equals("default");
                        // Skip names in languages that are not enabled
                        if (writer.extended && !isDefault) {
                            CurrentSelection languageSelection = ((ReaderSession) projectSettings).readerSettings.fontLookup.findByKey(lang);
                            if (languageSelection == null || !languageSelection.enabled) {
                                continue;
                            }
                        }
                        writer.appendIndented(3, "<form lang=\"" + displayName.language + "\">" + StringUtils.escapeXml(displayName.text) + "</form>");
                    }
                    writer.appendIndented(2, "</display-names>");
                }
                writer.appendIndented(1, "</writing-system>");
            }
            // Sections are written in list order, which is the canonical order set during
            // insertion.
            for (Object previewObj : resourceList) {
                BookDocument previewSection = (BookDocument) previewObj;
                BookDocument section = previewSection;
                writer.newLine();
                String tag = "<book id=\"" + section.pageLabel + "\"";
                BookType bookType = section.type;
                // The type attribute is left out for `DEFAULT`, `UNDEFINED` and null types.
                if (bookType != null && bookType != BookType.DEFAULT && bookType != BookType.UNDEFINED) {
                    tag = tag + " type=\"" + bookType.code + "\"";
                }
                if (section.visibleFlag) {
                    tag = TextFormat.concat(tag, " bloom=\"true\"");
                    if (writer.extended && StringUtils.isNotBlank(section.languageRef)) {
                        tag = tag + " bloom-id=\"" + StringUtils.escapeXml(section.languageRef) + "\"";
                    }
                }
                int sectionKind = section.getKind();

                // Kinds 5 and 6 add `format="html"`. The writer then appends its source-type
                // attribute before the tag is closed.
                writer.appendIndented(1, TextFormat.concat(TextFormat.concat(tag, (sectionKind == 5 || sectionKind == 6) ? " format=\"html\"" : ""), writer.sourceTypeAttribute(section)) + ">");
                String helperTag = writer.tagName(MetadataKey.NAME);
                writer.appendIndented(2, XmlBookWriter.openTag(helperTag) + StringUtils.escapeXml(section.displayTitle) + XmlBookWriter.closeTag(helperTag));
                if (StringUtils.isNotBlank(section.separator)) {
                    String openingTag = writer.tagName(MetadataKey.ABBREV);
                    writer.appendIndented(2, XmlBookWriter.openTag(openingTag) + StringUtils.escapeXml(section.separator) + XmlBookWriter.closeTag(openingTag));
                }
                // Each string from `getSections` becomes one escaped `name` element inside
                // `additional-names`.
                if (section.hasCustomPages()) {
                    writer.appendIndented(2, "<additional-names>");
                    for (Object label : (ArrayList) section.getSections()) {
                        TextFormat.writeElement("<name>", StringUtils.escapeXml((String) label), "</name>", writer, 3);
                    }
                    writer.appendIndented(2, "</additional-names>");
                }
                if (StringUtils.isNotBlank(section.group)) {
                    String valueString = writer.tagName(MetadataKey.GROUP);
                    writer.appendIndented(2, XmlBookWriter.openTag(valueString) + StringUtils.escapeXml(section.group) + XmlBookWriter.closeTag(valueString));
                }
                if (StringUtils.isNotBlank(section.heading)) {
                    String defaultValue = writer.tagName(MetadataKey.SUB_GROUP);
                    writer.appendIndented(2, XmlBookWriter.openTag(defaultValue) + StringUtils.escapeXml(section.heading) + XmlBookWriter.closeTag(defaultValue));
                }
                if (StringUtils.isNotBlank(section.pageOverride)) {
                    TextFormat.writeElement("<portions value=\"", StringUtils.escapeXml(section.pageOverride), "\"/>", writer, 2);
                }
                writer.writeChapterCounts(1, section);
                // Audio sections resolve their page spec before `audio-chapters` is written; the
                // image filename is added only when `keyRef` is non-blank.
                if (section.isAudio()) {
                    section.resolvePageSpec();
                    if (StringUtils.isBlank(section.pageSpec)) {
                        section.resolvePageSpec();
                    }
                    TextFormat.writeElement("<audio-chapters value=\"", section.pageSpec, "\"/>", writer, 2);
                    if (StringUtils.isNotBlank(section.keyRef)) {
                        TextFormat.writeElement("<audio-image-filename>", section.keyRef, "</audio-image-filename>", writer, 2);
                    }
                }
                if (section.hasMediaRefs()) {
                    writer.appendIndented(2, "<audio-sections>");
                    String whichTab = writer.tagNameFor(FieldKey.FILENAME);

                    List mediaRefs = section.getMediaRefs();

                    for (Object chapterObj : mediaRefs) {
                        MediaRef chapter = (MediaRef) chapterObj;
                        // Invalid media refs are skipped. `findBook` is called on each media item
                        // before its file name is read. In extended mode only the file-name part
                        // of the path is kept, and a blank result skips the entry.
                        if (chapter.isValid()) {
                            MediaItem2 mediaItem = chapter.media;
                            projectSettings.findBook(mediaItem);
                            String fileForBook = mediaItem.fileName;
                            if (writer.extended) {
                                fileForBook = StringUtils.getFileName(fileForBook);
                            }
                            if (StringUtils.isNotBlank(fileForBook)) {
                                String attrRef = " ref=\"" + StringUtils.escapeXml(chapter.reference.format()) + "\"";
                                String attrSrc = StringUtils.isNotBlank(mediaItem.typeCode) ? " src=\"" + mediaItem.typeCode + "\"" : "";
                                // Length and size are written only when positive, and volume only
                                // below 100. For example, priority 80 adds a volume attribute and
                                // 100 adds none.
                                String attrLen = mediaItem.timestamp > 0 ? " len=\"" + mediaItem.timestamp + "\"" : "";
                                String attrSize = mediaItem.size > 0 ? " size=\"" + mediaItem.size + "\"" : "";
                                String attrVol = mediaItem.priority < 100 ? TextFormat.wrap(mediaItem.priority, " volume=\"", "\"") : "";

                                String openTag = "<" + whichTab + attrRef + attrSrc + attrLen + attrSize + attrVol + ">";
                                String tagString = TextFormat.concat(openTag, StringUtils.escapeXml(fileForBook), XmlBookWriter.closeTag(whichTab));

                                // An entry with an image filename is wrapped in `audio-section`
                                // together with the image; otherwise the file tag stands alone.
                                if (StringUtils.isNotBlank(chapter.imageFilename)) {
                                    writer.appendIndented(3, "<audio-section>");
                                    writer.appendIndented(4, tagString);
                                    TextFormat.writeElement("<image-filename>", StringUtils.escapeXml(chapter.imageFilename), "</image-filename>", writer, 4);
                                    writer.appendIndented(3, "</audio-section>");
                                } else {
                                    writer.appendIndented(3, tagString);
                                }
                            }
                        }
                    }
                    writer.appendIndented(2, "</audio-sections>");
                }
                // The lookup data is written only outside extended mode.
                if (section.lookup != null && !writer.extended) {
                    if (section.lookup == null) {
                        section.lookup = new LazyError(4);
                    }
                    writer.writeEpub(2, section.lookup);
                }
                writer.writeFontChoice(2, section.options);
                if (section.isQuizMode()) {
                    writer.appendIndented(2, "<quiz>");
                    writer.writeFeatures(3, section.getLayoutCache().settings, null, "quiz");
                    writer.appendIndented(2, "</quiz>");
                }
                // In extended mode a section with a `pageId` is written as file references instead
                // of its content. `pageId` is cleared afterwards, so the section object itself is
                // changed by the export.
                if (StringUtils.isNotBlank(section.pageId) && writer.extended) {
                    if (section.visibleFlag) {
                        String fileTypeTab = writer.tagNameFor(FieldKey.FILENAME);
                        writer.appendIndented(2, XmlBookWriter.openTag(fileTypeTab) + StringUtils.escapeXml(section.title) + XmlBookWriter.closeTag(fileTypeTab));
                    }
                    String tabIndex = writer.tagName(MetadataKey.BOOK_DETAILS_FILENAME);
                    writer.appendIndented(2, XmlBookWriter.openTag(tabIndex) + section.pageId + XmlBookWriter.closeTag(tabIndex));
                    section.pageId = null;
                    // A missing value counts as true, so `book` features are written only when
                    // `show-in-book-selector` is explicitly false.
                    if (!StringUtils.toBooleanOr(section.getVersionInfo().getString("show-in-book-selector", ""), true)) {
                        writer.writeFeatures(1, section.getVersionInfo(), null, "book");
                    }
                } else {
                    // Writes the section's own content, then any grouped tab documents under a
                    // `book-tabs` element.
                    writer.writeBook(2, section);
                    ContentGroup tabDocuments = addBook.groupOf(section);
                    if (tabDocuments != null && !tabDocuments.isEmpty()) {
                        writer.newLine();
                        // The main tab type comes from the section's label, then the first session
                        // tab title, and is empty when the session has no tabs.
                        String tabTypeValue = StringUtils.isNotBlank(section.label) ? section.label : (((ReaderSession) projectSettings).pages.isEmpty() ? "" : ((ContentTab) ((ReaderSession) projectSettings).pages.get(0)).title);
                        TextFormat.writeElement("<book-tabs main-type=\"", tabTypeValue, "\">", writer, 2);
                        int previousIndex = 0;
                        for (Object tabObj : tabDocuments) {
                            BookDocument tabDocument = (BookDocument) tabObj;
                            // A blank line separates consecutive tabs; none is added before the
                            // first.
                            if (previousIndex > 0) {
                                writer.newLine();
                            }
                            String tabText = "<book-tab type=\"" + tabDocument.label + "\"";
                            int tabDocKind = tabDocument.getKind();

                            writer.appendIndented(3, TextFormat.concat(TextFormat.concat(tabText, (tabDocKind == 5 || tabDocKind == 6) ? " format=\"html\"" : ""), writer.sourceTypeAttribute(tabDocument)) + ">");
                            writer.writeChapterCounts(4, tabDocument);
                            writer.writeBook(4, tabDocument);
                            writer.appendIndented(3, "</book-tab>");
                            previousIndex++;
                        }
                        writer.appendIndented(2, "</book-tabs>");
                    }
                }
                writer.appendIndented(1, "</book>");
            }
            writer.appendIndented(0, "</books>");
            // The parent directory is created before writing, so the file can be written even if
            // the collection folder does not exist yet.
            String xml = xmlBuilder.toString();
            AppUtils.createDirectory(AppUtils.getParentDirectory(str2));
            ((FileManager) this.exporter.cache).writeFile(str2, xml);
        }
        // Reached whether or not a file was written; the listener receives the id of the
        // collection added above.
        this.listener.onResponseSuccess(addBook.getBookId());
    }
}
