/*
 * Builds the configuration model from parser events. onElementStart opens a context from an
 * element's attributes, such as the current collection, book, provider, user field, menu item or
 * color. onElementEnd writes the element's trimmed text into whichever context is open, and the
 * matching end clears most of these contexts. The caller sets projectInfo, projectData and
 * appSettings before parsing; any of them may be null, and the elements that would feed a null
 * target are skipped. Features go through putFeature, which picks the innermost open owner;
 * provider values go through readProviderValue, and the lock element through readLock.
 */
package app.config;

import java.util.Calendar;
import java.util.Locale;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.xml.sax.Attributes;

import app.annotations.AnnotationList;
import app.captions.AccountRecord;
import app.captions.AccessMode;
import app.captions.LanguageList;
import app.captions.LicenseInfo;
import app.captions.LicenseType;
import app.captions.MediaItem2;
import app.captions.ReadingState;
import app.captions.RecordList;
import app.captions.ResourceEntry;
import app.captions.ResourceType;
import app.captions.SettingsList;
import app.captions.TextDirection;
import app.captions.TranslationGroup;
import app.captions.TranslationList;
import app.feed2.Channel;
import app.feed2.ItemList;
import app.fonts.FontFace;
import app.linking.LinkDescriptor;
import app.linking.LinkType;
import app.media4.InsertPosition;
import app.media4.TrackEntry;
import app.media4.TrackList;
import app.menu.MenuItemList;
import app.menu.MenuItemType;
import app.menu.TextResolver;
import app.plan.PlanSetup;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.BookType;
import app.reader2.PlaybackState;
import app.reader2.ReaderSession;
import app.selection.CurrentSelection;
import app.selection.LanguageCode;
import app.settings.ViewMode;
import app.settings2.ReaderSettings;
import app.theme.KeyValueList;
import app.theme.ThemeUtils;
import app.users.FieldDefinition;
import app.users.FieldOption;
import app.users.FieldType;
import app.util3.StringUtils;
import xml.XmlElementHandler;

import org.renvaren.app.lib.common.ai.AIProvider;

/**
 * Reads the app configuration (Config.xml) into the session, its settings and its book
 * collections. The document has this form:
 *
 * <pre>
 * &lt;app-definition type="rab|kab"&gt;
 *   &lt;app-name lang="default"&gt;...&lt;/app-name&gt; &lt;app-version&gt;...&lt;/app-version&gt;
 *   &lt;program-version&gt;...&lt;/program-version&gt;
 *   &lt;contents-filename&gt;contents.xml&lt;/contents-filename&gt;
 *   &lt;database-filename&gt;resources.db&lt;/database-filename&gt;
 *   &lt;app-key&gt;...&lt;/app-key&gt; (the platform Bible API's key, for add-bibles-in-app)
 *   &lt;lock type="none|days|date" days="30" date="2030-01-31" message-file="..."/&gt;
 *   &lt;features&gt;&lt;feature name="..." value="..."/&gt;...&lt;/features&gt;
 *   &lt;interface-languages&gt;&lt;interface-language code="en" enabled="true" available="true"
 *     direction="LTR" font-family="..." font-size="100"&gt;&lt;name lang="en"&gt;English&lt;/name&gt;...
 *   &lt;audio-sources&gt;&lt;audio-source id="a1" type="assets|folder|download|fcbh"
 *     server="https://..." key="..." damid="..." access="download,stream"/&gt;...
 *   &lt;fonts&gt;&lt;font family="..." filename="X-R.ttf" weight="normal|bold" style="normal|italic"/&gt;...
 *   &lt;feeds&gt;&lt;feed id="news" url="http://..."/&gt;...&lt;/feeds&gt;
 *   &lt;images type="background|watermark"&gt;&lt;image filename="backgrounds/X.jpg"/&gt;...&lt;/images&gt;
 *   &lt;plans&gt;&lt;plan id="p1" filename="plans/p1.txt" days="3"&gt;&lt;plan-name lang="en"&gt;...&lt;/plan-name&gt;&lt;/plan&gt;...
 *   &lt;assistant enabled="true"&gt;&lt;features&gt;...&lt;/features&gt;
 *     &lt;provider service="openai|anthropic|gloo|aero" enabled="true"&gt;&lt;base-url&gt;...&lt;/base-url&gt;
 *     &lt;model&gt; &lt;api-key&gt; &lt;assistant-id&gt; &lt;client-id&gt; &lt;client-secret&gt; &lt;username&gt;
 *     &lt;password&gt; &lt;prompt&gt; &lt;max-tokens&gt; &lt;features&gt;...&lt;/provider&gt;&lt;/assistant&gt;
 *   &lt;access mode="any|code|calc|snake|falling-blocks|register"&gt;&lt;features&gt;...&lt;/features&gt;
 *     &lt;translation-mappings&gt;... (the access pages' texts, e.g. Access_Add_User_Title)
 *     &lt;user-fields&gt;&lt;user-field id="name" type="text|number|email|tel|date|select|checkbox"
 *       required="true" selected="..."&gt;&lt;field-label lang="en"&gt;...&lt;/field-label&gt;
 *       &lt;field-description&gt; &lt;field-placeholder&gt;
 *       &lt;field-option value="..."&gt;&lt;field-label&gt;...&lt;/field-label&gt;&lt;/field-option&gt;...
 *     &lt;/user-field&gt;...&lt;/user-fields&gt;&lt;/access&gt;
 *   &lt;translation-mappings default-lang="en"&gt;
 *     &lt;translation-mapping id="Menu_Contents"&gt;&lt;translation lang="en"&gt;...&lt;/translation&gt;...
 *   &lt;styles&gt;&lt;style name="body"&gt;&lt;property name="font-size" value="100%"/&gt;...
 *   &lt;colors&gt;&lt;color-theme name="Dark" enabled="true"/&gt;
 *     &lt;color name="TextColor"&gt;&lt;color-value theme="Normal"&gt;#000000&lt;/color-value&gt;...
 *   &lt;books id="C01"&gt;
 *     &lt;book-collection-name lang="default"&gt;...&lt;/book-collection-name&gt;
 *     &lt;book-collection-abbrev lang="default"&gt;...&lt;/book-collection-abbrev&gt;
 *     &lt;book-collection-description&gt;...&lt;/book-collection-description&gt;
 *     &lt;features&gt;...&lt;/features&gt;
 *     &lt;book id="GEN" type="glossary|quiz|songs|..."&gt;&lt;name&gt;...&lt;/name&gt;&lt;abbrev&gt;...&lt;/abbrev&gt;&lt;filename&gt;GEN.sfm&lt;/filename&gt;
 *       &lt;group&gt;OT&lt;/group&gt;&lt;sub-group&gt;...&lt;/sub-group&gt;&lt;features&gt;...&lt;/features&gt;
 *       &lt;audio chapter="1" src="a1"&gt;&lt;file&gt;X.mp3&lt;/file&gt;&lt;timing-filename&gt;X.txt&lt;/timing-filename&gt;&lt;/audio&gt;
 *       &lt;page name="1" filename="books/X.htm"/&gt; (a book with format="html": its page files)
 *     &lt;/book&gt;
 *   &lt;/books&gt;
 *   &lt;videos&gt;&lt;video id="v1" filename="X.mp4" url="https://..." title="..." thumbnail="X.jpg"&gt;
 *     &lt;placement pos="before|after|top|bottom" ref="C01|JHN.2.1"/&gt;&lt;/video&gt;...&lt;/videos&gt;
 *   &lt;menu-items type="drawer|bottom-navigation"&gt;&lt;menu-item type="feed|document|website|..."&gt;
 *     &lt;title lang="en"&gt;...&lt;/title&gt;&lt;link&gt;...&lt;/link&gt;&lt;facebook-id&gt;...&lt;/facebook-id&gt;
 *     &lt;icon filename="X.png" width="24" height="24"/&gt;&lt;/menu-item&gt;...&lt;/menu-items&gt;
 *     (the drawer's own items, ids from 1000, or the bottom navigation bar's, ids from 5000)
 *   &lt;deep-links&gt;&lt;deep-link type="custom|url|branch-link" key="scripturereader://"/&gt;...&lt;/deep-links&gt;
 *     (a link starting with a key opens the reference after it, e.g. scripturereader://JHN.3.16,
 *     or in its ref parameter; the manifest's intent filters name the same schemes and hosts)
 * &lt;/app-definition&gt;
 * </pre>
 *
 * A features block applies to the innermost book, else the innermost collection, else the
 * assistant or access settings, else the app. Font files are assets under fonts/; a feed's id is
 * its channel title. An audio source id starts with its type's letter (a1 for assets); a chapter's
 * audio file and timing file are resolved through the source named by src.
 * A book-details document (a root of book) fills currentBook of currentBible.
 */
public final class SettingsXmlHandler extends XmlElementHandler {
    /**
     * Receives the per-language app names, the program version (title) and the app version
     * (versionName).
     */
    public ReaderSession projectInfo;
    /**
     * Receives the collections, videos, feeds, plans, assistant, drawer menu items, contents and
     * database file names, and the app key.
     */
    public ReaderSession projectData;
    /**
     * Receives the reading mode, interface languages, audio sources, fonts, access settings,
     * images, deep links, translations, styles, colors, lock and app-level features.
     */
    public ReaderSettings appSettings;
    public ReaderSettings projectSettings;
    /**
     * Replaced by each books element and kept after </books>; only inCollection is cleared, so the
     * collection texts are gated on the flags as well.
     */
    public BookModel currentBible;
    /**
     * The book that end-of-element text goes to while inBook is true; the caller may set it
     * beforehand for a book-details document.
     */
    public BookDocument currentBook;
    public String appVersion;

    private TranslationGroup translationGroup;
    private KeyValueList colorEntry;
    /**
     * Reused for two things: the name of the open style for its property elements, and the theme
     * of the open color-value. Both ends reset it to null.
     */
    private String styleName;
    /**
     * The lang of the most recently started element, "default" when it has none; for a leaf text
     * element this is its own lang when its end arrives.
     */
    private String language;
    /**
     * True between a book's start and end. It tells putFeature and the text elements that the
     * book, not the collection, is the owner.
     */
    private boolean inBook;
    private boolean inCollection;
    private boolean inAssistant;
    private AIProvider provider;
    private boolean inAccess;
    /**
     * While set, a name element goes to this language's names instead of the book's display title.
     */
    private CurrentSelection interfaceLanguage;
    /**
     * The audio element's chapter and source are kept from its start, its file and timing file are
     * gathered from its children, and all four are applied at </audio>.
     */
    private int audioChapter;
    private String audioSource;
    private String audioFile;
    private String timingFile;
    private PlanSetup plan;
    private FieldDefinition userField;
    /**
     * While set, a field-label belongs to this option rather than to its user field.
     */
    private FieldOption fieldOption;
    private app.media4.MediaItem2 video;
    /**
     * The image list picked by the open images element's type; null makes its image elements drop.
     */
    private RecordList imageList;
    /**
     * The list the open menu-items element fills: the bottom bar's or the drawer's.
     */
    private MenuItemList menuList;
    private TextResolver menuItem;

    @Override
    public void onElementStart(String name, Attributes attributes) {
        // Read on every start, so a later lang attribute replaces the one before. For example,
        // <app-name> without lang is stored under "default".
        this.language = attrOr(attributes, "lang", "default");
        switch (name) {
            case "app-definition":
                // A type code that byCode does not map gives null, and the reading mode stays as
                // it was.
                ViewMode mode = ViewMode.byCode(attributes.getValue("type"));
                if (mode != null && this.appSettings != null) {
                    this.appSettings.setReadingMode(mode);
                }
                break;
            case "books":
                if (this.projectData != null) {
                    // Each books element opens a new collection through addBook with its id
                    // attribute.
                    this.currentBible = this.projectData.addBook(attributes.getValue("id"));
                    // A Bible added from the platform (book-collection.xml) names its platform id.
                    this.currentBible.activeSection = StringUtils.parseIntSafe(attrOr(attributes, "bibleId", "0"));
                }
                this.inCollection = true;
                break;
            case "book":
                if (this.currentBible != null) {
                    String id = attrOr(attributes, "id", "");
                    // A book-details document names a book the collection already holds.
                    if (!this.inCollection && this.currentBook != null) {
                        this.inBook = true;
                        break;
                    }
                    // The new book keeps the type createSection gave it unless the type attribute
                    // names a known BookType.
                    BookDocument book = BookModel.createSection(id);
                    BookType type = (BookType) BookType.byCode.get(attrOr(attributes, "type", ""));
                    if (type != null) {
                        book.type = type;
                    }
                    // format="html" (as BooksExportCallback writes it): the book's text is in the
                    // page files its page elements name, not in one book file.
                    if ("html".equals(attributes.getValue("format"))) {
                        book.speed = 2;
                    }
                    // Books are appended in document order and become the target of the text and
                    // feature elements that follow.
                    this.currentBible.sections.add(book);
                    this.currentBook = book;
                    this.inBook = true;
                }
                break;
            case "interface-language":
                if (this.appSettings != null) {
                    String code = attrOr(attributes, "code", "");
                    CurrentSelection selection = new CurrentSelection(code);
                    selection.language = new LanguageCode(code);
                    // enabled and available default to true when the attribute is absent.
                    selection.enabled = StringUtils.toBooleanOr(attributes.getValue("enabled"), true);
                    selection.available = StringUtils.toBooleanOr(attributes.getValue("available"), true);
                    selection.direction = TextDirection.fromLabel(attributes.getValue("direction"));
                    selection.fontFamily = attributes.getValue("font-family");
                    // The percent is set only from a non-blank font-size, for example "120" gives
                    // 120; otherwise the selection keeps its default.
                    if (StringUtils.isNotBlank(attributes.getValue("font-size"))) {
                        selection.percent = StringUtils.parseIntSafe(attributes.getValue("font-size"));
                    }
                    this.appSettings.fontLookup.add(selection);
                    this.interfaceLanguage = selection;
                }
                break;
            case "audio-source":
                if (this.appSettings != null) {
                    ResourceEntry source = new ResourceEntry(attrOr(attributes, "id", ""));
                    ResourceType sourceType = (ResourceType) ResourceType.LOOKUP.get(attrOr(attributes, "type", ""));
                    // A missing or unknown type gives ResourceType.NONE, so the source is still
                    // added.
                    source.type = sourceType != null ? sourceType : ResourceType.NONE;
                    // A download/fcbh source names its server, API key and fileset (damid), and
                    // how its files are reached: access="download,stream".
                    source.description = attrOr(attributes, "server", "");
                    source.url = attrOr(attributes, "key", "");
                    source.thumbnail = attrOr(attributes, "damid", "");
                    // The access list is split on commas and each part is trimmed, so "download,
                    // stream" gives two modes; parts the map does not know are skipped.
                    for (String access : attrOr(attributes, "access", "").split(",")) {
                        app.captions.PreloadMode preload = app.captions.PreloadMode.BY_VALUE.get(access.trim());
                        if (preload != null) {
                            source.capabilities.add(preload);
                        }
                    }
                    this.appSettings.rules.add(source);
                }
                break;
            case "page":
                // A page file of an html book: <page name="1" filename="books/X.htm"/>. The
                // record's label is the file name, its hint the asset path, its icon the page name.
                if (this.inBook && this.currentBook != null) {
                    // A page is read only while a book is open; page elements elsewhere are
                    // ignored.
                    AccountRecord page = new AccountRecord();
                    page.hint = attrOr(attributes, "filename", "");
                    page.label = StringUtils.getFileName(page.hint);
                    page.icon = attributes.getValue("name");
                    this.currentBook.getHintCache().add(page);
                }
                break;
            case "video":
                // <video id="v1" filename="X.mp4" (a file under assets/video) or url="https://..."
                //   title="..." thumbnail="X.jpg"><placement pos="before|after|top|bottom" ref="C01|JHN.2.1"/></video>
                if (this.projectData != null) {
                    // The id goes to name, the file to title, the url to sourceUrl, the title
                    // attribute to description and the thumbnail to mimeType; placements collect
                    // in tracks.
                    this.video = new app.media4.MediaItem2();
                    this.video.name = attrOr(attributes, "id", "");
                    this.video.title = attributes.getValue("filename");
                    this.video.sourceUrl = attributes.getValue("url");
                    this.video.description = attributes.getValue("title");
                    this.video.mimeType = attributes.getValue("thumbnail");
                    this.video.tracks = new TrackList();
                    this.projectData.videos.add(this.video);
                }
                break;
            case "placement":
                if (this.video != null) {
                    TrackEntry placement = new TrackEntry();
                    // With no pos the placement is inserted "after" its ref.
                    placement.position = InsertPosition.BY_LABEL.get(attrOr(attributes, "pos", "after"));
                    placement.label = attrOr(attributes, "ref", "");
                    this.video.tracks.add(placement);
                }
                break;
            case "audio":
                // The file and timing file are reset so that values from an earlier audio element
                // cannot carry over into this one; a missing chapter gives 0.
                this.audioChapter = StringUtils.parseIntSafe(attrOr(attributes, "chapter", "0"));
                this.audioSource = attrOr(attributes, "src", "");
                this.audioFile = null;
                this.timingFile = null;
                break;
            case "font":
                if (this.appSettings != null) {
                    // The family doubles as the full name and the file name as the style name;
                    // weight and style become CSS declarations, "normal" when absent.
                    FontFace face = new FontFace(0);
                    face.family = attrOr(attributes, "family", "");
                    face.fullName = face.family;
                    face.fileName = attrOr(attributes, "filename", "");
                    face.styleName = face.fileName;
                    face.setDeclaration("font-weight", attrOr(attributes, "weight", "normal"));
                    face.setDeclaration("font-style", attrOr(attributes, "style", "normal"));
                    this.appSettings.speechSettings.add(face);
                }
                break;
            case "feed":
                if (this.projectData != null) {
                    Channel channel = new Channel();
                    channel.title = attrOr(attributes, "id", "");
                    channel.link = attrOr(attributes, "url", "");
                    // "app.server.feed", when set, serves the feed at {it}feeds/{id}.xml instead.
                    String feedServer = System.getProperty("app.server.feed");
                    if (feedServer != null) {
                        channel.link = feedServer + "feeds/" + channel.title + ".xml";
                    }
                    channel.items = new ItemList();
                    this.projectData.feeds.add(channel);
                }
                break;
            case "plan":
                if (this.projectData != null) {
                    PlanSetup planSetup = new PlanSetup();
                    // The plan's id is stored in title and its file in description; days is read
                    // by parseDigitsInt, with "0" when absent.
                    planSetup.title = attrOr(attributes, "id", "");
                    planSetup.description = attrOr(attributes, "filename", "");
                    planSetup.dayCount = StringUtils.parseDigitsInt(attrOr(attributes, "days", "0"));
                    this.projectData.getHighlights().add(planSetup);
                    this.plan = planSetup;
                }
                break;
            case "assistant":
                if (this.projectData != null) {
                    // enabled defaults to true. inAssistant is set even without projectData, so
                    // the features inside still route past the app level.
                    this.projectData.getAssistant().enabled = StringUtils.toBooleanOr(attributes.getValue("enabled"), true);
                }
                this.inAssistant = true;
                break;
            case "provider":
                // An unknown service is not read.
                AIProvider.ProviderService service = AIProvider.ProviderService.fromString(attributes.getValue("service"));
                if (this.inAssistant && this.projectData != null && service != null) {
                    // A provider is created only inside an assistant. While it is open, features
                    // and provider values go to it.
                    this.provider = new AIProvider(service);
                    this.provider.enabled = StringUtils.toBooleanOr(attributes.getValue("enabled"), true);
                    this.projectData.getAssistant().providers.add(this.provider);
                }
                break;
            case "access":
                if (this.appSettings != null) {
                    // An unknown or missing mode leaves the previous mode, and applyStyles runs
                    // only after a known mode is set.
                    AccessMode accessMode = AccessMode.BY_VALUE.get(attrOr(attributes, "mode", ""));
                    if (accessMode != null) {
                        this.appSettings.accessSettings.mode = accessMode;
                        this.appSettings.accessSettings.applyStyles();
                    }
                }
                // inAccess is set even without appSettings; it sends translation mappings and
                // features inside the access element to the access settings.
                this.inAccess = true;
                break;
            case "user-field":
                if (this.inAccess && this.appSettings != null) {
                    FieldDefinition field = new FieldDefinition();
                    field.id = attrOr(attributes, "id", "");
                    field.type = FieldType.TEXT;
                    // The type attribute is matched against each FieldType's inputType, and a
                    // later match overwrites an earlier one; a missing or unknown type leaves
                    // TEXT.
                    for (FieldType type : FieldType.values()) {
                        if (type.inputType.equals(attributes.getValue("type"))) {
                            field.type = type;
                        }
                    }
                    field.required = StringUtils.toBooleanOr(attributes.getValue("required"), false);
                    field.selectedValue = attributes.getValue("selected");
                    field.label = new TranslationList();
                    this.appSettings.accessSettings.footerElement.add(field);
                    this.userField = field;
                }
                break;
            case "field-option":
                if (this.userField != null) {
                    // The options list is created on the first option, so a field without options
                    // keeps a null list.
                    if (this.userField.options == null) {
                        this.userField.options = new AnnotationList();
                    }
                    this.fieldOption = new FieldOption();
                    this.fieldOption.value = attributes.getValue("value");
                    this.fieldOption.label = new TranslationList();
                    this.userField.options.add(this.fieldOption);
                }
                break;
            case "images":
                // The images type is looked up by name; with no match, or without appSettings, the
                // list is null and its image elements are dropped.
                this.imageList = this.appSettings != null ? this.appSettings.assetNames.findTagByName(attrOr(attributes, "type", "")) : null;
                break;
            case "image":
                // <images type="background|watermark|illustration"><image filename="backgrounds/X.jpg"/>...</images>
                if (this.imageList != null) {
                    ReadingState image = new ReadingState();
                    image.path = attrOr(attributes, "filename", "");
                    this.imageList.add(image);
                }
                break;
            case "menu-items":
                // type="bottom-navigation" fills readerSettings.styleOverrides; any other type, or
                // none, fills the drawer's menuItems.
                this.menuList = this.projectData == null ? null : "bottom-navigation".equals(attributes.getValue("type"))
                        ? this.projectData.readerSettings.styleOverrides : this.projectData.menuItems;
                break;
            case "menu-item":
                if (this.menuList != null) {
                    TextResolver item = new TextResolver();
                    MenuItemType kind = MenuItemType.byKey.get(attrOr(attributes, "type", ""));
                    // An unknown type falls back to MenuItemType.DEFAULT. The three lists receive
                    // the title, link and facebook-id texts at their ends.
                    item.kind = kind != null ? kind : MenuItemType.DEFAULT;
                    item.config = new RecordList();
                    item.primary = new TranslationList();
                    item.secondary = new TranslationList();
                    item.fallback = new TranslationList();
                    this.menuList.add(item);
                    this.menuItem = item;
                }
                break;
            case "icon":
                // An icon's width and height in pixels pick the one that fits (RecordList.findByIds).
                if (this.menuItem != null) {
                    ReadingState icon = new ReadingState();
                    icon.path = attrOr(attributes, "filename", "");
                    // The icon's width is stored in pageCount and its height in currentPage, 0
                    // when absent.
                    icon.pageCount = StringUtils.parseIntSafe(attrOr(attributes, "width", "0"));
                    icon.currentPage = StringUtils.parseIntSafe(attrOr(attributes, "height", "0"));
                    this.menuItem.config.add(icon);
                }
                break;
            case "feature":
                // A feature's value defaults to ""; a feature without a name is dropped inside
                // putFeature.
                putFeature(attributes.getValue("name"), attrOr(attributes, "value", ""));
                break;
            case "lock":
                readLock(attributes);
                break;
            case "deep-link":
                // A deep link without a non-blank key is ignored, and with no type attribute it
                // counts as "custom".
                if (this.appSettings != null && StringUtils.isNotBlank(attributes.getValue("key"))) {
                    LinkDescriptor link = new LinkDescriptor();
                    link.type = LinkType.typesByValue.get(attrOr(attributes, "type", "custom"));
                    link.key = attributes.getValue("key");
                    link.value = attributes.getValue("value");
                    this.appSettings.navigationState.lock.add(link);
                    // handleDeepLink reads links only once some are there; getShareText needs dirty.
                    this.appSettings.navigationState.initialized = true;
                    this.appSettings.navigationState.dirty = true;
                }
                break;
            case "translation-mappings":
                if (this.appSettings != null && StringUtils.isNotBlank(attributes.getValue("default-lang"))) {
                    // The default language is changed only by a non-blank default-lang.
                    this.appSettings.fontStore.cache = attributes.getValue("default-lang");
                }
                break;
            case "translation-mapping":
                if (this.appSettings != null) {
                    String id = attrOr(attributes, "id", "");
                    // Inside <access> the texts are the access pages' own (titles and messages).
                    LanguageList mappings = this.inAccess ? this.appSettings.accessSettings.settings : this.appSettings.fontStore;
                    // An id that is already present reuses its group, so a repeated mapping merges
                    // its translations; a new group is added both to the list and to the byName
                    // index.
                    TranslationGroup group = mappings.findGroup(id);
                    if (group == null) {
                        group = new TranslationGroup(id);
                        mappings.add(group);
                        mappings.byName.put(id, group);
                    }
                    this.translationGroup = group;
                }
                break;
            case "style":
                this.styleName = attributes.getValue("name");
                break;
            case "property":
                if (this.appSettings != null && StringUtils.isNotBlank(this.styleName)) {
                    // Each property is appended to the open style as one declaration; name
                    // font-size with value 100% adds "font-size: 100%;". A property outside a
                    // named style is ignored.
                    this.appSettings.styleSheet.addDeclarations(this.styleName,
                            attributes.getValue("name") + ": " + attrOr(attributes, "value", "") + ";");
                }
                break;
            case "color-theme":
                if (this.appSettings != null) {
                    // A theme is enabled unless enabled says otherwise.
                    ThemeUtils.setFlag(this.appSettings, attrOr(attributes, "name", ""),
                            StringUtils.toBooleanOr(attributes.getValue("enabled"), true));
                }
                break;
            case "color":
                if (this.appSettings != null) {
                    String colorName = attrOr(attributes, "name", "");
                    KeyValueList entry = this.appSettings.fontRegistry.findLanguage(colorName);
                    // A color name seen again reuses its entry, so its values from several color
                    // elements collect in one place.
                    this.colorEntry = entry != null ? entry : this.appSettings.fontRegistry.addLanguage(colorName);
                }
                break;
            case "color-value":
                // The theme defaults to "Normal" and is held in styleName until </color-value>
                // stores the text under it.
                this.styleName = attrOr(attributes, "theme", "Normal");
                break;
            default:
                break;
        }
    }

    @Override
    public void onElementEnd(String name, String text) {
        // All text is trimmed, so the values below carry no surrounding whitespace or line breaks.
        String value = text.trim();
        switch (name) {
            case "app-name":
                if (this.projectInfo != null) {
                    this.projectInfo.values.setOrAdd(this.language, value);
                }
                break;
            case "program-version":
                if (this.projectInfo != null) {
                    this.projectInfo.title = value;
                }
                break;
            case "app-version":
                if (this.projectInfo != null) {
                    this.projectInfo.versionName = value;
                }
                break;
            case "contents-filename":
                if (this.projectData != null) {
                    this.projectData.readerConfig.source = value;
                }
                break;
            case "database-filename":
                if (this.projectData != null) {
                    this.projectData.databaseName = value;
                }
                break;
            case "app-key":
                // The platform Bible API's app key (add-bibles-in-app), read as getCache().host.
                if (this.projectData != null && this.provider == null) {
                    // Only an app-key outside an open provider is stored here.
                    this.projectData.getCache().host = value;
                }
                break;
            case "translation":
                if (this.translationGroup != null) {
                    // A translation outside an open mapping is ignored, because the mapping's end
                    // clears translationGroup.
                    this.translationGroup.translations.setOrAdd(this.language, value);
                }
                break;
            case "translation-mapping":
                this.translationGroup = null;
                break;
            case "plan-name":
                if (this.plan != null) {
                    this.plan.values.setOrAdd(this.language, value);
                }
                break;
            case "plan":
                this.plan = null;
                break;
            case "title":
            case "link":
            case "facebook-id":
                if (this.menuItem != null) {
                    (name.equals("title") ? this.menuItem.primary : name.equals("link") ? this.menuItem.secondary
                            : this.menuItem.fallback).setOrAdd(this.language, value);
                }
                break;
            case "menu-item":
                this.menuItem = null;
                break;
            case "menu-items":
                this.menuList = null;
                break;
            case "style":
                this.styleName = null;
                break;
            case "color-value":
                if (this.colorEntry != null) {
                    this.colorEntry.put(this.styleName, value);
                }
                this.styleName = null;
                break;
            case "color":
                this.colorEntry = null;
                break;
            case "book-collection-name":
                // Collection texts count only while no book is open; the name goes into both
                // styleMap and fontMap.
                if (this.currentBible != null && !this.inBook) {
                    this.currentBible.styleMap.setOrAdd(this.language, value);
                    this.currentBible.fontMap.setOrAdd(this.language, value);
                }
                break;
            case "book-collection-abbrev":
                if (this.currentBible != null && !this.inBook) {
                    this.currentBible.imageMap.setOrAdd(this.language, value);
                }
                break;
            case "book-collection-description":
                if (this.currentBible != null && !this.inBook) {
                    this.currentBible.title = value;
                }
                break;
            case "name":
                // The name of an open interface language takes precedence; otherwise a name inside
                // a book becomes its display title, and any other name is ignored.
                if (this.interfaceLanguage != null) {
                    this.interfaceLanguage.names.setOrAdd(this.language, value);
                } else if (this.inBook) {
                    this.currentBook.displayTitle = value;
                }
                break;
            case "abbrev":
                if (this.inBook) {
                    // Inside a book, abbrev goes to separator, filename to title, group to group
                    // and sub-group to heading; the three song and details file names go to
                    // pageTag, pageName and pageId.
                    this.currentBook.separator = value;
                }
                break;
            case "filename":
                if (this.inBook) {
                    this.currentBook.title = value;
                }
                break;
            case "group":
                if (this.inBook) {
                    this.currentBook.group = value;
                }
                break;
            case "sub-group":
                if (this.inBook) {
                    this.currentBook.heading = value;
                }
                break;
            case "song-index-by-number-filename":
                if (this.inBook) {
                    this.currentBook.pageTag = value;
                }
                break;
            case "song-index-by-title-filename":
                if (this.inBook) {
                    this.currentBook.pageName = value;
                }
                break;
            case "book-details-filename":
                if (this.inBook) {
                    this.currentBook.pageId = value;
                }
                break;
            case "chapter-numbers":
                // The chapters a book of an added Bible holds (book-collection.xml; parsePageSpec).
                if (this.inBook) {
                    this.currentBook.pageRange = value;
                }
                break;
            case "book":
                // Only the flag is cleared; currentBook keeps the last book.
                this.inBook = false;
                break;
            case "video":
                this.video = null;
                break;
            case "books":
                // currentBible is kept after the collection closes; only this flag is cleared.
                this.inCollection = false;
                break;
            case "assistant":
                this.inAssistant = false;
                break;
            case "provider":
                // Clearing the provider sends later features back to the assistant or to the app,
                // and lets app-key be stored again.
                this.provider = null;
                break;
            case "base-url":
            case "model":
            case "api-key":
            case "assistant-id":
            case "client-id":
            case "client-secret":
            case "username":
            case "password":
            case "prompt":
            case "max-tokens":
                if (this.provider != null) {
                    readProviderValue(name, value);
                }
                break;
            case "access":
                this.inAccess = false;
                break;
            case "user-field":
                this.userField = null;
                break;
            case "field-label":
                if (this.fieldOption != null) {
                    // The label goes to the open option if there is one, else to the open field,
                    // else nowhere.
                    this.fieldOption.label.setOrAdd(this.language, value);
                } else if (this.userField != null) {
                    this.userField.label.setOrAdd(this.language, value);
                }
                break;
            case "field-description":
                if (this.userField != null) {
                    if (this.userField.description == null) {
                        this.userField.description = new TranslationList();
                    }
                    this.userField.description.setOrAdd(this.language, value);
                }
                break;
            case "field-placeholder":
                if (this.userField != null) {
                    // hasPlaceholder is set even when the placeholder text is empty; the
                    // description and placeholder lists are created on first use.
                    this.userField.hasPlaceholder = true;
                    if (this.userField.placeholder == null) {
                        this.userField.placeholder = new TranslationList();
                    }
                    this.userField.placeholder.setOrAdd(this.language, value);
                }
                break;
            case "field-option":
                this.fieldOption = null;
                break;
            case "interface-language":
                this.interfaceLanguage = null;
                break;
            case "file":
                // file and timing-filename are only held here; </audio> applies them to the book.
                this.audioFile = value;
                break;
            case "timing-filename":
                this.timingFile = value;
                break;
            case "audio":
                // Audio is recorded only inside a book with a non-blank file. setPageLabel ties
                // the file to the chapter, and the primary timing's typeCode keeps the source id.
                if (this.inBook && StringUtils.isNotBlank(this.audioFile)) {
                    PlaybackState state = this.currentBook.setPageLabel(this.audioChapter, this.audioFile);
                    state.getPrimaryTiming().typeCode = this.audioSource;
                    // The timing file is the state's label (auxTiming is a background track).
                    if (StringUtils.isNotBlank(this.timingFile)) {
                        state.label = this.timingFile;
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Innermost owner wins: the book, then the collection, then the app. */
    private void putFeature(String name, String value) {
        // A feature without a name, or with a blank one, is dropped before any owner is chosen.
        if (StringUtils.isBlank(name)) {
            return;
        }
        SettingsList target;
        // Checked from the innermost owner outward. A feature inside a book inside a collection
        // goes to the book only, one inside an open provider goes to the provider rather than the
        // assistant, and with no owner and no appSettings it is dropped.
        if (this.inBook && this.currentBook != null) {
            target = this.currentBook.getVersionInfo();
        } else if (this.inCollection && this.currentBible != null) {
            target = this.currentBible.features;
        } else if (this.provider != null) {
            target = this.provider.getFeatures();
        } else if (this.inAssistant && this.projectData != null) {
            target = this.projectData.getAssistant().features;
        } else if (this.inAccess && this.appSettings != null) {
            target = this.appSettings.accessSettings.host;
        } else if (this.appSettings != null) {
            target = this.appSettings.getSettings();
            // App-level names that start with "has-" are also kept as booleans; "true" gives true,
            // and a value that toBooleanOr cannot read gives false.
            if (name.startsWith("has-")) {
                // What the app holds (has-verse-numbers, has-audio...): read by isFeatureDisabled.
                this.appSettings.isFeatureDisabled(name);
                this.appSettings.disabledFeatures.putBoolean(name, StringUtils.toBooleanOr(value, false));
            }
        } else {
            return;
        }
        // Every owner receives the raw string value, for the has- names as well.
        target.putValue(name, value);
    }

    /** One value of an assistant's &lt;provider&gt;. */
    private void readProviderValue(String name, String value) {
        switch (name) {
            case "base-url": this.provider.setBaseUrl(value); break;
            case "model": this.provider.setModel(value); break;
            case "api-key": this.provider.setApiKey(value); break;
            case "assistant-id": this.provider.setAssistantId(value); break;
            case "client-id": this.provider.setClientId(value); break;
            case "client-secret": this.provider.setClientSecret(value); break;
            case "username": this.provider.setUsername(value); break;
            case "password": this.provider.setPassword(value); break;
            case "prompt": this.provider.setPrompt(value); break;
            case "max-tokens":
                try {
                    // Integer.valueOf throws for text such as "abc" or "", and that case is caught
                    // just below.
                    this.provider.setMaxTokens(Integer.valueOf(value));
                } catch (NumberFormatException e) {
                    // A value that is not a number leaves the provider's default.
                }
                break;
        }
    }

    private void readLock(Attributes attributes) {
        if (this.appSettings == null) {
            return;
        }
        LicenseInfo lock = this.appSettings.lockSettings;
        LicenseType type = LicenseType.BY_VALUE.get(attrOr(attributes, "type", "none"));
        // A type that BY_VALUE does not map falls back to NONE, like a missing type.
        lock.type = type != null ? type : LicenseType.NONE;
        if (StringUtils.isNotBlank(attributes.getValue("days"))) {
            // days is overwritten only by a non-blank value; otherwise the earlier lock days stay.
            lock.days = StringUtils.parseIntSafe(attributes.getValue("days"));
        }
        String date = attributes.getValue("date");
        if (StringUtils.isNotBlank(date)) {
            try {
                Calendar expiry = Calendar.getInstance();
                // The date must match yyyy-MM-dd and is parsed with the US locale. A date that
                // fails to parse clears expiryDate, while a missing date leaves the earlier one.
                expiry.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date));
                lock.expiryDate = expiry;
            } catch (ParseException e) {
                lock.expiryDate = null;
            }
        }
        // messageFile is always overwritten, to null when the attribute is absent.
        lock.messageFile = attributes.getValue("message-file");
        // expired is taken from close-on-expiry and defaults to true.
        lock.expired = StringUtils.toBooleanOr(attributes.getValue("close-on-expiry"), true);
    }

    private static String attrOr(Attributes attributes, String name, String fallback) {
        // Only a missing attribute gives the fallback; an attribute that is present but empty is
        // returned as "".
        String value = attributes.getValue(name);
        return value != null ? value : fallback;
    }
}
