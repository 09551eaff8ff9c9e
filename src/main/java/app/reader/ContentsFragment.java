/*
 * Turns one contents screen of the book into a generated HTML page and shows it in a web view, and
 * shares the verse-of-the-day image from that page. onCreateView reads the screen id from the
 * arguments, builds the layout, web view and bottom bar, then calls loadContents, which finds the
 * matching ContentsScreen and writes a full document through a ContentsRenderer: head and CSS,
 * markup for each item, and a script whose tap handlers navigate to ids such as "I-n", "A-n",
 * "S-x-y" and "E-". Scroll offsets are kept per screen id in the host activity's pendingActions
 * map: saveScrollPosition writes them when the view is destroyed, loadContents reads them back
 * into scrollPosition, and restoreScroll applies them. One lazily built VerseImageBuilder serves
 * rendering, prepareShareState, shareImage and shareVerseOfTheDay until onDestroyView drops it.
 */
package app.reader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bririvan.zh.tov.bible.AppApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.AbstractCollection;
import java.util.ArrayList;

import app.assistant.ContentsRegistry;
import app.captions.LanguageList;
import app.captions.SettingsList;
import app.captions.Translation;
import app.captions.TranslationList;
import app.contents.ContentsItem;
import app.contents.ContentsRenderer;
import app.contents.ContentsScreen;
import app.contents.ItemLayout;
import app.contents.ItemType;
import app.contents.LinkType;
import app.css.CssRule;
import app.css.Stylesheet;
import app.feed.CallbackAdapter;
import app.feed.ChapterShareManager;
import app.feed.FeedManager;
import app.feed2.Channel;
import app.feed2.Item;
import app.main.BaseReaderActivity2;
import app.main.DataManager;
import app.media2.AudioDownloadManager;
import app.menu.MenuItemType;
import app.menu.TextResolver;
import app.network.AppUtils;
import app.network.MediaScanLogger;
import app.notes.FeedRenderer;
import app.plan.ItemList;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.reader2.PlaybackState;
import app.settings.SettingsProvider;
import app.settings2.ReaderSettings;
import app.ui.WebActionHandler;
import app.ui4.FileManager;
import app.util3.HtmlSanitizer;
import app.util3.StringUtils;
import app.util3.Translator;
import app.verse.VerseImageBuilder;

import org.renvaren.app.android.common.components.CustomisedWebView;

/**
 * Fragment for one contents screen; BaseReaderFragment supplies the book context, page cache, bar
 * building and web view creation used below.
 */
public class ContentsFragment extends BaseReaderFragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach. The code also casts it to
     * BaseReaderActivity2 to reach pendingActions and currentPage, so the host must be both types.
     */
    public ContentsMenuListener listener = null;
    public LinearLayout layout;
    public CustomisedWebView webView;
    public VerseImageBuilder verseHelper;
    /**
     * Value of the "screen-id" argument. It is matched case-insensitively against
     * ContentsScreen.contentsId and is also the key for the saved scroll offset.
     */
    public String screenId;
    /**
     * Screen found by the last loadContents call, or null when no screen id matched.
     */
    public ContentsScreen currentScreen;
    /**
     * Vertical offset still to be applied to the web view; -1 means nothing is pending.
     * loadContents sets it to the saved offset or 0 before each load.
     */
    public int scrollPosition = -1;

    /**
     * Applies a pending offset once: only a value above 0 with a live web view is used, and the
     * field is reset to -1 first, so a second call queues nothing. The same offset is posted
     * twice, once for the next turn of the view's message queue and once 250 ms later, with 0 and
     * 1 as the runnables' third argument. Example: scrollPosition 800 posts two ScrollRunnables
     * carrying 800 and leaves -1; scrollPosition 0 or -1 posts nothing.
     */
    public static void restoreScroll(ContentsFragment fragment) {
        final int pendingScroll = fragment.scrollPosition;
        if (pendingScroll > 0) {
            View contentView = fragment.webView;
            if (contentView != null) {
                // Reset before posting, so a repeated call while the runnables wait does not queue
                // the scroll again.
                fragment.scrollPosition = -1;
                contentView.post(new ScrollRunnable(fragment, pendingScroll, 0));
                contentView.postDelayed(new ScrollRunnable(fragment, pendingScroll, 1), 250L);
            }
        }
    }

    /**
     * Rebuilds the whole page: finds the screen for screenId, writes head and CSS, then markup for
     * each visible item, then the tap script, and finally loads the HTML with the saved scroll
     * offset queued in scrollPosition. It needs webView to exist to show anything, which is why
     * onCreateView calls it last; onBarStyleApplied calls it again to redraw after a style change.
     */
    public final void loadContents() {
        // List of all contents screens of the book. The search is linear and case-insensitive, and
        // the first match wins, so a later screen with a duplicate id is never shown.
        ArrayList contentsList = (ContentsRegistry) getBookContext().readerConfig.context;
        String contentsId = this.screenId;
        ContentsScreen contents = null;
        for (Object entry : contentsList) {
            ContentsScreen item = (ContentsScreen) entry;
            if (item.contentsId.equalsIgnoreCase(contentsId)) {
                contents = item;
                break;
            }
        }
        currentScreen = contents;

        // Stays empty when no screen matches; the web view is then still loaded with this empty
        // page and the scroll offset is still looked up.
        String html = "";
        if (contents != null) {
            DataManager dataManager = getPageCache();
            // The renderer holds the output buffer and per-page state such as depth, format and
            // pendingItems; the data manager sets its asset base before any URL is written.
            ContentsRenderer contentsRenderer = new ContentsRenderer(dataManager.getLibrary());
            dataManager.setAssetBaseUrl(contentsRenderer);

            // Feed preparation runs only when at least one item of the screen is a feed.
            boolean hasFeed = false;
            for (Object entry : currentScreen.items) {
                if (((ContentsItem) entry).type == ItemType.FEED) {
                    hasFeed = true;
                    break;
                }
            }
            if (hasFeed) {
                // Load feeds that have no items yet, then collect the images of all feeds
                ContentsScreen screen = currentScreen;
                SettingsProvider settingsSource = getBookContext();
                FeedManager feedHelper = null;
                for (Object entry : screen.items) {
                    ContentsItem item = (ContentsItem) entry;
                    if (item.type == ItemType.FEED) {
                        // Channels are found by the item's linkTarget; an item whose target
                        // matches no channel is skipped here and is not rendered later either.
                        Channel channel = settingsSource.feeds.findByValue(item.linkTarget);
                        if (channel != null && channel.items.isEmpty()) {
                            // The loader is created only when some channel actually needs loading.
                            if (feedHelper == null) {
                                feedHelper = getPageCache().createFeedLoader();
                            }
                            feedHelper.loadFeed(channel);
                        }
                    }
                }
                ArrayList pendingFeedItems = new ArrayList<>();
                FeedManager feedLoader = getPageCache().createFeedLoader();
                for (Object entry : screen.items) {
                    ContentsItem item = (ContentsItem) entry;
                    if (item.type == ItemType.FEED) {
                        Channel channel = getBookContext().feeds.findByValue(item.linkTarget);
                        if (channel != null) {
                            pendingFeedItems.addAll(feedLoader.listFeedImages(channel));
                        }
                    }
                }
                // These image entries are later handed to each FeedRenderer of a feed item,
                // through the same list.
                contentsRenderer.pendingItems = pendingFeedItems;
            }

            // The verse image helper is attached only when a verse-of-the-day item exists; without
            // it currentPage stays unset and such items render nothing.
            boolean hasVotd = false;
            for (Object entry : currentScreen.items) {
                if (((ContentsItem) entry).type == ItemType.VERSE_OF_THE_DAY) {
                    hasVotd = true;
                    break;
                }
            }
            if (hasVotd) {
                VerseImageBuilder verseHelper = getVerseHelper();
                // The adapter's target is the verse helper; the verse-of-the-day branch below
                // casts it back to VerseImageBuilder.
                CallbackAdapter pageAdapter = new CallbackAdapter(15, verseHelper);
                contentsRenderer.currentPage = pageAdapter;
            }
            AppApplication app = getAppApplication();
            // The quiz manager is created once per application object and then reused; quiz
            // results are reloaded on every page build.
            if (app.miscHolder == null) {
                app.miscHolder = new MediaQuizManager(app, app.sharedState);
            }
            app.miscHolder.loadQuizResults();
            contentsRenderer.callbacks = new VideoShareCallbacks(this);

            ContentsScreen contentsView = currentScreen;
            // Head order: begin, open head, charset, viewport, title, then one style element
            // holding everything below.
            contentsRenderer.begin();
            contentsRenderer.openHead();
            contentsRenderer.writeCharset();
            contentsRenderer.writeViewport();

            // The title uses the first non-empty title text of the screen, inserted as it is.
            contentsRenderer.writeLine("<title>Contents - " + contentsView.titleIndex.getFirstNonEmptyText() + "</title>");
            contentsRenderer.writeLine("<style type=\"text/css\">");

            ReaderSession bookSource = contentsRenderer.bookRegistry;
            ReaderSettings reader = bookSource.readerSettings;

            contentsRenderer.writeFontFaces(reader.speechSettings, "", contentsRenderer.output);

            // A portrait text size above 0 overrides the font size of the "body.contents" rule.
            // This writes into the reader's own stylesheet, so the value stays there for later
            // renders. Example: 18 gives "font-size: 18px".
            int sz = reader.portraitTextSize;
            if (sz > 0) {
                reader.styleSheet.findRule("body.contents").setDeclaration("font-size", sz + "px");
            }
            LanguageList gen = reader.fontRegistry;
            String presetName = reader.getPresetName();

            // CSS rules are rendered with format 2 when the renderer format is 3 and with format 1
            // for any other value.
            int format = contentsRenderer.format;
            if (format == 3) {
                format = 2;
            } else {
                format = 1;
            }

            // From the reader's stylesheet only rules with a non-blank selector not starting with
            // "ui." are copied, and of those only "body" (any case) or selectors containing
            // "contents" or "feed". Example: "div.feed-item" is copied, "ui.contents-bar" is not,
            // "p.verse" is not.
            ArrayList sheet = reader.styleSheet;
            int sheetSize = sheet.size();
            for (int i = 0; i < sheetSize; i++) {
                CssRule item = (CssRule) sheet.get(i);
                String selector = item.selector;
                if (StringUtils.isNotBlank(selector) && !selector.startsWith("ui.")) {
                    if (selector.equalsIgnoreCase("body") || selector.contains("contents") || selector.contains("feed")) {
                        // Each rule is rendered into a scratch buffer the renderer clears before
                        // handing it out.
                        contentsRenderer.writeLine(item.render(gen, presetName, format, contentsRenderer.clearScratch()));
                    }
                }
            }

            // With format 3 the content column is centred and at most 300px wide; otherwise the
            // WebKit tap highlight is turned off, once as a transparent rgba and once as the
            // keyword.
            contentsRenderer.writeLine("#content {");

            if (contentsRenderer.format == 3) {
                contentsRenderer.writeLine("    width: 100%;");
                contentsRenderer.writeLine("    max-width: 300px;");
                contentsRenderer.writeLine("    margin: 0 auto;");
            } else {
                contentsRenderer.writeLine("    -webkit-tap-highlight-color: rgba(0,0,0,0);");
                contentsRenderer.writeLine("    -webkit-tap-highlight-color: transparent;");
            }
            contentsRenderer.writeLine("}");
            contentsRenderer.writeLine("");

            // Built-in rules for the contents markup. They pass through the same CssRule.render
            // call as the reader's rules; ContentsItemTouchColor is the same key the script later
            // looks up in the reader's fontRegistry.
            Stylesheet customStyles = new Stylesheet();

            customStyles.addDeclarations("div.contents-item-block-base", "position: relative; cursor: pointer;");
            customStyles.addDeclarations("div.contents-item-block-base:hover", "background-color: ContentsItemTouchColor;");
            customStyles.addDeclarations("div.contents-heading-block-base", "position: relative;");
            customStyles.addDeclarations("div.contents-text-block-base", "text-align: left;");
            customStyles.addDeclarations("div.contents-layout-horizontal", "display: flex; flex-direction: row; align-items: center;");
            customStyles.addDeclarations("div.contents-layout-vertical", "display: flex; flex-direction: column;");
            // Added together with contents-layout-horizontal for the reversed layout, so the image
            // sits on the right of the text.
            customStyles.addDeclarations("div.contents-layout-reverse", "flex-direction: row-reverse");
            customStyles.addDeclarations("div.contents-layout-horizontal .contents-text-block", "flex: 1 1 auto;");
            customStyles.addDeclarations("div.contents-layout-horizontal .contents-image-block", "float:none; margin:0; flex:0 0 auto;");
            customStyles.addDeclarations("div.contents-layout-vertical .contents-image-block", "float:none; margin:0; margin-bottom: 6px;");
            // The reversed-layout rule two lines down is more specific and moves this 12px gap to
            // the left side of the image.
            customStyles.addDeclarations("div.contents-layout-horizontal .contents-image-block", "margin-right:12px;");
            customStyles.addDeclarations("div.contents-layout-horizontal.contents-layout-reverse .contents-image-block", "margin-left:12px; margin-right:0;");
            customStyles.addDeclarations("img.contents-image", "width:100%; height:auto; display:block;");

            // A locked item shows a yellow triangle in its top right corner, drawn with borders on
            // an ::after box of zero size; the lock icon sits above it at z-index 10.
            customStyles.addDeclarations("div.contents-item-locked", "position: relative; overflow: hidden;");
            String triangle = "div.contents-item-locked::after";
            String value = "content: ''; position: absolute; top: 0; right: 0; width: 0; height: 0; border-left: 50px solid transparent; border-top: 50px solid yellow; background-size: cover; border-width: 70px;";
            customStyles.addDeclarations(triangle, value);
            customStyles.addDeclarations("div.contents-item-locked-image", "position:absolute; top:8px; right:8px; z-index:10;");
            customStyles.addDeclarations("div.contents-item-audio-image", "position:absolute; bottom:8px; right:8px; width:24px; height:24px; z-index:10;");
            customStyles.addDeclarations("div.contents-verse-of-the-day-block", "padding:0; overflow:hidden; position:relative; margin-bottom:10px;");
            customStyles.addDeclarations("img.contents-verse-of-the-day-image", "width:100%; height:auto; display:block;");

            // Both verse-of-the-day buttons are 40px circles on the image's bottom edge. With
            // share at right 10px and edit at right 60px, the gap between them is 60 - 10 - 40 =
            // 10px.
            String actionButtonDecls = "position:absolute; bottom:10px; width:40px; height:40px; display:flex; align-items:center; justify-content:center; border:none; border-radius:50%; box-shadow:none; z-index:20;";
            customStyles.addDeclarations("div.contents-verse-of-the-day-edit, div.contents-verse-of-the-day-share", actionButtonDecls);
            customStyles.addDeclarations("div.contents-verse-of-the-day-edit", "right:60px;");
            customStyles.addDeclarations("div.contents-verse-of-the-day-share", "right:10px;");
            customStyles.addDeclarations("div.contents-verse-of-the-day-edit svg, div.contents-verse-of-the-day-share svg", "width:24px; height:24px; display:block;");

            // A carousel is a single row that scrolls sideways; nowrap keeps the cards on one
            // line.
            customStyles.addDeclarations("div.contents-carousel-row", "overflow-x: auto; overflow-y: hidden; -webkit-overflow-scrolling: touch; white-space: nowrap; padding: 8px 0;");
            customStyles.addDeclarations("div.contents-carousel-inner", "display: -webkit-flex; display: flex; -webkit-flex-direction: row; flex-direction: row; -webkit-flex-wrap: nowrap; flex-wrap: nowrap; -webkit-align-items: stretch; align-items: stretch; padding-right: 1px;");
            customStyles.addDeclarations("div.contents-carousel-item-block-base", "flex: 0 0 auto; margin-right:10px; vertical-align: top; box-sizing: border-box; white-space: normal; cursor: pointer;");
            customStyles.addDeclarations("div.contents-carousel-item-block-base:hover", "background-color: ContentsItemTouchColor;");
            customStyles.addDeclarations("div.contents-carousel-inner > .contents-carousel-item-block-base:last-child", "margin-right: 0;");

            // Card width for n visible cards leaves room for n - 1 gaps of 10px and divides by a
            // little more than n, so part of the next card shows. Example for n3 in a 345px row:
            // (345 - 20) / 3.25 = 100px per card; three cards plus three 10px margins take 330px,
            // leaving 15px of the fourth card visible. Only n1 to n5 get a width rule.
            customStyles.addDeclarations(".contents-carousel-inner.n1 .contents-carousel-item-block-base", "width: calc((100% - (0 * 10px)) / 1.20);");
            customStyles.addDeclarations(".contents-carousel-inner.n2 .contents-carousel-item-block-base", "width: calc((100% - (1 * 10px)) / 2.20);");
            customStyles.addDeclarations(".contents-carousel-inner.n3 .contents-carousel-item-block-base", "width: calc((100% - (2 * 10px)) / 3.25);");
            customStyles.addDeclarations(".contents-carousel-inner.n4 .contents-carousel-item-block-base", "width: calc((100% - (3 * 10px)) / 4.30);");
            customStyles.addDeclarations(".contents-carousel-inner.n5 .contents-carousel-item-block-base", "width: calc((100% - (4 * 10px)) / 5.30);");
            customStyles.addDeclarations("div.contents-carousel-item-block img", "width: 100%;");
            customStyles.addDeclarations("div.contents-carousel-item-text-block", "padding-top: 6px; padding-bottom: 6px;");
            customStyles.addDeclarations("div.contents-carousel-item-title-block", "display: block; width: 100%; white-space: normal; overflow-wrap: break-word; word-wrap: break-word;");
            customStyles.addDeclarations("div.contents-carousel-item-subtitle-block", "padding-top: 4px; display: block; width: 100%; white-space: normal; overflow-wrap: break-word; word-wrap: break-word;");

            // Grid cells are spread with space-between, so the 10px gaps come from the leftover
            // width rather than from margins.
            customStyles.addDeclarations("div.contents-grid-row", "display: -webkit-box; display: -webkit-flex; display: flex; -webkit-flex-wrap: wrap; flex-wrap: wrap; justify-content: space-between; padding: 8px 0;");
            customStyles.addDeclarations("div.contents-grid-cols-1 .contents-grid-item-block", "width: 100%;");
            // Example for two columns in a 330px row: (330 - 10) / 2 = 160px per cell, with the
            // remaining 10px between them. Width rules exist only for one to three columns.
            customStyles.addDeclarations("div.contents-grid-cols-2 .contents-grid-item-block", "width: calc((100% - 10px) / 2);");
            customStyles.addDeclarations("div.contents-grid-cols-3 .contents-grid-item-block", "width: calc((100% - (2 * 10px)) / 3);");

            customStyles.addDeclarations("div.contents-grid-item-block-base", "flex: 0 0 auto; box-sizing: border-box; cursor: pointer;");
            customStyles.addDeclarations("div.contents-grid-item-block-base:hover", "background-color: ContentsItemTouchColor;");
            customStyles.addDeclarations("div.contents-grid-item-block-base img", "width: 100%;");
            customStyles.addDeclarations("div.contents-grid-item-text-block", "padding-top: 6px; padding-bottom: 6px;");
            customStyles.addDeclarations("div.contents-grid-item-title-block", "display: block; width: 100%; white-space: normal; overflow-wrap: break-word; word-wrap: break-word;");
            customStyles.addDeclarations("div.contents-grid-item-subtitle-block", "padding-top: 4px; display: block; width: 100%; white-space: normal; overflow-wrap: break-word; word-wrap: break-word;");

            customStyles.addDeclarations("div.contents-feed-heading", "position: relative; cursor: pointer;");
            customStyles.addDeclarations("div.contents-feed-heading:hover", "background-color: ContentsItemTouchColor;");
            int feedVersion = FeedRenderer.version;
            customStyles.addDeclarations("img.feed-image", "width: 100%;");
            customStyles.addDeclarations("div.feed-item-base", "position: relative; cursor: pointer;");

            // These rules are written after the reader's rules, so on equal specificity the
            // built-in declarations win in the cascade.
            int customStylesSz = customStyles.size();
            for (int i = 0; i < customStylesSz; i++) {
                CssRule r = (CssRule) customStyles.get(i);
                String textRule = r.render(gen, presetName, format, contentsRenderer.clearScratch());
                contentsRenderer.writeLine(textRule);
            }

            // Smaller buttons for format 3, written after the built-in rules so they override
            // them: 30px buttons with share at 8px and edit at 46px leave an 8px gap.
            if (contentsRenderer.format == 3) {
                contentsRenderer.writeLine("div.contents-verse-of-the-day-edit, div.contents-verse-of-the-day-share {");
                contentsRenderer.writeLine("    bottom: 8px;");
                contentsRenderer.writeLine("    width: 30px;");
                contentsRenderer.writeLine("    height: 30px;");
                contentsRenderer.writeLine("}");
                contentsRenderer.writeLine("div.contents-verse-of-the-day-edit {");
                contentsRenderer.writeLine("    right: 46px;");
                contentsRenderer.writeLine("}");
                contentsRenderer.writeLine("div.contents-verse-of-the-day-share {");
                contentsRenderer.writeLine("    right: 8px;");
                contentsRenderer.writeLine("}");
                contentsRenderer.writeLine("div.contents-verse-of-the-day-edit svg, div.contents-verse-of-the-day-share svg {");
                contentsRenderer.writeLine("    width: 18px;");
                contentsRenderer.writeLine("    height: 18px;");
                contentsRenderer.writeLine("}");
            }

            contentsRenderer.writeLine("</style>");
            contentsRenderer.closeHead();
            contentsRenderer.writeLine("");

            // The screen-wide settings decide whether item titles and subtitles are shown; they
            // are stored in the renderer fields isBookOpen and isReferenceOpen.
            SettingsList constants = (SettingsList) bookSource.readerConfig.listeners;

            contentsRenderer.isBookOpen = constants.getBoolean("show-titles");
            contentsRenderer.isReferenceOpen = constants.getBoolean("show-subtitles");

            contentsRenderer.openBody("contents");
            contentsRenderer.writeLine("<div id=\"content\">");

            // depth is the running number in the "I-n" ids and is counted through all item kinds
            // below. Example: a heading, a link and a three-card carousel give the heading number
            // 0 (it writes no id), the link I-1 and the cards I-2 to I-4. Items skipped for
            // language, feed items, video items and empty carousels or grids take no number.
            contentsRenderer.depth = 0;
            ArrayList items = contentsView.items;
            int itemsSz = items.size();
            for (int i = 0; i < itemsSz; i++) {
                ContentsItem item = (ContentsItem) items.get(i);
                // Items not meant for the current language are skipped entirely and consume no id
                // number.
                if (!item.isVisibleInLanguage((String) bookSource.readerSettings.fontStore.cache)) {
                    continue;
                }
                // Branches by the type's ordinal: 0 and 1 for single entries (headings and links),
                // then carousel, grid, feed, video and verse of the day, as the markup of each
                // case shows.
                switch (item.type.ordinal()) {
                    case 0:
                    case 1: {
                        // Resolves the item's target to a book model and document; the document
                        // may be null, which the reference check below allows for.
                        BookPosition data = contentsRenderer.resolveLinkTarget(item);
                        BookModel bookModel = (BookModel) data.model;
                        BookDocument page = (BookDocument) data.document;
                        ItemLayout itemLayout = item.getLayout();
                        String itemStyle = contentsRenderer.buildItemStyle(item);
                        ItemType headingType = ItemType.HEADING;

                        if (item.type == headingType) {
                            contentsRenderer.writeLine("<div class=\"contents-heading-block contents-heading-block-base\"" + itemStyle + ">");
                        } else {
                            // The id uses the current depth, which is raised only after the whole
                            // item is written.
                            String idValue = "I-" + contentsRenderer.depth;
                            LinkType linkType = item.linkType;
                            String content = linkType == LinkType.LINK_TO_REFERENCE
                                    ? "contents-item-block contents-item-block-base contents-link-ref"
                                    : "contents-item-block contents-item-block-base contents-link-screen";
                            boolean locked;
                            // Only reference links into a quiz document that ReaderSession does
                            // not report as unlocked get the locked class, which draws the corner
                            // triangle, and the lock icon.
                            if (linkType == LinkType.LINK_TO_REFERENCE && BookDocument.isQuiz(page)) {
                                boolean isUnlocked = ReaderSession.isUnlocked(bookModel, page);
                                locked = !isUnlocked;
                                if (!isUnlocked) {
                                    content = content.concat(" contents-item-locked");
                                }
                            } else {
                                locked = false;
                            }
                            contentsRenderer.writeLine("<div class=\"" + content + "\" id=\"" + idValue + "\"" + itemStyle + " tabindex=\"0\">");
                            if (locked) {
                                String lockImage = "ic_lock_black_24.png";
                                // Format 3 pages find their icons under "images/"; others use the
                                // bare file name, and both are passed through prefixBaseUrl.
                                if (contentsRenderer.format == 3) {
                                    lockImage = "images/".concat("ic_lock_black_24.png");
                                }
                                contentsRenderer.writeLine("<div class=\"contents-item-locked-image\"><img src=\"" + contentsRenderer.prefixBaseUrl(lockImage) + "\"/></div>");
                            }
                        }
                        if (!item.audio.isEmpty()) {
                            String audioImage = "ic_volume_up_black_24.png";
                            if (contentsRenderer.format == 3) {
                                audioImage = "images/".concat("ic_volume_up_black_24.png");
                            }
                            String audioUrl = contentsRenderer.prefixBaseUrl(audioImage);
                            // The icon image has its own "A-n" id. A tap on it is handled by the
                            // audio click handler with the image as target, which then navigates
                            // to "A-n" instead of "I-n".
                            contentsRenderer.writeLine("<div class=\"contents-item-audio-image\"><img id=\"" + "A-" + contentsRenderer.depth + "\" src=\"" + audioUrl + "\"/></div>");
                        }
                        // Layout ordinal 0 puts the image beside the text, 1 does the same
                        // reversed, 2 to 4 stack image and text, and any other value adds no
                        // layout class.
                        int layoutOrdinal = itemLayout.ordinal();
                        String localClass;
                        if (layoutOrdinal == 0) {
                            localClass = "contents-layout-horizontal";
                        } else if (layoutOrdinal == 1) {
                            localClass = "contents-layout-horizontal contents-layout-reverse";
                        } else if (layoutOrdinal == 2 || layoutOrdinal == 3 || layoutOrdinal == 4) {
                            localClass = "contents-layout-vertical";
                        } else {
                            localClass = "";
                        }
                        contentsRenderer.writeLine("<div class=\"" + localClass + "\">");

                        // An image is written only when the layout has one and the file name is
                        // not blank.
                        if (itemLayout.hasImage() && StringUtils.isNotBlank(item.imageFilename)) {
                            String imageUrl = contentsRenderer.resolveUrl(item.imageFilename, bookModel, page);
                            AbstractCollection attributeList = item.attributes;
                            String imageWidth;
                            // The attributes are read only when the item has any, so an item
                            // without attributes never has an image width from there.
                            if (attributeList != null && !attributeList.isEmpty()) {
                                imageWidth = item.getAttributes().getString("image-width", null);
                            } else {
                                imageWidth = null;
                            }
                            // Without an explicit width, image-over-text and image-only layouts
                            // fill the block; other layouts get no width style. Example: an
                            // "image-width" of "30%" gives style="width:30%;".
                            if (imageWidth == null && (itemLayout == ItemLayout.IMAGE_TOP_TEXT_BOTTOM || itemLayout == ItemLayout.IMAGE_ONLY)) {
                                imageWidth = "100%";
                            }
                            String blockStyle = StringUtils.isNotBlank(imageWidth) ? " style=\"width:" + imageWidth + ";\"" : "";
                            contentsRenderer.writeLine("<div class=\"contents-image-block\"" + blockStyle + ">");
                            contentsRenderer.writeLine("<img class=\"contents-image\" src=\"" + imageUrl + "\"/>");
                            contentsRenderer.writeLine("</div>");
                        }

                        if (itemLayout.hasText()) {
                            contentsRenderer.writeLine("<div class=\"contents-text-block contents-text-block-base\">");

                            // Titles appear only when the item has one and the screen's
                            // show-titles setting is on; headings use heading class names. Text
                            // passes through replaceTildes and is not escaped.
                            if (item.hasTitle() && contentsRenderer.isBookOpen) {
                                String titleValue = contentsRenderer.getLocalizedText(item.title);
                                String key = item.type == headingType ? "contents-heading-title" : "contents-title";
                                contentsRenderer.writeLine("<div class=\"" + key + "\">" + contentsRenderer.replaceTildes(titleValue) + "</div>");
                            }

                            if (item.hasSubtitle() && contentsRenderer.isReferenceOpen) {
                                String subtitleValue = contentsRenderer.getLocalizedText(item.subtitle);
                                String key = item.type == headingType ? "contents-heading-subtitle" : "contents-subtitle";
                                contentsRenderer.writeLine("<div class=\"" + key + "\">" + contentsRenderer.replaceTildes(subtitleValue) + "</div>");
                            }

                            // The reference line needs the reader's notRabMode, a non-heading
                            // reference link and the item's "show-reference" attribute; it is left
                            // out for hidden documents and quiz documents. Leaving the labelled
                            // block skips only the reference, and the text block is still closed
                            // below.
                            boolean showRef = item.getAttributes().getBoolean("show-reference");
                            showReference:
                            {
                                if (reader.notRabMode && item.type != headingType
                                        && item.linkType == LinkType.LINK_TO_REFERENCE && showRef) {
                                    ScriptureReference scriptureRef = new ScriptureReference(item.linkTarget);
                                    if (page != null) {
                                        if (page.hiddenFlag) {
                                            break showReference;
                                        }
                                    } else {
                                        int defaultIndex = BookDocument.DEFAULT_INDEX;
                                    }
                                    if (!BookDocument.isQuiz(page)) {
                                        String refHtml = ReaderSession.formatReference(bookModel, scriptureRef, true, true);
                                        if (StringUtils.isNotBlank(refHtml)) {
                                            contentsRenderer.writeLine("<div class=\"contents-ref\">" + refHtml + "</div>");
                                        }
                                    }
                                }
                            }
                            contentsRenderer.writeLine("</div>");
                        }

                        // Closes the layout div and then the item or heading block.
                        contentsRenderer.writeLine("</div>");
                        contentsRenderer.writeLine("</div>");
                        // Headings also advance the counter even though their block carries no id.
                        contentsRenderer.depth++;
                        break;
                    }
                    case 2: {
                        // Carousel cards are the sub-items for the current language; with none,
                        // nothing is written and no id number is used.
                        ArrayList subItems = contentsRenderer.getItemsInLanguage(item);
                        if (subItems.isEmpty()) {
                            break;
                        }
                        contentsRenderer.writeLine("<div class=\"contents-carousel\">");
                        contentsRenderer.writeItemHeading(item, "carousel", null);
                        contentsRenderer.writeLine("<div class=\"contents-carousel-row\">");
                        // "visible-items" defaults to 3 and becomes the n-class that picks the
                        // card width.
                        int visibleItems = item.getAttributes().getIntOr(3, "visible-items");
                        contentsRenderer.writeLine("<div class=\"contents-carousel-inner " + "n" + visibleItems + "\">");

                        int subItemsSz = subItems.size();
                        for (int j = 0; j < subItemsSz; j++) {
                            ContentsItem nextItem = (ContentsItem) subItems.get(j);
                            // Each card resolves its own target for the image URL and gets its own
                            // "I-n" id. The alt text is HTML-escaped, while the visible title only
                            // passes through replaceTildes.
                            BookPosition data = contentsRenderer.resolveLinkTarget(nextItem);
                            TranslationList titleValue = nextItem.title;

                            contentsRenderer.writeLine("<div class=\"contents-carousel-item-block contents-carousel-item-block-base\""
                                    + " id=\"I-" + contentsRenderer.depth + "\"" + contentsRenderer.buildItemStyle(nextItem) + " tabindex=\"0\">");
                            ItemLayout layout2 = nextItem.getLayout();
                            if (layout2.hasImage() && StringUtils.isNotBlank(nextItem.imageFilename)) {
                                String nextLocalized = contentsRenderer.resolveUrl(nextItem.imageFilename, (BookModel) data.model, (BookDocument) data.document);
                                contentsRenderer.writeLine("<img src=\"" + nextLocalized + "\" alt=\"" + HtmlSanitizer.escapeHtml(contentsRenderer.getLocalizedText(titleValue)) + "\"/>");
                            }
                            // Unlike single entries, card titles and subtitles ignore the screen's
                            // show-titles and show-subtitles settings.
                            if (layout2.hasText() && (nextItem.hasTitle() || nextItem.hasSubtitle())) {
                                contentsRenderer.writeLine("<div class=\"contents-carousel-item-text-block\">");
                                if (nextItem.hasTitle()) {
                                    String titleLoc = contentsRenderer.replaceTildes(contentsRenderer.getLocalizedText(titleValue));
                                    contentsRenderer.writeLine("<div class=\"contents-carousel-item-title-block contents-carousel-item-title\">" + titleLoc + "</div>");
                                }
                                if (nextItem.hasSubtitle()) {
                                    String curSubtitle = contentsRenderer.replaceTildes(contentsRenderer.getLocalizedText(nextItem.subtitle));
                                    contentsRenderer.writeLine("<div class=\"contents-carousel-item-subtitle-block contents-carousel-item-subtitle\">" + curSubtitle + "</div>");
                                }
                                contentsRenderer.writeLine("</div>");
                            }
                            contentsRenderer.writeLine("</div>");
                            contentsRenderer.depth++;
                        }
                        // Closes the inner row, the scrolling row and the carousel.
                        contentsRenderer.writeLine("</div>");
                        contentsRenderer.writeLine("</div>");
                        contentsRenderer.writeLine("</div>");
                        break;
                    }
                    case 3: {
                        ArrayList subItems = contentsRenderer.getItemsInLanguage(item);
                        if (subItems.isEmpty()) {
                            break;
                        }
                        contentsRenderer.writeLine("<div class=\"contents-grid\">");
                        contentsRenderer.writeItemHeading(item, "grid", null);
                        // The column class is the number of sub-items, so all cells share one row
                        // width; four or more sub-items get a class with no width rule.
                        contentsRenderer.writeLine("<div class=\"contents-grid-row contents-grid-cols-" + subItems.size() + "\">");

                        int subItemsSz = subItems.size();
                        for (int j = 0; j < subItemsSz; j++) {
                            ContentsItem nextItem = (ContentsItem) subItems.get(j);
                            BookPosition data = contentsRenderer.resolveLinkTarget(nextItem);
                            TranslationList titleValue = nextItem.title;

                            contentsRenderer.writeLine("<div class=\"contents-grid-item-block contents-grid-item-block-base\""
                                    + " id=\"I-" + contentsRenderer.depth + "\"" + contentsRenderer.buildItemStyle(nextItem) + " tabindex=\"0\">");
                            ItemLayout layout2 = nextItem.getLayout();
                            if (layout2.hasImage() && StringUtils.isNotBlank(nextItem.imageFilename)) {
                                String nextLocalized = contentsRenderer.resolveUrl(nextItem.imageFilename, (BookModel) data.model, (BookDocument) data.document);
                                contentsRenderer.writeLine("<img src=\"" + nextLocalized + "\" alt=\"" + HtmlSanitizer.escapeHtml(contentsRenderer.getLocalizedText(titleValue)) + "\"/>");
                            }
                            if (layout2.hasText() && (nextItem.hasTitle() || nextItem.hasSubtitle())) {
                                contentsRenderer.writeLine("<div class=\"contents-grid-item-text-block\">");
                                if (nextItem.hasTitle()) {
                                    String localized = contentsRenderer.replaceTildes(contentsRenderer.getLocalizedText(titleValue));
                                    contentsRenderer.writeLine("<div class=\"contents-grid-item-title-block contents-grid-item-title\">" + localized + "</div>");
                                }
                                if (nextItem.hasSubtitle()) {
                                    String subtitleText = contentsRenderer.replaceTildes(contentsRenderer.getLocalizedText(nextItem.subtitle));
                                    contentsRenderer.writeLine("<div class=\"contents-grid-item-subtitle-block contents-grid-item-subtitle\">" + subtitleText + "</div>");
                                }
                                contentsRenderer.writeLine("</div>");
                            }
                            contentsRenderer.writeLine("</div>");
                            contentsRenderer.depth++;
                        }
                        contentsRenderer.writeLine("</div>");
                        contentsRenderer.writeLine("</div>");
                        break;
                    }
                    case 4: {
                        String channelTitle = item.linkTarget;
                        // A feed is written only when its channel exists and has items, and only
                        // after the two loading passes above.
                        Channel channel2 = bookSource.feeds.findByValue(channelTitle);
                        if (channel2 != null) {
                            app.feed2.ItemList feedItems2 = channel2.items;
                            if (!feedItems2.isEmpty()) {
                                FeedRenderer rendererInfo = new FeedRenderer(bookSource, contentsRenderer.format);
                                // The list of pending feed images is created if none was
                                // collected, so the FeedRenderer always receives a list, shared
                                // with the renderer.
                                if (contentsRenderer.pendingItems == null) {
                                    contentsRenderer.pendingItems = new ArrayList<>();
                                }
                                rendererInfo.source = contentsRenderer.pendingItems;
                                contentsRenderer.writeLine("<div class=\"contents-feed\">");
                                // The heading gets the id "FEED-" plus the channel title; each
                                // feed entry gets "F-", the channel title and its index.
                                contentsRenderer.writeItemHeading(item, "feed", "FEED-" + channel2.title);
                                contentsRenderer.writeLine("<div class=\"contents-feed-items\">");

                                // "max-items" defaults to 2, and the loop also stops at the
                                // channel's size. Example: five items and the default give entries
                                // 0 and 1; one item gives only entry 0.
                                int maxItems = item.getAttributes().getIntOr(2, "max-items");
                                for (int k = 0; k < maxItems && k < feedItems2.size(); k++) {
                                    Item feed = (Item) feedItems2.get(k);
                                    rendererInfo.renderFeedItem(contentsRenderer.output, feed, "F-" + channel2.title + "-" + k);
                                }
                                contentsRenderer.writeLine("</div>");
                                contentsRenderer.writeLine("</div>");
                            }
                        }
                        break;
                    }
                    case 5:
                        // Writes only an empty container for the video.
                        contentsRenderer.writeLine("<div class=\"contents-video\">");
                        contentsRenderer.writeLine("</div>");
                        break;
                    case 6: {
                        // Render the verse image once and keep it as a data URL
                        CallbackAdapter imageSource = contentsRenderer.currentPage;
                        String imageData;
                        if (imageSource != null) {
                            VerseImageBuilder builder = (VerseImageBuilder) imageSource.target;
                            builder.prepare();
                            // The data URL is built once and kept on the builder, so later loads
                            // reuse it until onDestroyView drops the helper. A null bitmap stores
                            // null and the next load tries again.
                            if (builder.imageDataUrl == null && builder.hasRequiredData()) {
                                Bitmap bitmap = builder.buildImage();
                                String dataUrl;
                                if (bitmap != null) {
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    // JPEG at quality 88; NO_WRAP keeps the Base64 text on one
                                    // line, so the data URL has no line breaks inside the src
                                    // attribute.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 88, stream);
                                    dataUrl = "data:image/jpeg;base64,"
                                            + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
                                } else {
                                    dataUrl = null;
                                }
                                builder.imageDataUrl = dataUrl;
                            }
                            imageData = builder.imageDataUrl;
                        } else {
                            imageData = null;
                        }

                        // With no image nothing is written, but the id number is still used.
                        if (StringUtils.isBlank(imageData)) {
                            contentsRenderer.depth++;
                            break;
                        }

                        contentsRenderer.writeItemHeading(item, "verse-of-the-day", null);

                        String idValue = "I-" + contentsRenderer.depth;
                        String itemStyle = contentsRenderer.buildItemStyle(item);
                        // The builder's footer becomes the image's alt text, with "Verse of the
                        // Day" when it is blank.
                        CallbackAdapter captionSource = contentsRenderer.currentPage;
                        String footer;
                        if (captionSource != null) {
                            VerseImageBuilder builder = (VerseImageBuilder) captionSource.target;
                            builder.prepare();
                            footer = builder.footer;
                        } else {
                            footer = "";
                        }
                        // The block also carries the item block classes, so the tap script treats
                        // the whole image as an item with the id "I-n".
                        contentsRenderer.writeLine("<div class=\"contents-verse-of-the-day-block contents-item-block contents-item-block-base\" id=\""
                                + idValue + "\"" + itemStyle + " tabindex=\"0\">");
                        if (!StringUtils.isNotBlank(footer)) {
                            footer = "Verse of the Day";
                        }

                        contentsRenderer.writeLine("<img class=\"contents-verse-of-the-day-image\" src=\"" + imageData + "\" alt=\"" + HtmlSanitizer.escapeHtml(footer) + "\"/>");
                        // Both buttons draw their icons with currentColor, so the white set here
                        // colours the icons against the 35% black circle.
                        String buttonColor = "#FFFFFF";
                        contentsRenderer.writeLine("<div class=\"contents-verse-of-the-day-edit\" style=\"color:" + buttonColor + "; background:rgba(0,0,0,0.35);\">");
                        contentsRenderer.writeLine("<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\"><path fill=\"currentColor\" d=\"M21,19V5c0,-1.1 -0.9,-2 -2,-2H5c-1.1,0 -2,0.9 -2,2v14c0,1.1 0.9,2 2,2h14c1.1,0 2,-0.9 2,-2zM8.5,13.5l2.5,3.01L14.5,12l4.5,6H5l3.5,-4.5z\"/></svg>");
                        contentsRenderer.writeLine("</div>");
                        contentsRenderer.writeLine("<div class=\"contents-verse-of-the-day-share\" style=\"color:" + buttonColor + "; background:rgba(0,0,0,0.35);\">");
                        contentsRenderer.writeLine("<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\"><path fill=\"currentColor\" d=\"M18 16.08c-.76 0-1.44.30-1.96.77L8.91 12.7c.05-.23.09-.46.09-.7s-.04-.47-.09-.7l7.05-4.11A2.99 2.99 0 0 0 18 7.91 3 3 0 1 0 15 5c0 .24.04.47.09.7L8.04 9.81A3 3 0 1 0 8.04 14.2l7.12 4.18c-.05.20-.08.41-.08.62a2.92 2.92 0 1 0 2.92-2.92z\"/></svg>");
                        contentsRenderer.writeLine("</div>");

                        contentsRenderer.writeLine("</div>");
                        contentsRenderer.depth++;
                        break;
                    }
                    default:
                        break;
                }
            }
            // Closes the #content container opened before the items.
            contentsRenderer.writeLine("</div>");

            contentsRenderer.writeLine("<script>");

            String presetName2 = reader.getPresetName();
            String key = "ContentsItemTouchColor";
            // The touch colour comes from the reader's fontRegistry for the current preset and is
            // placed in the script as a quoted string.
            String colorValue = reader.fontRegistry.getString(key, presetName2);

            // The handler climbs from the tapped element to the nearest element with an id, paints
            // it with the touch colour and navigates to that id 100 ms later, so the highlight is
            // visible before the page leaves.
            contentsRenderer.writeLine("function onClickItem(e) {");
            contentsRenderer.writeLine("    e.stopPropagation();");
            contentsRenderer.writeLine("    var target = e.target;");
            contentsRenderer.writeLine("    while (target.id == '') { target = target.parentNode; }");
            contentsRenderer.writeLine("    target.style.background='" + colorValue + "';");
            contentsRenderer.writeLine("    setTimeout(function() {");
            contentsRenderer.writeLine("        window.location.href = target.id;");
            contentsRenderer.writeLine("    }, 100);");
            contentsRenderer.writeLine("    return false;");
            contentsRenderer.writeLine("}");
            contentsRenderer.writeLine("");

            // Audio taps navigate at once without a highlight; the icon image has its own "A-n"
            // id, so the climb stops on the image itself.
            contentsRenderer.writeLine("function onClickAudioItem(e) {");
            contentsRenderer.writeLine("    e.stopPropagation();");
            contentsRenderer.writeLine("    var target = e.target;");
            contentsRenderer.writeLine("    while (target.id == '') { target = target.parentNode; }");
            contentsRenderer.writeLine("    window.location.href = target.id;");
            contentsRenderer.writeLine("    return false;");
            contentsRenderer.writeLine("}");
            contentsRenderer.writeLine("");

            // Sends the tap point in device pixels. Example: clientX 100 and clientY 200 at a
            // pixel ratio of 2.5 give "S-250-500"; with no ratio reported, 1 is used.
            contentsRenderer.writeLine("function onClickVerseOfTheDayShare(e) {");
            contentsRenderer.writeLine("    e.stopPropagation();");
            contentsRenderer.writeLine("    var scale = window.devicePixelRatio || 1;");
            contentsRenderer.writeLine("    window.location.href = 'S-' + Math.round(e.clientX * scale) + '-' + Math.round(e.clientY * scale);");
            contentsRenderer.writeLine("    return false;");
            contentsRenderer.writeLine("}");
            contentsRenderer.writeLine("");

            // The edit button always navigates to the fixed "E-" target.
            contentsRenderer.writeLine("function onClickVerseOfTheDayEdit(e) {");
            contentsRenderer.writeLine("    e.stopPropagation();");
            contentsRenderer.writeLine("    window.location.href = 'E-';");
            contentsRenderer.writeLine("    return false;");
            contentsRenderer.writeLine("}");
            contentsRenderer.writeLine("");

            // The script sits after the content, so every img and div already exists when these
            // loops run.
            contentsRenderer.writeLine("var els = document.getElementsByTagName('img');");
            contentsRenderer.writeLine("");

            contentsRenderer.writeLine("for (var i = 0; i < els.length; i++) {");
            // Only images inside an audio icon block get the audio handler; stopPropagation keeps
            // the surrounding item's handler from also firing.
            contentsRenderer.writeLine("    if (els[i].parentNode.className.indexOf('contents-item-audio-image') >= 0) {");
            contentsRenderer.writeLine("        els[i].addEventListener('click', onClickAudioItem, false);");
            contentsRenderer.writeLine("    }");
            contentsRenderer.writeLine("}");
            contentsRenderer.writeLine("els = document.getElementsByTagName('div');");
            contentsRenderer.writeLine("");

            contentsRenderer.writeLine("for (var i = 0; i < els.length; i++) {");
            // The edit and share buttons are checked first, so each gets only its own handler;
            // class names are matched as substrings, so the "-base" classes match as well.
            contentsRenderer.writeLine("    if (els[i].className.indexOf('contents-verse-of-the-day-edit') >= 0) {");
            contentsRenderer.writeLine("        els[i].addEventListener('click', onClickVerseOfTheDayEdit, false);");
            contentsRenderer.writeLine("    } else if (els[i].className.indexOf('contents-verse-of-the-day-share') >= 0) {");
            contentsRenderer.writeLine("        els[i].addEventListener('click', onClickVerseOfTheDayShare, false);");
            contentsRenderer.writeLine("    } else if ((els[i].className.indexOf('contents-item-block') >= 0) ||");
            contentsRenderer.writeLine("        (els[i].className.indexOf('contents-grid-item-block') >= 0) ||");
            contentsRenderer.writeLine("        (els[i].className.indexOf('contents-carousel-item-block') >= 0) ||");
            contentsRenderer.writeLine("        (els[i].className.indexOf('contents-feed-heading') >= 0) ||");
            contentsRenderer.writeLine("        (els[i].className.indexOf('feed-item-base') >= 0)) {");
            contentsRenderer.writeLine("        els[i].addEventListener('click', onClickItem, false);");
            contentsRenderer.writeLine("    }");
            contentsRenderer.writeLine("}");
            contentsRenderer.writeLine("");

            // Writes the renderer's hover script; the DOMContentLoaded block below calls
            // setupHoverBlocks for the tappable block classes.
            contentsRenderer.writeHoverScript();
            contentsRenderer.writeLine("");

            contentsRenderer.writeLine("document.addEventListener('DOMContentLoaded', function() {");
            contentsRenderer.writeLine("    setupHoverBlocks('.contents-item-block-base');");
            contentsRenderer.writeLine("    setupHoverBlocks('.contents-grid-item-block-base');");
            contentsRenderer.writeLine("    setupHoverBlocks('.contents-carousel-item-block-base');");
            contentsRenderer.writeLine("    setupHoverBlocks('.contents-feed-heading');");
            contentsRenderer.writeLine("});");

            contentsRenderer.writeLine("</script>");
            contentsRenderer.closeBody();
            contentsRenderer.closeHtml();

            // With a matching screen the page is the renderer's whole output; otherwise html stays
            // empty.
            html = contentsRenderer.output.toString();
        }

        CustomisedWebView view = webView;
        if (view != null) {
            int scrollY;
            // The saved offset is looked up only with a host listener and a non-blank screen id; a
            // missing entry gives 0, which restoreScroll later ignores.
            if (listener != null && StringUtils.isNotBlank(this.screenId)) {
                BaseReaderActivity2 activity = (BaseReaderActivity2) listener;
                String currentId = this.screenId;
                Integer savedScroll;
                if (StringUtils.isNotBlank(currentId)) {
                    savedScroll = (Integer) activity.pendingActions.get(currentId);
                } else {
                    savedScroll = null;
                }
                scrollY = savedScroll != null ? savedScroll : 0;
            } else {
                scrollY = 0;
            }
            // Stored before loading, so restoreScroll can apply it once the page is there.
            scrollPosition = scrollY;
            view.loadHtml(html);
        }
    }

    /**
     * Creates the verse helper on first use; onDestroyView clears it, so a new view gets a fresh
     * helper and a newly rendered image.
     */
    public final VerseImageBuilder getVerseHelper() {
        if (verseHelper == null)
            verseHelper = new VerseImageBuilder(getContext(), getPageCache(), getBookContext());
        return verseHelper;
    }

    /**
     * Returns true only when the helper has data, its verse has metadata with a label and extras,
     * and the start and end of the formatted verse range each match at least one extra. As a side
     * effect, a verse that is not playable has its chapter and verse queued for download.
     * prepare() is called before each field read, as elsewhere in this class.
     */
    public final boolean hasVerseContent(VerseImageBuilder helper) {
        if (helper == null || !helper.hasRequiredData())
            return false;

        helper.prepare();
        Section verse = helper.verse;
        if (verse == null)
            return false;

        PlaybackState meta = verse.metadata;
        if (meta == null || !meta.hasLabel())
            return false;

        helper.prepare();
        BookDocument chapter = helper.chapter;
        if (chapter != null && !verse.isPlayable()) {
            AudioDownloadManager downloadManager = getCacheStore();
            if (downloadManager != null)
                downloadManager.queueFiles(chapter, verse);
        }

        ItemList extras = meta.getExtras();
        helper.prepare();
        String verseRef = helper.parsedReference.formatVerses();
        if (extras == null || extras.isEmpty() || !StringUtils.isNotBlank(verseRef))
            return false;

        AbstractCollection startItems;
        AbstractCollection endItems;

        // The range is split on '-'. Example: "3-5" filters the extras for "3" and for "5"; "16"
        // uses one filtered list for both ends; three or more parts give null lists and false.
        ArrayList range = StringUtils.splitOn(verseRef, '-', false);
        if (range.size() == 1) {
            String singleRef = ((String) range.get(0)).trim();
            startItems = extras.filterItems(singleRef);
            endItems = startItems;
        } else if (range.size() == 2) {
            String startRef = ((String) range.get(0)).trim();
            String endRef = ((String) range.get(1)).trim();
            startItems = extras.filterItems(startRef);
            endItems = extras.filterItems(endRef);
        } else {
            startItems = null;
            endItems = null;
        }

        return startItems != null && endItems != null
            && !startItems.isEmpty() && !endItems.isEmpty();
    }

    /**
     * A style change recolours the background and bars and then rebuilds the whole page.
     */
    @Override
    public final void onBarStyleApplied() {
        int color = getBackgroundColor();
        this.layout.setBackgroundColor(color);
        applyBarColors();
        loadContents();
    }

    /**
     * Stores the current offset, clamped to at least 0, under screenId in the host's
     * pendingActions map. It does nothing without a host, a web view or a screen id.
     */
    public final void saveScrollPosition() {
        if (listener == null || webView == null
            || !StringUtils.isNotBlank(this.screenId)) {
            return;
        }
        int scrollY = Math.max(0, webView.getScrollYPosition());
        BaseReaderActivity2 activity = (BaseReaderActivity2) listener;
        String currentId = this.screenId;
        if (StringUtils.isNotBlank(currentId)) {
            activity.pendingActions.put(currentId, Math.max(0, scrollY));
        }
    }

    /**
     * Copies the verse helper's book, chapter and verse into the book context so that later
     * sharing works on that verse. The first panel book is replaced only when it is a different
     * object; chapter and position are always set. Returns false when the helper has no data.
     */
    public final boolean prepareShareState() {
        VerseImageBuilder helper = getVerseHelper();
        if (helper == null || !helper.hasRequiredData())
            return false;

        helper.prepare();
        BookModel book = helper.book;

        helper.prepare();
        BookDocument chapter = helper.chapter;

        helper.prepare();
        Section verse = helper.verse;

        if (book != getBookContext().getFirstPanelBook())
            getBookContext().setFirstPanelBook(book);

        getBookContext().setCurrentChapter(chapter);

        getBookContext().setCurrentPosition(verse);
        return true;
    }

    /**
     * Returns early when the progress dialog's request(205) or prepareShareState fails. From
     * Android Q on, the image goes into the media store under the media folder for the file name;
     * before Q it is written to filePath, turned into a file URI and passed to the media scanner.
     * Sharing happens only when a URI was obtained.
     */
    public final void shareImage() {
        if (!createProgressDialog().request(205))
            return;
        if (!prepareShareState())
            return;

        VerseImageBuilder helper = getVerseHelper();
        helper.prepare();
        ScriptureReference reference = helper.parsedReference;

        // The path is always generated, but only the pre-Q branch writes to it.
        String filePath = generateFileName("jpg", reference);
        Uri shareUri = null;
        if (FileManager.isAndroidQOrLater()) {
            String baseName = buildFileBaseName(reference);
            String fileName = baseName + ".jpg";

            Bitmap bitmap = getVerseHelper().buildImage();
            String mediaDir = FileManager.getMediaFolder(fileName);
            String absPath = AppUtils.joinPath(mediaDir, getBookContext().getDefaultValue());
            if (bitmap != null) {
                shareUri = AppUtils.saveBitmapToMediaStore(getAppApplication(), bitmap, fileName, absPath);
            }
        } else {
            String parentDirectory = AppUtils.getParentDirectory(filePath);
            AppUtils.createDirectory(parentDirectory);

            Bitmap bitmap = getVerseHelper().buildImage();
            // The file is used only when a bitmap exists and saving reports success; otherwise
            // shareUri stays null and nothing is shared.
            if (bitmap != null && AppUtils.saveBitmapToFile(filePath, bitmap)) {
                final File verseFile = new File(filePath);
                shareUri = getFileHelper().getFileUri(verseFile);
                final String[] paths = new String[] { filePath };
                MediaScannerConnection.scanFile(getAppApplication(), paths, null, new MediaScanLogger());
            }
        }

        if (shareUri != null) {
            ChapterShareManager shareHelper = new ChapterShareManager(getActivity(), getAppStore());

            // The share is recorded as "image" content for this reference before the share sheet
            // opens.
            trackShareContent("image", reference);

            String subject = getBookContext().getShareText(reference);

            String strId = Translator.INSTANCE.translate("Share_Image");
            shareHelper.shareStream(strId, shareUri, subject, "image/*", 904);
        }
    }

    public final void shareVerseOfTheDay() {
        // prepareShareState runs first and moves the book context to the verse even when
        // hasVerseContent then returns false and no export starts.
        boolean ready = prepareShareState();
        VerseImageBuilder helper = getVerseHelper();
        if (ready && hasVerseContent(helper)) {
            VideoShareCallbacks callback = new VideoShareCallbacks(this);
            MediaExportHandler action = new MediaExportHandler(this, callback);

            action.startExport(2);
        }
    }

    /**
     * Uses the configured background colour, or white when it cannot be parsed.
     */
    @Override
    public final int getBackgroundColor() {
        String color = getConfig().getBackgroundColor();
        return AppUtils.parseColorOrDefault(Color.WHITE, color);
    }

    /**
     * Requires an activity host to implement ContentsMenuListener and rethrows a
     * ClassCastException naming the host otherwise; a context that is not an Activity leaves
     * listener null.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            final Activity source = (Activity) context;
            try {
                this.listener = (ContentsMenuListener) source;
            } catch (ClassCastException ex) {
                throw new ClassCastException(source + " must implement OnContentsMenuListener");
            }
        }
    }

    /**
     * Builds the view in a fixed order: update the host's page state, forget old bars, read the
     * screen id, inflate, add the web view, fill the bottom bar and only then load the page, since
     * loadContents needs the web view.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedState) {
        if (listener != null) {
            BaseReaderActivity2 activity = (BaseReaderActivity2) listener;
            activity.currentPage = 51;
            activity.onPageRefresh();
        }
        setupBars();

        Bundle bundle = getArguments();
        if (bundle != null)
            this.screenId = bundle.getString("screen-id");

        // setupBars ran above, so the bar views are built fresh inside this new layout.
        this.layout = (LinearLayout) inflater.inflate(2131558479, container, false);
        setupInsetsListener(this.layout);

        LinearLayout webContainer = (LinearLayout) this.layout.findViewById(2131362551);
        this.webView = createWebView(getBackgroundColor());
        // The web view is inserted as the first child of its container.
        webContainer.addView(this.webView, 0);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The view is cleared before configuration and before loadContents fills it.
        webView.clear();
        webView.setEmbeddedYouTubeVideos(true);

        // The action handler is built with this fragment, tying the web view's actions to this
        // screen.
        this.webView.setActionHandler(
                new WebActionHandler(5, this));

        // Keep the screen id only if a contents menu entry refers to it
        String currentContent = this.screenId;
        // Looks for a contents menu entry whose secondary texts contain exactly the screen id; the
        // compare is case-sensitive, unlike the screen lookup in loadContents. With no match, null
        // goes to populateBottomBar.
        ArrayList resolvers = getBookContext().readerSettings.styleOverrides;
        MenuItemType menuContent = MenuItemType.CONTENTS;
        String menuName = null;
        searchMenus:
        for (Object resolver : resolvers) {
            TextResolver entry = (TextResolver) resolver;
            if (entry.kind != menuContent) {
                continue;
            }
            ArrayList secondary = entry.secondary;
            for (Object translation : secondary) {
                Translation item = (Translation) translation;
                if (StringUtils.isNotBlank(item.text)
                        && item.text.equals(currentContent)) {
                    menuName = currentContent;
                    break searchMenus;
                }
            }
        }

        populateBottomBar(MenuItemType.CONTENTS, menuName);

        loadContents();

        return this.layout;
    }

    @Override
    public final void onDestroyView() {
        // The scroll offset is saved before the web view reference is dropped, because
        // saveScrollPosition reads it.
        saveScrollPosition();

        if (this.webView != null)
            this.webView = null;

        // Dropping the helper also drops the cached verse image data URL.
        this.verseHelper = null;
        super.onDestroyView();
    }

    @Override
    public final void onDetach() {
        // With no listener, saveScrollPosition does nothing and loadContents uses an offset of 0.
        listener = null;
        super.onDetach();
    }

    @Override
    public final LinearLayout getBottomBarContainer() {
        // Needs the layout inflated in onCreateView; before that, layout is null.
        return (LinearLayout) this.layout.findViewById(2131361899);
    }

    @Override
    public final LinearLayout getMainContainer() {
        return this.layout;
    }

    @Override
    public final int getExtraBottomPadding() {
        return 51;
    }

    /**
     * Stops the videos of the contents page (the verse-of-the-day video and any embedded one), as
     * before the text-on-image designer is opened.
     */
    public final void stopVideo() {
        // Does nothing once onDestroyView has dropped the web view; the script pauses every video
        // element on the page.
        if (webView != null) {
            webView.runScript("var v=document.getElementsByTagName('video');for(var i=0;i<v.length;i++){v[i].pause();}");
        }
    }

    /**
     * Called before each new layout is inflated: the bottom bar and its divider of an earlier view
     * are forgotten, so that populateBottomBar and ensureTopDivider (which makes the divider only
     * once) build them in the new layout instead of reusing views of the old one.
     */
    public final void setupBars() {
        this.bottomBar = null;
        this.topDivider = null;
    }
}
