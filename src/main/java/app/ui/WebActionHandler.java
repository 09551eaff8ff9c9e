/*
 * Routes callbacks and link addresses from an app web view to the screen object that owns that
 * view. The int kind fixed at construction decides which type target is cast to, and each
 * overridden callback switches on it. runAction receives the address of a clicked link, most kinds
 * take its last path segment, and a chain of prefix tests picks the branch; many prefixes carry a
 * decimal index into data the owning screen already holds. Chapter pages (kind 4) go to
 * handleChapterLink, which covers selection, footnotes, reading plans, quizzes and assistant
 * chats. The page callbacks save and restore scroll and reading state, start quiz timers and map
 * font and book file requests to bundled assets.
 */
package app.ui;

import app.reader.AudioPlayerFragment;
import app.reader.ChapterFragment;
import app.reader.ContentsFragment;
import app.reader.MediaQuizManager;
import app.reader.PopupDialogFragment;
import app.reader.QuizTimerTask;
import app.reader.SearchFragment;
import app.reader.TextOnImageFragment;
import app.reader.VideoEventListener;
import app.reader.popup.ChapterPopup;
import app.ui5.BaseActionHandler;
import app.ui5.OnScreenTapListener;
import app.util3.Clock;
import app.util3.StringUtils;
import app.util3.Translator;
import app.media.AudioEngine;
import app.media.AudioState;
import app.media2.FolderScanTask;
import app.media3.MediaComposer;
import app.media4.MediaItem2;
import app.media4.SourceList;
import app.annotations.AnnotationList;
import app.annotation.Annotation;
import app.annotation.AnnotationHtmlBuilder;
import app.assistant.AssistantManager;
import app.assistant.ChatPageBuilder;
import app.assistant.ContentsRegistry;
import app.assistant.ReferenceFilter;
import app.reader2.BibleBooks;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.feed.ResourceTask;
import app.feed.TaggedCallback;
import app.feed.FeedFragment;
import app.feed.TextFormat;
import app.plan.Schedule;
import app.plan.PlanItem;
import app.plan.PlanSetup;
import app.plan.PlanStatus;
import app.plan.Section;
import app.quiz.Answer;
import app.quiz.Quiz;
import app.quiz.QuizQuestion;
import app.notes.ResourceGroup;
import app.main.BaseReaderActivity2;
import app.main.DataManager;
import app.main.LocalDataStore;
import app.html.HtmlRenderer;
import app.html.ViewState;
import app.network2.ApiRequestBuilder;
import app.ui4.AssetDatabaseHelper;
import app.ui4.BaseActivity;
import app.ui4.FileManager;
import app.feed2.Channel;
import app.feed2.Item;
import app.feed2.ItemList;
import app.captions.CaptionStyle;
import app.captions.ResourceType;
import app.captions.SettingsList;
import app.captions.StorageLocation2;
import app.contents.ContentsItem;
import app.contents.ItemType;
import app.contents.LinkType;
import app.contents.ScreenType;
import app.reader2.DisplaySettings;
import app.plans.PlansFragment;
import app.markup.MarkupStyleMap;
import app.verse.VerseImageBuilder;
import search.Label;
import search.VerseRange;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.bririvan.zh.tov.bible.AppApplication;
import com.bririvan.zh.tov.bible.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.android.common.components.CustomisedWebView;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.Messages;

/**
 * One instance serves one screen and keeps no state of its own beyond the two final fields. Every
 * switch ignores kinds it has no case for, so an unhandled kind makes a callback do nothing,
 * returns its input unchanged, or, in canLoadPage, falls back to the base class.
 */
public final class WebActionHandler extends BaseActionHandler {

    /**
     * Selects the branch in each callback and so the runtime type target must have: 0
     * BaseDialogFragment, 1 WebPageFragment, 3 BaseReaderActivity2, 4 ChapterFragment, 5
     * ContentsFragment, 6 PopupDialogFragment, 7 SearchFragment, 8 MediaQuizManager, 9
     * PlansFragment, 10 ChapterPopup. A mismatched pair throws ClassCastException at the first
     * cast in a callback.
     */
    public final int kind;
    /**
     * The screen that events are routed to. It is cast again on every call, so it must keep the
     * type its kind expects for as long as this handler is attached.
     */
    public final Object target;

    /**
     * Both values are fixed here. Nothing checks that target matches kind; a mismatch only shows
     * when a callback runs.
     */
    public WebActionHandler(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    /**
     * Only the last path segment is matched, against prefixes tested in order. The order matters
     * where one prefix begins another: "Q-NEXT-QUIZ" is tested before "Q-NEXT". Web, mail and
     * phone links are tested against the full label, because those tests need the scheme at the
     * start of the string. Indexes parsed with Integer.parseInt throw NumberFormatException on
     * non-digits, and most list lookups here are unchecked, so the page must only emit indexes
     * that exist in the chapter's data.
     */
    private final void handleChapterLink(String label) {
        // Dispatches a link clicked in the chapter web view
        ChapterFragment chapter = (ChapterFragment) target;
        // Every prefix test except the browser, mail and phone ones reads this segment rather than
        // the full label.
        String lastSegment = StringUtils.lastPathSegment(label);
        // Current book, passed to the footnote (F-), cross-reference (X-) and reference (R-)
        // handlers.
        BookModel book = chapter.getCurrentBook();
        // Can be null once the fragment is detached; the browser and dialer branches check it
        // before starting an activity.
        Activity owner = chapter.getActivity();

        // "SELECT-" is seven characters long, so a segment "SELECT-v12" gives the element id
        // "v12".
        if(lastSegment.startsWith("SELECT-")) {
            String id = lastSegment.substring(7);

            // Selection changes are ignored while audio is playing.
            if(chapter.getAudioMode() != AudioState.PLAYING) {
                 // limit on the number of selections allowed at one time
                 int MAX_SELECT = chapter.getConfig().getSettings().getInt("annotation-max-select");
                 // The id is added only while the list is below the configured limit: with a limit
                 // of 3 and three labels already chosen, the tap does nothing. A null selection
                 // list also blocks the add.
                 if((chapter.selectedLabels != null) && (chapter.selectedLabels.size() < MAX_SELECT)) {
                     chapter.selectedLabels.add(id);

                     // make this panel the active one and clear the selection in the other panel
                     AudioPlayerFragment viewer = ((BaseReaderActivity2) chapter.chapterListener).getBookViewer();
                     // When another panel was active, its selection is cleared and this panel's
                     // index becomes the active one, so at most one panel holds a selection.
                     if((viewer != null) && (viewer.activeSectionIndex != chapter.panelIndex)) {
                         ChapterFragment other = viewer.getActivePane();
                         if(other != null) {
                             other.clearSelection();
                         }
                         viewer.activeSectionIndex = chapter.panelIndex;
                     }
                     // If the selection panel cannot be updated, the id just added is taken out
                     // again (the first entry whose key matches, ignoring case) and the page is
                     // left unmarked. Otherwise the element gets the CSS class 'selected' on the
                     // page.
                     if(!chapter.updateSelectionPanel()) {
                        ContentsRegistry selected = chapter.selectedLabels;
                        int size = selected.size();
                        for(int i = 0; i < size; i++) {
                            // The loop breaks right after the removal, so the size read before the
                            // loop is never used on the shortened list.
                            Label label2 = (Label) selected.get(i);
                            if(label2.key.equalsIgnoreCase(id)) {
                                selected.remove(label2);
                                break;
                            }
                        }
                     }
                     else {
                        // The id is placed between single quotes in the script exactly as it
                        // arrived in the link.
                        chapter.runScript("modifyClassOfElements('" + id + "', 'selected', true);");
                     }
                 }
             }
        }
        else if(lastSegment.startsWith("DESELECT-")) {
            // "DESELECT-" is nine characters long; the rest is the element id.
            String id = lastSegment.substring(9);
            if(chapter.getAudioMode() != AudioState.PLAYING) {
                 ContentsRegistry selection = chapter.selectedLabels;
                 int size = selection.size();
                 // Only the first label whose key equals the id, ignoring case, is removed, and
                 // the loop stops at once so the size read earlier is not used after the removal.
                 for(int i = 0; i < size; i++) {
                     Label label2 = (Label) selection.get(i);
                     if(label2.key.equalsIgnoreCase(id)) {
                         selection.remove(label2);
                         break;
                     }
                 }

                 // make this panel the active one and clear the selection in the other panel
                 AudioPlayerFragment viewer = ((BaseReaderActivity2) chapter.chapterListener).getBookViewer();
                 // Same panel switch as SELECT-: a tap in this panel clears the other panel's
                 // selection and makes this one active.
                 if((viewer != null) && (viewer.activeSectionIndex != chapter.panelIndex)) {
                     ChapterFragment other = viewer.getActivePane();
                     if(other != null) {
                         other.clearSelection();
                     }
                     viewer.activeSectionIndex = chapter.panelIndex;
                 }
                 // Once nothing is selected, the reader's panels are hidden.
                 if(chapter.selectedLabels.isEmpty()) {
                     AudioPlayerFragment reader = ((BaseReaderActivity2) chapter.chapterListener).getBookViewer();
                     if(reader != null) {
                         reader.hidePanels();
                     }
                 }
                 // Removes the 'selected' class from the element on the page, mirroring the
                 // SELECT- branch.
                 chapter.runScript("modifyClassOfElements('" + id + "', 'selected', false);");
            }
        }
        else if(lastSegment.startsWith("TEXT-SELECTED")) {
            // a popup of menu items will open for the selected text
            int x = StringUtils.parseFirstInt(lastSegment);
            // x and y are the tap position reported by the page, read from the segment by the two
            // StringUtils helpers; they are in page units and are scaled to screen pixels below.
            int y = StringUtils.parseTrailingInt(lastSegment);

            // The popup is created on first use and kept on the chapter, so later selections reuse
            // it after refresh().
            if(chapter.textPopup == null) {
                chapter.textPopup = new ChapterPopup((BaseActivity) chapter.getActivity(), chapter.getBookContext());
            }
            Translator t = Translator.INSTANCE;
            ChapterPopup popup = chapter.textPopup;
            popup.refresh();

            // The menu list is rebuilt on every selection, so changes to the book's flags or
            // settings apply to the next popup.
            AnnotationList olist = new AnnotationList();

            // add items to the list
            SettingsList flags = chapter.getCurrentBook().features;
            // Each entry is added only when the book's feature flags allow it; 5001 to 5004 are
            // the ids given to the four possible entries.
            if(flags.getBoolean("bc-allow-copy-text")) {
                olist.addTextNote(5001, R.drawable.ic_copy_verse, t.translate("Menu_Item_Copy"));
            }
            if(flags.getBoolean("bc-allow-share-text")) {
                olist.addTextNote(5002, R.drawable.ic_share, t.translate("Menu_Item_Share"));
            }
            // Text on image needs three switches at once: images enabled in the settings, the
            // chapter's "text-on-image" feature, and the book flag.
            if(chapter.getSettings().areImagesEnabled() && chapter.hasFeature("text-on-image") && (flags.getBoolean("bc-allow-text-on-image"))) {
                olist.addTextNote(5003, R.drawable.ic_home_photo_png, t.translate("Menu_Item_Image"));
            }
            if(chapter.hasFeature("search")) {
                olist.addTextNote(5004, R.drawable.ic_menu_search, t.translate("Menu_Search"));
            }

            ((BaseActivity)chapter.getActivity()).hideKeyboard();
            // Page units are converted with the display density and offset by the web view's place
            // on screen: with density 2.0 and the view at (0, 300), a tap at (100, 80) puts the
            // popup at x = 200 and y = 160 + 300 - 160 = 300.
            float scale = chapter.getResources().getDisplayMetrics().density;
            int[] pos = new int[2];
            chapter.webView.getLocationOnScreen(pos);
            popup.showPopup(olist, Math.round(x*scale) + pos[0], Math.round(y*scale) + pos[1] - 160, false);
        }
        else if(lastSegment.startsWith("A-")) {
            // play the audio named in the link
            String content = lastSegment.substring(2);
            // The text after "A-" is passed as the audio name, with no listener for when playback
            // ends.
            chapter.playAudio(content, null);
        }
        else if(lastSegment.startsWith("AT-")) {
            // n indexes the assistant's filter list; the chosen filter supplies the label, title
            // and scale of the task.
            int n = Integer.parseInt(lastSegment.substring(3));
            // Start a new task-based chat
            String DEFAULT_SYSTEM_PROMPT = "You are a helpful assistant who provides answers in accordance with the Christian faith. This includes belief in the reliability and relevance of the Bible, the trinity, the importance of following Jesus as Saviour and Lord, and of sharing our faith with others. Your answers should reflect the belief that Jesus demonstrated God's love for sinners by suffering the penalty of death in their place, rose bodily from the dead, ascended to heaven and will come back again.";
            // The prompt is assembled from the filter label, the global template and a language
            // request, then its placeholders are filled.
            String prompt = "";

            ReferenceFilter filter = (ReferenceFilter) chapter.getBookContext().getAssistant().filters.get(n);

            AIManager ai = chapter.getAiManager();
            // Any running request is stopped before a new task starts, and chat mode is switched
            // off because a task page replaces the chat.
            if(ai != null) { ai.stopThreads(); }
            chapter.setChatMode(false);

            AssistantManager assistant = chapter.getBookContext().getAssistant();

            ScriptureReference ref = chapter.getCurrentReference();
            BookDocument doc = null;
            String verses = "";
            int chapterIndex = 0;
            ReaderSession session = chapter.getBookContext();
            // The answer language comes from the current font's language code.
            String language2 = session.readerSettings.getCurrentFont().language.getCode();
            String template = session.getAssistant().systemPrompt;

            // Parts are joined with one space when the prompt already has text, so a filter with
            // no label starts directly with the template.
            if(StringUtils.isNotBlank(filter.label)) {
                prompt += filter.label;
            }
            if(StringUtils.isNotBlank(template)) { // global template
                if(!prompt.isEmpty()) { prompt += " "; }
                prompt = TextFormat.concat(prompt, template);
            }
            // answer in the interface language
            if(StringUtils.isNotBlank(language2) && !language2.equalsIgnoreCase("en")) {
                if(!prompt.isEmpty()) { prompt += " "; }
                String lang = Translator.INSTANCE.lookup("Language_".concat(language2), "en");
                prompt += "Give your answer in " + lang + ".";
            }

            // With a reference, %reference% expands to "%book% %chapter%:%verses%" and the
            // document is looked up in the first panel's book. verses stays empty when the
            // reference has no verses.
            if(ref != null) {
                verses = ref.hasVerses() ? ref.formatVerses() : "";
                BookModel book2 = session.getFirstPanelBook();
                doc = book2.sections.findNamed(ref.book);
                chapterIndex = ref.startChapter;
                prompt = prompt.replace("%reference%", "%book% %chapter%:%verses%");
            }
            else {
                // Without a reference, the session's current chapter and position are used:
                // %reference% becomes "%book% %chapter%" when the position level is above zero,
                // otherwise just "%book%". With no current chapter the placeholder is left as
                // written.
                doc = session.currentChapter;
                app.reader2.Section loc = session.currentPosition;
                if(loc != null) {
                    chapterIndex = loc.level;
                }
                if(doc != null) {
                    if(chapterIndex > 0) {
                        prompt = prompt.replace("%reference%", "%book% %chapter%");
                    }
                    else {
                         prompt = prompt.replace("%reference%", "%book%");
                    }
                }
            }
            if(doc != null) {
                // names[2] is the third name stored for the book id, or empty when the id is
                // unknown. %biblical-language% becomes Greek when the testament is "NT" and Hebrew
                // for any other value; both placeholders stay as written when no document was
                // found.
                String[] names = (String[]) BibleBooks.BY_ID.get(doc.pageLabel);
                String testament = BibleBooks.getTestament(doc.pageLabel);
                prompt = prompt
                         .replace("%book%", names != null ? names[2] : "")
                         .replace("%biblical-language%", testament.equals("NT") ? "Greek" : "Hebrew");
            }
            // A zero chapter removes %chapter% altogether. For chapter 3 the expanded reference
            // reads "<book name> 3" followed by the verses part when the reference has verses.
            if(chapterIndex > 0) {
                 prompt = prompt
                         .replace("%chapter%", Integer.toString(chapterIndex));
            }
            else {
                 prompt = prompt
                         .replace("%chapter%", "");
            }
            // Done last, so any %verses% that came from the %reference% expansion is also filled.
            prompt = prompt.replace("%verses%", verses); // may be blank

            // The message list is an optional system message followed by the user prompt.
            Messages allMsgs = new Messages();
            // a system prompt is only needed when the provider has no assistant of its own
            if(!session.getAssistant().providers.getFirstEnabledProvider().hasAssistantId()) {
                AssistantManager tabState = session.getAssistant();
                String systemPrompt = !tabState.ready ? tabState.language : DEFAULT_SYSTEM_PROMPT;
                allMsgs.add("system", systemPrompt);
            }
            // include the user prompt
            allMsgs.add("user", prompt);

            // The manager is read again after the stop and chat mode change above.
            ai = chapter.getAiManager();
            AIProvider provider = assistant != null ? assistant.providers.getFirstEnabledProvider() : null;
            // Follow-up chat needs the "task-follow-up-chat" flag and an AI manager; the task
            // messages are then stored as the "assistant-chat" history, so a later ASSISTANT-ASK
            // question continues from them.
            boolean followUpChat = (assistant != null) && assistant.features.getBoolean("task-follow-up-chat") && (ai != null);
            if(followUpChat) {
                ai.setChatHistory("assistant-chat", allMsgs);
            }
            com.bumptech.glide.manager.s clbk = new com.bumptech.glide.manager.s(chapter, followUpChat, ai, 2);

            // build the chat page for this task
            ChatPageBuilder builder = chapter.getPageCache().createSearchIndex();
            // The page language follows the current font, as for the prompt above; titles and the
            // disclaimer are chosen in it.
            builder.language = chapter.getSettings().getCurrentFont().language.getCode();
            ScriptureReference ref2 = chapter.getCurrentReference();
            String pageLanguage = builder.language;
            builder.begin();
            builder.writeChatHead();
            builder.openBody("assistant-response");
            ReaderSession builderSession = builder.session;
            // The reference line is formatted from the current reference with the builder
            // session's first panel book.
            builder.writeLine(builder.renderBlock("assistant-reference", null,
                    ReaderSession.formatReference(builderSession.getFirstPanelBook(), ref2, true, true)));
            // Task colours cycle through four classes: filter index 5 gives 5 % 4 + 1 = 2. A
            // filter absent from the list (index -1) gives -1 % 4 + 1 = 0, since Java keeps the
            // sign of the dividend.
            int colorIndex = builderSession.getAssistant().getTaskFilters().indexOf(filter) % 4 + 1;
            String taskTitle = filter.title.getTextOrDefault(pageLanguage);
            builder.writeLine(builder.renderBlock("assistant-task assistant-task-color-" + colorIndex, null, taskTitle));
            // The response block starts from the formatted empty Markdown text.
            String response = ChatPageBuilder.wrapResponse(AIManager.formatMarkdownAsHtml(""));
            builder.writeLine("<div class=\"assistant-chat-log\" id=\"chat-log\">");
            builder.writeLine(builder.renderBlock("assistant-response", "response", response));
            builder.writeLine("</div>");
            builder.writeLine(builder.openBlockTag("assistant-buttons hidden", "buttons"));
            // These ids match the commands of the ASSISTANT- branch below: "button-ask" shows the
            // chat controls, and any other command, such as "button-back", returns to the task
            // menu.
            builder.writeLine(builder.renderBlock("assistant-button", "ASSISTANT-button-back", "< Back"));
            AssistantManager builderAssistant = builder.assistant;
            SettingsList features = builderAssistant.features;
            // The ask button only appears when follow-up chat is enabled; its label is the
            // "chat-task-title" section in the page language.
            if(features.getBoolean("task-follow-up-chat")) {
                builder.writeLine(builder.renderBlock("assistant-button", "ASSISTANT-button-ask",
                        builderAssistant.getSection("chat-task-title").getTextOrDefault(pageLanguage)));
            }
            builder.writeLine("</div>");
            // the disclaimer is shown unless it is switched off
            if(features.hasKey("task-response-disclaimer") ? features.getBoolean("task-response-disclaimer") : true) {
                String disclaimer = builderAssistant.disclaimer.getTextOrDefault(pageLanguage);
                if(StringUtils.isNotBlank(disclaimer)) {
                    builder.writeLine(builder.renderBlock(StringUtils.isBlank("") ? "assistant-footer hidden" : "assistant-footer",
                            "footer", disclaimer));
                }
            }
            // The chat controls start hidden and carry data-task-follow-up="true"; the ask
            // button's script shows them.
            if(features.getBoolean("task-follow-up-chat")) {
                String placeholder = builder.getChatPlaceholder(pageLanguage);
                builder.writeLine("<div class=\"assistant-chat-controls hidden\" id=\"assistant-chat-controls\" data-task-follow-up=\"true\">");
                builder.writeChatControls(placeholder);
                builder.writeLine("</div>");
            }
            builder.writeLine("<script>");
            // The task, response and button scripts are always written; the chat script only with
            // follow-up chat, matching the controls above.
            builder.writeTaskScript();
            builder.writeResponseScript();
            builder.writeButtonScript();
            if(features.getBoolean("task-follow-up-chat")) {
                builder.writeChatScript();
            }
            builder.writeLine("</script>");
            builder.closeBody();
            builder.closeHtml();
            String page2 = builder.output.toString();

            // The page is loaded before the request is sent, and the request goes out only when
            // both a manager and an enabled provider exist; the filter's scale is passed with the
            // messages.
            chapter.webView.loadHtml(page2);

            if((ai != null) && (provider != null)) {
                ai.sendMessages(allMsgs, clbk, filter.scale);
            }
        }
        else if(lastSegment.startsWith("ASSISTANT-")) {
            // The same fixed default as in the task branch, used as system text once the assistant
            // is ready.
            String DEFAULT_SYSTEM_PROMPT = "You are a helpful assistant who provides answers in accordance with the Christian faith. This includes belief in the reliability and relevance of the Bible, the trinity, the importance of following Jesus as Saviour and Lord, and of sharing our faith with others. Your answers should reflect the belief that Jesus demonstrated God's love for sinners by suffering the penalty of death in their place, rose bodily from the dead, ascended to heaven and will come back again.";

            // ASSISTANT-CHAT opens an empty chat: the stored history is cleared, the chat page is
            // built with an empty prompt, and chat mode is switched on before loading.
            if(lastSegment.equals("ASSISTANT-CHAT")) {
                // Load a new chat.
                String prompt = "";

                AIManager ai = chapter.getAiManager();
                if(ai != null) { ai.clearChatHistory("assistant-chat"); }

                // Build the appropriate page
                ChatPageBuilder builder = chapter.getPageCache().createSearchIndex();
                builder.language = chapter.getSettings().getCurrentFont().language.getCode();

                ScriptureReference ref = chapter.getCurrentReference();
                String chatAddress = builder.buildChatPage(ref, prompt, false);

                chapter.setChatMode(true);
                chapter.webView.loadHtml(chatAddress);
            }
            else if(lastSegment.startsWith("ASSISTANT-ASK-")) { // the question is encoded in the URL
                String prompt = lastSegment.substring(14);
                try {
                    prompt = URLDecoder.decode(prompt, "UTF-8");
                }
                catch(UnsupportedEncodingException ex) {
                }

                // A blank question does nothing, not even stopping a running request.
                if(StringUtils.isNotBlank(prompt)) {
                    AIManager ai = chapter.getAiManager();
                    if(ai != null) {
                        // Any running request is stopped before the new question is sent.
                        ai.stopThreads();
                    }

                    chapter.setChatMode(true);
                    ai = chapter.getAiManager();
                    if(ai != null) {
                        TaggedCallback clbk = new TaggedCallback(17, chapter, ai, false);

                        AssistantManager assistant = chapter.getBookContext().getAssistant();
                        ScriptureReference ref = chapter.getCurrentReference();

                        AIProvider provider = assistant != null ? assistant.providers.getFirstEnabledProvider() : null;
                        // a system prompt is only needed when the provider has no assistant of its own
                        String systemPrompt = "";
                        // No system text is sent when there is no assistant, no enabled provider,
                        // or the provider has its own assistant id; otherwise the same ready rule
                        // as the task branch picks it.
                        if((assistant == null) || (provider == null) || provider.hasAssistantId()) {
                        }
                        else {
                            systemPrompt = !assistant.ready ? assistant.language : DEFAULT_SYSTEM_PROMPT;
                        }

                        String language2 = chapter.getSettings().getCurrentFont().language.getCode();
                        String prompt2 = "";
                        AssistantManager tabState = chapter.getBookContext().getAssistant();

                        // The assistant builds the prompt from the question and the font language;
                        // without an assistant the question is used as it stands.
                        if(tabState != null) {
                            prompt2 = tabState.buildPrompt(prompt, language2);
                        }
                        else {
                            prompt2 = prompt;
                        }

                        // When a reference is known, " Reference: <text>." is appended if the
                        // assembled text is not blank; the text starts from the third stored name
                        // of the book id.
                        if(ref != null) {
                            String reference = "";
                            if(StringUtils.isNotBlank(ref.book)) {
                                String[] names = (String[]) BibleBooks.BY_ID.get(ref.book);
                                if(names != null) {
                                    reference = names[2];
                                }
                                // A range uses the start chapter, the start verse when above zero,
                                // the end chapter and the end verse when above zero. A single
                                // reference uses the chapter when it is zero or more and the
                                // formatted verses when there are any.
                                if(ref.isRange()) {
                                    String start = androidx.concurrent.futures.a_2.f(ref.startChapter, reference, " ");
                                    int firstVerse = ref.startVerse();
                                    String startRef = firstVerse > 0 ? androidx.concurrent.futures.a_2.f(firstVerse, start, ":") : start;
                                    reference = androidx.concurrent.futures.a_2.f(ref.endChapter, startRef, "-");
                                    int lastVerse = ref.endVerse();
                                    if(lastVerse > 0) {
                                        reference = androidx.concurrent.futures.a_2.f(lastVerse, reference, ":");
                                    }
                                }
                                else {
                                    // The scripture reference does not always have a chapter number
                                    if(ref.startChapter >= 0) {
                                        reference = androidx.concurrent.futures.a_2.f(ref.startChapter, reference, " ");
                                    }
                                    // The scripture reference does not always have verses
                                    if(ref.hasVerses()) {
                                        reference = TextFormat.concat(reference, ":", ref.formatVerses());
                                    }
                                }
                            }

                            if(StringUtils.isNotBlank(reference)) {
                                prompt2 += " " + "Reference" + ": " + reference + ".";
                            }
                        }

                        // The question joins the stored "assistant-chat" history, which the task
                        // branch may have seeded; the list returned here is what gets sent.
                        Messages allMsgs = ai.addUserMessageToHistory("assistant-chat", prompt2, systemPrompt);

                        CustomisedWebView webview = chapter.webView;
                        if(webview != null) {
                            // When the parent reader has autoPlay2 set, the question is appended
                            // to the page already shown, escaped for a JavaScript string;
                            // otherwise the whole chat page is rebuilt. Both use the question as
                            // typed, without the language or reference additions.
                            AudioPlayerFragment reader = chapter.getParentFragment() instanceof AudioPlayerFragment ? (AudioPlayerFragment)chapter.getParentFragment() : null;
                            if((reader != null) && reader.autoPlay2) {
                                webview.runScript("addChatQuestion(\"" + BaseNavigationFragment.escapeForJavaScript(prompt) + "\");");
                            }
                            else {
                                ChatPageBuilder builder = chapter.getPageCache().createSearchIndex();
                                builder.language = chapter.getSettings().getCurrentFont().language.getCode();
                                String chatAddress = builder.buildChatPage(ref, prompt, false);
                                webview.loadHtml(chatAddress);
                            }
                        }
                        if((assistant != null) && (provider != null)) {
                            // Free questions are always sent with the fixed scale 0.7, where task
                            // requests use the filter's scale.
                            float scale = 0.7F;
                            ai.sendMessages(allMsgs, clbk, scale);
                        }
                    }
                }
            }
            else {
                // "ASSISTANT-" is ten characters long; cmd is the rest, e.g. "button-ask".
                String cmd = lastSegment.substring(10);
                if(cmd.equals("button-ask")) {
                    // Ask keeps the task page and only reveals the chat controls by script.
                    chapter.setChatMode(true);
                    // Show the follow-up chat prompt
                    chapter.runScript("showTaskChatControls();");
                }
                else {
                    // Any command other than "button-ask" leaves chat mode, clears
                    // taskResponseShown and reloads the chapter, which brings back the task menu.
                    chapter.setChatMode(false);
                    // go back to the task menu
                    chapter.taskResponseShown = false;
                    chapter.reload();
                }
            }
        }
        else if(lastSegment.startsWith("B-")) {
            // BOOKMARKS
            int n = Integer.parseInt(lastSegment.substring(2));
            // n indexes the page data's verse list; the annotation found there replaces the
            // current selection.
            Annotation entry = (Annotation)chapter.getPageData().ensureVerses().get(n);
            chapter.clearSelection();

            // add to the selection panel
            chapter.selectedLabels.add(entry.section);
            // The selection panel is refreshed after the section is added, so it shows just this
            // bookmark.
            chapter.updateSelectionPanel();

            String section = entry.section;
            if(StringUtils.isNotBlank(section)) {
                // Elements are selected on the page only when the annotation names a section.
                chapter.runScript("selectElements('" + section + "');");
            }
        }
        else if(lastSegment.startsWith("F-")) {
            // n is the footnote index in the page data, handed with the book to the activity.
            int n = Integer.parseInt(lastSegment.substring(2));
            ((BaseReaderActivity2) chapter.linkListener).showFootnote(book, n, chapter.getPageData());
        }
        else if(lastSegment.startsWith("E-")) {
            // show the footnote in a popup
            int n = Integer.parseInt(lastSegment.substring(2));
            // The footnote at index n of the page data's bookmarks list is rendered as a
            // standalone body with class "footnote". An index past the end, or a missing list,
            // passes null to writeFootnotes.
            ApiRequestBuilder pageData = chapter.getPageData();
            BaseReaderActivity2 activity = (BaseReaderActivity2) chapter.linkListener;
            HtmlRenderer renderer = activity.getController().createReaderView();
            ArrayList footnotes = (ArrayList) pageData.bookmarks;
            DisplaySettings footnote = (footnotes != null) && (n < footnotes.size()) ? (DisplaySettings) ((ArrayList) pageData.bookmarks).get(n) : null;
            ApiRequestBuilder request = new ApiRequestBuilder(1);
            // The render state starts at the renderer's current verse for this book; the same
            // request and state go to both rendering calls and then to showFootnote.
            ViewState state = new ViewState(renderer.currentVerse, book, null);
            String content = renderer.renderBodyWithClass(book, renderer.writeFootnotes(footnote, request, book, state), "footnote", request, state);
            activity.getTextConfigHelper().showFootnote(request, content, book);
        }
        else if(lastSegment.startsWith("G-")) {
            // Glossary link: x picks a book from the session's book list and must lie within it, y
            // is the entry handed to showGlossary. A missing session or listener, or x out of
            // range, ignores the link.
            int x = StringUtils.parseFirstInt(lastSegment);
            int y = StringUtils.parseTrailingInt(lastSegment);
            if((chapter.getBookContext() != null) && (chapter.linkListener != null) && (x >= 0) && (x < chapter.getBookContext().books.size())) {
                BookModel dict = (BookModel) chapter.getBookContext().books.get(x);
                ((BaseReaderActivity2) chapter.linkListener).showGlossary(y, dict);
            }
        }
        else if(lastSegment.startsWith("I-")) {
            // n is the entry index in the page data, opened by the activity.
            int n = Integer.parseInt(lastSegment.substring(2));
            ((BaseReaderActivity2) chapter.linkListener).openEntry(n, chapter.getPageData());
        }
        else if(lastSegment.startsWith("N-")) {
            // STICKY NOTES
            int n = Integer.parseInt(lastSegment.substring(2));
            // Sticky note: the annotation at index n is rendered as a small HTML page with an edit
            // icon, its reference and its text.
            Annotation entry = (Annotation)chapter.getPageData().ensureVerses().get(n);

            // The dialog helper's payload is cast to the activity that supplies the controller and
            // popup helper.
            BaseReaderActivity2 activity = (BaseReaderActivity2) ((BaseReaderActivity2) chapter.linkListener).getDialogHelper().payload;

            DataManager controller = activity.getController();
            AnnotationHtmlBuilder builder = new AnnotationHtmlBuilder(controller.getLibrary());
            // The asset base URL is set on the builder before any output is written.
            controller.setAssetBaseUrl(builder);
            builder.begin();
            builder.appendHead();
            builder.appendStyleSheet();
            builder.appendFontFaces();
            builder.writeLine("<style type=\"text/css\">");
            builder.appendNoteStyles();
            builder.appendCustomStyles();
            builder.writeLine("</style>");
            builder.closeHead();
            builder.openBody("annotation-note");

            // The edit button floats left for right-to-left text and right otherwise.
            String clazz = builder.isRightToLeft() ? "annotation-float-left" : "annotation-float-right";
            builder.writeLine(builder.openBlockTag("annotation-edit-button ".concat(clazz), null));

            ReaderSession session = builder.book;
            // Night theme picks the white icon, day theme the black one.
            String iconUrl = builder.imagePath(session.readerSettings.isNightTheme() ? "ic_edit_24_white.png" : "ic_edit_24_black.png");
            String image = "<img src=" + '"' + iconUrl + '"' + " />";
            // The edit link "A-0" is handled by the popup case of runAction: an all-digit value
            // dismisses the popup and opens the note editor on entry 0 of its data store. The
            // request built below holds this note as its only verse.
            builder.writeLine("<a href=" + '"' + "A-0" + '"' + ">" + image + "</a>");
            builder.writeLine("</div>");
            // The reference line is written only when the note has one, with its book found by the
            // reference prefix.
            if(entry.hasReference()) {
                builder.writeLine(builder.openBlockTag("annotation-item-reference", null));
                ScriptureReference reference = entry.reference;
                builder.writeLine(ReaderSession.formatReference(session.findBookByName(reference.prefix), reference, true, true));
                builder.writeLine("</div>");
            }
            // The note text is converted to HTML and written only when it is not blank.
            if(StringUtils.isNotBlank(entry.text)) {
                builder.writeLine(builder.openBlockTag("annotation-item-text", null));
                builder.writeLine(builder.toHtml(entry.text));
                builder.writeLine("</div>");
            }

            builder.closeBody();
            builder.closeHtml();
            String content = builder.output.toString();

            ApiRequestBuilder vl = new ApiRequestBuilder(1);
            vl.addVerse(entry);

            // The note is shown with no book, unlike footnotes, which pass the current book.
            activity.getTextConfigHelper().showFootnote(vl, content, null);
        }
        else if(lastSegment.startsWith("PLAN-")) {
            // The current plan reading lives on the session's audio-player task: owner is the
            // PlanItem, extra the plan Section and payload the PlanSetup. Without that task every
            // PLAN- command is ignored.
            String cmd = lastSegment.substring(5);
            ResourceTask node = chapter.getBookContext().getAudioPlayer();
            if(node != null) {
                PlanItem base = (PlanItem)node.owner;

                // Store used by the "next" and "view" commands to save an item as completed.
                LocalDataStore provider = new LocalDataStore(chapter.getContext(), chapter.getBookContext());

                if(cmd.equals("continue")) {
                    // open the chapter after the current one
                    ScriptureReference ref3 = new ScriptureReference(base.reference.format());
                    // Continue opens the chapter after the current one: at chapter 4 the new
                    // reference starts at 5, and with no chapter info at 1. The book comes from
                    // the plan item's reference.
                    int c = (chapter.getCurrentChapterInfo() != null) ? chapter.getCurrentChapterInfo().level : 0;
                    ref3.startChapter = c + 1;

                    BookModel book2 = chapter.getCurrentBook();

                    // Chapter links are cleared before navigating, as in every branch here that
                    // opens a plan reading.
                    chapter.getBookContext().clearChapterLinks();
                    ((BaseReaderActivity2) chapter.linkListener).showScriptureReference(book2, ref3, 2);
                }
                else if(cmd.equals("close")) {
                    // Close hides the progress block on the page, posts a QuizTimerTask one second
                    // later on the chapter's handler, and clears the task's plan fields and the
                    // chapter links.
                    chapter.planProgressVisible = false;
                    chapter.runScript("hidePlanProgressBlock()");
                    chapter.handler.postDelayed(new QuizTimerTask(chapter, 0), 1000L); // 1 second

                    ResourceTask node2 = chapter.getBookContext().getAudioPlayer();
                    node2.payload = null;
                    node2.extra = null;
                    node2.owner = null;
                    chapter.getBookContext().clearChapterLinks();
                }
                else if(cmd.equals("next")) {
                    // Next saves the current item as done, then the item after it in the same
                    // day's section becomes the owner. An item with a reference is opened in the
                    // current book; one without a reference is not opened.
                    provider.savePlanItemCompleted(node); // mark completed
                    // find the next item for the current plan day
                    PlanItem next = ((Section)node.extra).findNextTask(base);
                    if(next != null) {
                        chapter.getBookContext().getAudioPlayer().owner = next; // replace current

                        if(next.hasReference()) {
                            ScriptureReference ref2 = next.reference;

                            BookModel book2 = chapter.getCurrentBook();

                            chapter.getBookContext().clearChapterLinks();
                            ((BaseReaderActivity2) chapter.linkListener).showScriptureReference(book2, ref2, 2);
                        }
                        else {
                            AbstractCollection content = next.attachment;
                            if(content != null) {
                                content.isEmpty();
                            }
                        }
                    }
                }
                else if(cmd.equals("view")) {
                    // The reading shown as done is saved as done; the last one completes the plan.
                    provider.savePlanItemCompleted(node);
                    // A completed plan shows the plan list; otherwise the plan is reopened at its
                    // section index by its title.
                    BaseReaderActivity2 activity = (BaseReaderActivity2)chapter.linkListener;
                    PlanSetup state = (PlanSetup)node.payload;
                    if(state.state == PlanStatus.COMPLETED) {
                        activity.showPlans();
                    }
                    else {
                        String planName = state.title;
                        activity.openPlan(((Section)node.extra).index, planName);
                    }
                }
            }
        }
        else if(lastSegment.startsWith("X-")) {
            // n is the cross-reference index in the page data.
            int n = Integer.parseInt(lastSegment.substring(2));
            ((BaseReaderActivity2) chapter.linkListener).showCrossRef(book, n, chapter.getPageData());
        }
        // Handle links from quizzes
        else if(lastSegment.startsWith("Q-ANSWER-")) {
            // "Q-ANSWER-" is nine characters long; the digits after it give the index of the
            // chosen answer in the current question's items.
            String key = lastSegment.substring(9);
            int answer = StringUtils.parseDigitsInt(key);
            Quiz quiz = chapter.getCurrentDocument().getLayoutCache();
            QuizQuestion question = chapter.getCurrentQuizQuestion();
            // A locked question ignores further taps, so each question is scored once.
            if((question != null) && !question.locked) {
                long time = chapter.getQuizTimeElapsed();
                Math.max(0L, time);
                // The timer stops before the result is shown, so a late tick cannot act on an
                // answered question.
                chapter.stopQuizTimer();

                Answer choice = (Answer)question.items.get(answer);
                boolean correct = choice.correct;

                // The question is locked first; visited records whether the choice was correct.
                question.locked = true;
                question.visited = correct;
                chapter.showAnswerResult(question, correct);

                AnnotationList questions = quiz.questions;
                // The score is saved only when the answered question is the last in the list;
                // countCorrect counts over the whole quiz.
                boolean finished = questions.indexOf(question) == questions.size() - 1;
                if(finished) {
                    AppApplication app = chapter.getAppApplication();
                    // The quiz manager is created on first use and kept on the application, the
                    // same lazy rule as in the unlock branch.
                    if(app.miscHolder == null) {
                        app.miscHolder = new MediaQuizManager(app, app.sharedState);
                    }
                    MediaQuizManager QI = app.miscHolder;
                    QI.saveScore(chapter.getCurrentBook(), chapter.getCurrentDocument(), quiz.countCorrect());
                }
                // The chosen answer is marked on the page after the score is saved.
                chapter.markAnswer(answer, correct);

                // rules for auto-advance
                if(correct) {
                    // Only a correct answer is revealed here; the last argument is true when the
                    // quiz's auto-advance setting is off.
                    chapter.showCorrectAnswer(question, choice, !quiz.settings.getBoolean("auto-advance"));
                }
                // Play audio for the answer?
                if(chapter.getSettings().isQuizAudioEnabled()) {
                    // With quiz audio on, the right or wrong sound plays and the question and
                    // choice travel with it in a ResourceTask; without audio, afterAnswer runs at
                    // once.
                    ResourceTask node = new ResourceTask(chapter, question, choice, 6);
                    chapter.playAudio(chapter.getAnswerAudio(correct), node);
                }
                else {
                    chapter.afterAnswer(question, choice);
                }
            }
        }
        else if(lastSegment.startsWith("Q-NEXT-QUIZ")) {
            // show the next quiz in the series
            BookDocument doc = chapter.getCurrentBook().nextSection(chapter.getCurrentDocument());
            // Next quiz: only when the section after the current document is itself a quiz, it
            // opens at chapter 1 with no verse.
            if(BookDocument.isQuiz(doc)) {
                ScriptureReference reference = new ScriptureReference(doc.pageLabel, 1, "");
                BookModel book2 = chapter.getCurrentBook();
                ((BaseReaderActivity2) chapter.linkListener).showScriptureReference(book2, reference, 0);
            }
        }
        else if(lastSegment.startsWith("Q-CONTENTS")) {
            // Q-CONTENTS is passed to the activity's playRadio.
            BaseReaderActivity2 static_activity = (BaseReaderActivity2)chapter.linkListener;
            static_activity.playRadio();
        }
        else if(lastSegment.startsWith("Q-TRY-AGAIN")) {
            // Try again stops the timer, prepares the quiz questions again and sets quizPage to 0.
            chapter.stopQuizTimer();
            chapter.getCurrentDocument().getLayoutCache().prepareQuestions();

            chapter.quizPage = 0;
            // The current scroll state replaces the saved one only when there is one, so a null
            // state keeps the earlier value.
            VerseRange vl = chapter.getScrollState();
            if(vl != null) {
                chapter.savedScrollState = vl;
            }
            chapter.reload();
            // onContentReady runs right after the reload request.
            chapter.onContentReady();
        }
        else if(lastSegment.startsWith("Q-START")) {
            // Start sets quizPage to 1 and reloads the same way as try again, without preparing
            // the questions again.
            chapter.quizPage = 1;
            VerseRange vl = chapter.getScrollState();
            if(vl != null) {
                chapter.savedScrollState = vl;
            }
            chapter.reload();
            chapter.onContentReady();
        }
        else if(lastSegment.startsWith("Q-NEXT")) {
            // Reached only for segments that "Q-NEXT-QUIZ" above did not take, since that prefix
            // also starts with "Q-NEXT".
            chapter.goToNextQuestion();
        }
        else if(lastSegment.startsWith("Q-UNLOCK-")) {
            // "Q-UNLOCK-" is nine characters long; the rest must equal the quiz's "access-code"
            // setting exactly, including case, or nothing happens.
            String key = lastSegment.substring(9);
            Quiz quiz = chapter.getCurrentDocument().getLayoutCache();

            String accessCode = quiz.settings.getString("access-code", "");
            if(accessCode.equals(key)) {
                AppApplication app = chapter.getAppApplication();
                if(app.miscHolder == null) {
                    app.miscHolder = new MediaQuizManager(app, app.sharedState);
                }
                MediaQuizManager QI = app.miscHolder;
                BookModel book2 = chapter.getCurrentBook();
                BookDocument doc = chapter.getCurrentDocument();

                // record the unlock in the quiz database
                Log.i("AB-Quiz", "Saving Unlock to Quiz Database: " + doc.pageLabel);
                // shuffled is set on the quiz layout before the database write, so it stays set
                // even when the write fails.
                doc.getLayoutCache().shuffled = true;
                try {
                    SQLiteDatabase database = QI.getDatabase();
                    if(database != null) {
                        // The quiz table is created when missing; each unlock inserts one row with
                        // action "U" and score 0 for this book and document.
                        if(!AssetDatabaseHelper.tableExists(database, "quiz")) {
                            database.execSQL("CREATE TABLE quiz (    id INTEGER PRIMARY KEY,     bc TEXT,     book TEXT,     action TEXT,     score INTEGER,     date DATETIME);");
                        }
                        ContentValues values = new ContentValues();
                        values.put("bc", book2.getBookId());
                        values.put("book", doc.pageLabel);
                        values.put("action", "U");
                        values.put("score", Integer.valueOf(0));
                        Date date = new Date();
                        // Locale.US keeps the digits and format of the timestamp the same whatever
                        // the device locale.
                        values.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date));
                        database.insert("quiz", null, values);
                    }
                }
                catch(Exception ex) {
                    // The exception message, or an empty string when it has none, is passed on
                    // with the "AB-Quiz" tag; the reload below still happens.
                    androidx.concurrent.futures.a_2.u("Failed to save to quiz database: ",
                            ex.getMessage() != null ? ex.getMessage() : "", "AB-Quiz");
                }

                // Reload runs whether or not the unlock was recorded.
                chapter.reload();
            }
        }
        else if(lastSegment.startsWith("R-")) {
            // m indexes the page's reference list; an index past its end, or a missing list, gives
            // a null reference, which is passed on as is.
            int m = StringUtils.parseDigitsInt(lastSegment.substring(2));

            ApiRequestBuilder vl = chapter.getPageData();
            ContentsRegistry songs = vl.ensureSongs();
            ScriptureReference reference = ((songs != null) && (m < songs.size())) ? (ScriptureReference)songs.get(m) : null;

            ((BaseReaderActivity2) chapter.linkListener).showScriptureReference(book, reference, 0);
        }
        else if(lastSegment.startsWith("r-")) {
            // show a Resource
            int n = StringUtils.parseDigitsInt(lastSegment.substring(2));
            BaseReaderActivity2 activity = (BaseReaderActivity2)chapter.linkListener;
            DataManager controller = activity.getController();

            ResourceGroup group = null;
            try {
                SQLiteDatabase database = controller.openReadableDatabase();
                if(database != null) {
                    // The id is a parsed int, so only digits reach the query. If several rows
                    // match, the last one with both a name and content wins, because each such row
                    // replaces group.
                    Cursor cursor = database.rawQuery("SELECT resource_name, content FROM resources WHERE resource_id = "
                            + n, null);
                    if(cursor.moveToFirst()) {
                        do {
                            String name = cursor.getString(cursor.getColumnIndexOrThrow("resource_name"));
                            String text = cursor.getString(cursor.getColumnIndexOrThrow("content"));
                            if(StringUtils.isNotBlank(name) && StringUtils.isNotBlank(text)) {
                                group = new ResourceGroup();
                                group.name = name;
                                group.parseResources(text);
                            }
                        } while(cursor.moveToNext());
                    }
                    // The cursor is closed after reading; any failure is logged and leaves group
                    // null, so nothing is shown.
                    cursor.close();
                }
            }
            catch(Exception ex) {
                Log.e("AB-DataManager", Log.getStackTraceString(ex));
            }

            if(group != null) {
                HtmlRenderer htmlbuilder = activity.getController().createReaderView();
                ApiRequestBuilder request = new ApiRequestBuilder(1);
                htmlbuilder.begin();
                // write the head with a slightly smaller text size
                app.settings2.ReaderSettings display = htmlbuilder.settings;
                // The head is written at 90 percent of the landscape text size, then the size is
                // restored: 20 becomes 18, and 15 becomes 13 because the int cast drops the half.
                int savedSize = display.landscapeTextSize;
                display.setLandscapeTextSize((int) (savedSize * 0.9));
                htmlbuilder.writeHead(null, htmlbuilder.book.getFirstPanelBook(), null);
                htmlbuilder.settings.setLandscapeTextSize(savedSize);
                htmlbuilder.writeLine("<body>");

                // The resource name heading is written only when it is not blank.
                if(StringUtils.isNotBlank(group.name)) {
                    htmlbuilder.writeLine(htmlbuilder.renderBlock("resource-name", null, group.name));
                }
                // The parsed resource list is rendered into the same output after the heading.
                htmlbuilder.renderItems(group.getResourceList(), null, null, null, htmlbuilder.output, request);
                htmlbuilder.closeBody();
                htmlbuilder.closeHtml();
                String content = htmlbuilder.output.toString();

                // Shown with the first panel book of the activity's state.
                activity.getTextConfigHelper().showFootnote(request, content, activity.getState().getFirstPanelBook());
            }
        }
        else {
            // "UP" is matched ignoring case; every other test here is case-sensitive.
            if(lastSegment.equalsIgnoreCase("UP")) {
                ((BaseReaderActivity2)chapter.linkListener).navigateBack();
            }
            else if(lastSegment.startsWith("V-")) {
                // Everything after "V-" is the section address passed to the book viewer, when
                // there is one.
                String address = lastSegment.substring(2);
                AudioPlayerFragment ui = ((BaseReaderActivity2)chapter.readerHost).getBookViewer();
                if(ui != null) {
                    ui.openSection(address, false);
                }
            }
            else if(lastSegment.startsWith("VIDEO-")) {
                // n indexes the page's notes list; an index out of range does nothing. An item
                // with a title plays as a video, one with only a source URL opens as a link, and
                // one with neither is stored as currentMedia without being shown.
                int n = Integer.parseInt(lastSegment.substring(6));
                ApiRequestBuilder vl = chapter.getPageData();
                SourceList notes = (vl != null) ? vl.ensureNotes() : null;
                if((notes != null) && (n < notes.size())) {
                    MediaItem2 item = (MediaItem2)notes.get(n);
                    chapter.currentMedia = item;
                    if(StringUtils.isNotBlank(item.title)) {
                        chapter.showVideo(item);
                    }
                    else if(StringUtils.isNotBlank(item.sourceUrl)) {
                        chapter.showVideoLink(item);
                    }
                }
            }
            else if(label.startsWith("http://") || label.startsWith("https://") || label.startsWith("mailto:")) {
                // Open the link in a browser
                Intent web = new Intent(Intent.ACTION_VIEW);
                // The whole label is the URI, so a mailto: link opens the mail app the same way.
                web.setData(Uri.parse(label));
                if(owner != null) {
                    owner.startActivity(web);
                }
            }
            else if(label.startsWith("tel:")) {
                // tel: links open the dialer with the number filled in; no call is placed from
                // here.
                Intent web = new Intent(Intent.ACTION_DIAL);
                web.setData(Uri.parse(label));
                if(owner != null) {
                    owner.startActivity(web);
                }
            }
        }
        // consume the command
        chapter.linkHandled = true;
    }

    /**
     * Maps a font URL requested by the page to a bundled font. Only chapter pages (kind 4) whose
     * document has visibleFlag set are checked, and only URLs under the fonts prefix; every other
     * input comes back unchanged.
     */
    @Override
    public String rewriteFontPath(String s) {
        switch (kind) {
            // ChapterFragment
            case 4: {
                ChapterFragment chapter_2 = (ChapterFragment) target;
                BookDocument doc = chapter_2.getCurrentDocument();
                if(doc != null) {
                    // map Bloom host font requests to the bundled fonts
                    if(doc.visibleFlag && s.startsWith("file:///android_asset/bloom-player/host/fonts/")) {
                        // The prefix is 46 characters long, so the rest is the URL-encoded font
                        // name, e.g. "Andika%20Bold" decoding to "Andika Bold". Surrounding spaces
                        // are trimmed after decoding.
                        String sub = s.substring(46);
                        try {
                            sub = URLDecoder.decode(sub, "UTF-8");
                        }
                        catch(UnsupportedEncodingException ex) {}
                        sub = sub.trim();
                        int n = -1;
                        String result;
                        // "Andika New Basic" is tested before "Andika" because it also starts with
                        // that. Its 16 characters are cut off and the trimmed style word selects
                        // the file.
                        if(sub.startsWith("Andika New Basic")) {
                            String variant = sub.substring(16).trim();
                            // Style words map to an index and then to a file variant; any other
                            // style gives null and keeps the requested path.
                            switch(variant) {
                                case "Italic": n = 0; break;
                                case "Bold Italic": n = 1; break;
                                case "": n = 2; break;
                                case "Bold": n = 3; break;
                                default: n = -1; break;
                            }
                            switch(n) {
                                case 0: variant = "Italic"; break;
                                case 1: variant = "BoldItalic"; break;
                                case 2: variant = "Regular"; break;
                                case 3: variant = "Bold"; break;
                                default: variant = null; break;
                            }
                            if(variant != null) {
                                // Lower-case letters are stripped from the variant: "Bold Italic"
                                // becomes BoldItalic and the file AndikaNewBasic-BI.ttf; no style
                                // becomes Regular and AndikaNewBasic-R.ttf.
                                result = ("file:///android_asset/AndikaNewBasic-" + variant.replaceAll("[a-z]", "") + ".ttf");
                            }
                            else {
                                result = s;
                            }
                        }
                        else if(sub.startsWith("Andika")) {
                            // "Andika" is six characters long; the same style table follows.
                            String variant = sub.substring(6).trim();
                            switch(variant) {
                                case "Italic": n = 0; break;
                                case "Bold Italic": n = 1; break;
                                case "": n = 2; break;
                                case "Bold": n = 3; break;
                                default: n = -1; break;
                            }
                            switch(n) {
                                case 0: variant = "Italic"; break;
                                case 1: variant = "BoldItalic"; break;
                                case 2: variant = "Regular"; break;
                                case 3: variant = "Bold"; break;
                                default: variant = null; break;
                            }
                            if(variant != null) {
                                // Plain Andika keeps the full variant name and the woff2 form
                                // under the same fonts folder, e.g. "Andika Bold Italic" becomes
                                // Andika-BoldItalic.woff2.
                                result = ("file:///android_asset/bloom-player/host/fonts/Andika-" + variant + ".woff2");
                            }
                            else {
                                result = s;
                            }
                        }
                        else {
                            result = s;
                        }
                        // Only a changed path is logged.
                        if(!result.equals(s)) {
                            Log.d("AB-Bloom", "Bloom host font path: ".concat(result));
                        }
                        s = result;
                    }
                }
                break;
            }
        }
        return s;
    }

    @Override
    public String rewriteBookPath(String s) {
        switch (kind) {
            // ChapterFragment
            case 4: {
                ChapterFragment chapter_3 = (ChapterFragment) target;
                BookDocument doc = chapter_3.getCurrentDocument();
                if(doc != null) {
                    if(doc.visibleFlag) {
                        // the path holds the book's id and the file within it
                        Pattern p1 = Pattern.compile(".*/([0-9a-fA-F-]+)/(.+)");
                        Matcher m = p1.matcher(s);
                        if(m.matches()) {
                            String language_ref = m.group(1);
                            String page_label = m.group(2);
                            if((language_ref != null) && (page_label != null)) {
                                String filePath = page_label;
                                BookModel book2 = chapter_3.getCurrentBook();

                                // Find the book with a matching id
                                BookDocument match_doc = null;
                                // The first section whose non-blank languageRef equals the id is
                                // used; without a match the path is returned as it came.
                                ArrayList sections = book2.sections;
                                int size = sections.size();
                                for(int i = 0; i < size; i++) {
                                    BookDocument doc3 = (BookDocument) sections.get(i);
                                    if(StringUtils.isNotBlank(doc3.languageRef) && doc3.languageRef.equals(language_ref)) {
                                        match_doc = doc3;
                                        break;
                                    }
                                }

                                if(match_doc != null) {
                                    try {
                                        // Only the file part is URL-decoded, and only once a
                                        // section has matched; if decoding fails the encoded text
                                        // is kept.
                                        filePath = URLDecoder.decode(filePath, "UTF-8");
                                    }
                                    catch(UnsupportedEncodingException ex) {
                                    }
                                    // Use the book's own file name where index.htm is indicated
                                    if(filePath.startsWith("index.htm") && (!match_doc.title.equalsIgnoreCase("index.htm"))) {
                                        filePath = filePath.replace("index.htm", match_doc.title);
                                    }
                                    s = "file:///android_asset/books/" + book2.getBookId() + "/" + match_doc.pageLabel + "/" + filePath;
                                    Log.d("AB-Bloom", "Bloom book path: " + s);
                                }
                                // Returns here whether or not a section matched.
                                return s;
                            }
                        }
                    }
                }
                break;
            }
        }
        return s;
    }

    /**
     * Kind 1 calls its onWebViewDestroy, kind 5 saves the contents scroll position, kind 4 updates
     * progress and, while plan progress is shown, saves state and reports recent scrolling.
     */
    @Override
    public void onPagePaused() {
        switch(kind) {
            case 1:
                ((WebPageFragment)target).onWebViewDestroy();
                break;
            case 4: {
                ChapterFragment chapter = (ChapterFragment) target;
                chapter.updateProgress();

                // Everything below runs only while the plan progress block is visible.
                if(chapter.planProgressVisible) {
                    // State is saved when none is saved yet or when it has changed since.
                    if((chapter.savedScrollState == null) || chapter.stateChanged) {
                        chapter.saveState();
                    }
                    if(chapter.isScrollTracking()) {
                        // The current offset is kept even when no recent scroll is reported below.
                        chapter.scrollY = chapter.webView.getScrollYPosition(); // save the current y position
                        // Only a scroll within the last second is reported. With lastScrollY 400
                        // and the view now at 900, endVerse gets 400, startVerse and lastScrollY
                        // get 900, wordStart the total scroll height and wordEnd the view height,
                        // and the range goes to handleSwipeGesture with the book id.
                        long delayedAction = System.currentTimeMillis() - chapter.lastScrollTime;
                        if(delayedAction < 1000L) {
                            VerseRange vl = chapter.getScrollState();
                            if(vl != null) {
                                vl.endVerse = chapter.lastScrollY;
                                vl.startVerse = chapter.lastScrollY = chapter.webView.getScrollYPosition();
                                vl.wordStart = chapter.webView.getVerticalScrollRange(); // get the total height
                                vl.wordEnd = chapter.webView.getMeasuredHeight(); // in pixels
                                chapter.onScrollRecorded();
                                ((BaseReaderActivity2) chapter.scrollListener).handleSwipeGesture(vl, chapter.bookId);
                            }
                        }
                    }
                }
                break;
            }
            case 5:
                ((ContentsFragment)target).saveScrollPosition();
                break;
        }
    }

    /**
     * Kind 4 scrolls to focusVerse when one is set and updates progress; kind 5 restores its saved
     * scroll position.
     */
    @Override
    public void onPageStarted() {
        switch(kind) {
            case 4: {
                ChapterFragment chapter = (ChapterFragment) target;
                if(StringUtils.isNotBlank(chapter.focusVerse)) {
                    String focusVerse = chapter.focusVerse;
                    chapter.scrollToElement(focusVerse);
                }
                chapter.updateProgress();
                break;
            }
            case 5:
                ContentsFragment.restoreScroll((ContentsFragment) target);
                break;
        }
    }

    /**
     * A chapter page may load only when loading is not disabled and its document is missing or not
     * an HTML5 module; other kinds use the base rule.
     */
    @Override
    public boolean canLoadPage() {
        boolean ret = false;
        switch (kind) {
            // ChapterFragment
            case 4: {
                ChapterFragment chapter = (ChapterFragment) target;
                if(!chapter.isLoadingDisabled()) {
                    BookDocument doc = (BookDocument) chapter.getPageState().document;
                    ret = (doc == null) || !doc.isHtml5Module();
                }
                break;
            }
            default:
                ret = super.canLoadPage();
        }
        return ret;
    }

    /**
     * Kinds 6, 7, 5, 9, 10 and 4 match on the last path segment, kind 3 on the text after the last
     * slash, and kinds 0 and 1 pass the whole string to their target.
     */
    @Override
    public void runAction(String action) {
        switch (kind) {
            // PopupDialogFragment
            case 6: {
                String lastSegment = StringUtils.lastPathSegment(action);
                PopupDialogFragment popup = (PopupDialogFragment)target;

                // The popup's own book, or the first panel book when it has none; every lookup
                // below uses this book.
                BookModel pageLanguage = popup.entry;
                if(pageLanguage == null) {
                    pageLanguage = popup.getSession().getFirstPanelBook();
                }
                // An all-digit A- value is a note index: the popup closes, the activity returns to
                // its root and the note editor opens on that entry. Any other value is loaded as a
                // chapter address.
                if(lastSegment.startsWith("A-")) {
                    String chapNum = lastSegment.substring(2);
                    if(StringUtils.isAllDigits(chapNum)) {
                        // Hide this popup
                        popup.dismiss();
                        int n = Integer.parseInt(lastSegment.substring(2));
                        Annotation entry = (Annotation) popup.dataStore.ensureVerses().get(n);
                        BaseReaderActivity2 activity = (BaseReaderActivity2)(popup.popupLinkListener);
                        activity.popToRoot();
                        activity.getDialogHelper().openNoteEditor(entry);
                    }
                    else {
                        // Open the chapter specified
                        ((BaseReaderActivity2) popup.audioEventListener).loadChapter(chapNum, null, true);
                    }
                }
                else if(lastSegment.startsWith("F-")) {
                    // n is the footnote index in the popup's data store.
                    int n = Integer.parseInt(lastSegment.substring(2));
                    ((BaseReaderActivity2) popup.popupLinkListener).showFootnote(pageLanguage, n, popup.dataStore);
                }
                else if(lastSegment.startsWith("E-")) {
                    // show the footnote in a popup
                    int n = Integer.parseInt(lastSegment.substring(2));
                    // Same rendering as the chapter page's E- branch, with the popup's data store
                    // and book.
                    ApiRequestBuilder pageData = popup.dataStore;
                    BaseReaderActivity2 activity = (BaseReaderActivity2) popup.popupLinkListener;
                    HtmlRenderer renderer = activity.getController().createReaderView();
                    ArrayList footnotes = (ArrayList) pageData.bookmarks;
                    DisplaySettings footnote = (footnotes != null) && (n < footnotes.size()) ? (DisplaySettings) ((ArrayList) pageData.bookmarks).get(n)
                            : null;
                    ApiRequestBuilder request = new ApiRequestBuilder(1);
                    ViewState state = new ViewState(renderer.currentVerse, pageLanguage, null);
                    String content = renderer.renderBodyWithClass(pageLanguage, renderer.writeFootnotes(footnote, request, pageLanguage, state), "footnote", request, state);
                    activity.getTextConfigHelper().showFootnote(request, content, pageLanguage);
                }
                else if(lastSegment.startsWith("G-")) {
                    int x = StringUtils.parseFirstInt(lastSegment);
                    int y = StringUtils.parseTrailingInt(lastSegment);
                    // Same bounds rule as the chapter page: x must index the session's book list,
                    // and a missing session or listener ignores the link.
                    if((popup.getSession() != null) && (popup.popupLinkListener != null) && (x >= 0) && (x < popup.getSession().books.size())) {
                        BookModel dict = (BookModel) popup.getSession().books.get(x);
                        ((BaseReaderActivity2) popup.popupLinkListener).showGlossary(y, dict);
                    }
                }
                else if(lastSegment.startsWith("I-")) {
                    int n = Integer.parseInt(lastSegment.substring(2));
                    ((BaseReaderActivity2) popup.popupLinkListener).openEntry(n, popup.dataStore);
                }
                else if(lastSegment.startsWith("L-")) {
                    // Hide this popup
                    popup.dismiss();
                    // L- closes the popup first, then opens the linked reference in this popup's
                    // book, making that book the first panel book when it is not already. If the
                    // reference's book is not found, the popup stays closed and nothing opens.
                    int n = Integer.parseInt(lastSegment.substring(2));
                    ScriptureReference reference = (ScriptureReference)popup.dataStore.ensureSongs().get(n);
                    BaseReaderActivity2 activity = (BaseReaderActivity2)(popup.popupLinkListener);
                    ReaderSession session = activity.getState();

                    BookDocument doc = null;
                    if(pageLanguage != null) {
                        doc = pageLanguage.sections.findNamed(reference.book);
                    }
                    if(doc != null) {
                        activity.getTextConfigHelper().refresh();

                        if(pageLanguage != session.getFirstPanelBook()) {
                            activity.getState().setFirstPanelBook(pageLanguage);
                        }
                        activity.setSelectedBook(doc);
                        // The start verse is passed as text; refresh of the text popup helper,
                        // book switch and selected book all happen before the chapter opens.
                        activity.openChapter(pageLanguage, doc, reference.startChapter, Integer.toString(reference.startVerse()), false);
                    }
                }
                else if(lastSegment.startsWith("R-")) {
                    // The reference at index n is shown with 1 as the last argument, where the
                    // chapter page passes 0.
                    int n = Integer.parseInt(lastSegment.substring(2));
                    ScriptureReference sl = (ScriptureReference)popup.dataStore.ensureSongs().get(n);
                    ((BaseReaderActivity2) popup.popupLinkListener).showScriptureReference(pageLanguage, sl, 1);
                }
                else if(lastSegment.startsWith("X-")) {
                    int n = Integer.parseInt(lastSegment.substring(2));
                    ((BaseReaderActivity2) popup.popupLinkListener).showCrossRef(pageLanguage, n, popup.dataStore);
                }
                else if(action.startsWith("http://") || action.startsWith("https://") || action.startsWith("mailto:")) {
                    // Open the link in a browser
                    Activity host = popup.getActivity();
                    // Browser and dialer links are dropped when the popup has no activity.
                    if(host != null) {
                        Intent web = new Intent(Intent.ACTION_VIEW);
                        web.setData(Uri.parse(action));
                        host.startActivity(web);
                    }
                }
                else if(action.startsWith("tel:")) {
                    Activity host = popup.getActivity();
                    if(host != null) {
                        Intent web = new Intent(Intent.ACTION_DIAL);
                        web.setData(Uri.parse(action));
                        host.startActivity(web);
                    }
                }
                break;
            }
            // SearchFragment
            case 7: {
                SearchFragment SF = (SearchFragment) target;
                String lastSegment = StringUtils.lastPathSegment(action);
                if(lastSegment.startsWith("R-")) {
                    // n is the search result index handed to the fragment.
                    int n = Integer.parseInt(lastSegment.substring(2));
                    SF.onResultSelected(n);
                }
                break;
            }
            // ContentsFragment
            case 5: {
                ContentsFragment CF = (ContentsFragment)target;
                String cls = StringUtils.lastPathSegment(action);
                if(cls.startsWith("I-")) {
                    // Item ids are looked up on the current contents screen in the font's
                    // language.
                    int ID = StringUtils.parseDigitsInt(cls.substring(2));
                    String language = CF.getBookContext().readerSettings.getCurrentFont().language.getCode();
                    ContentsItem item = CF.currentScreen.findItem(ID, language);
                    if(item != null) {
                        ItemType type = item.type;
                        // A verse-of-the-day item becomes a synthetic item linking to the verse's
                        // reference key. When the helper's book differs from the first panel book,
                        // the session switches to it first.
                        if(type == ItemType.VERSE_OF_THE_DAY) {
                            VerseImageBuilder videoEntry = CF.getVerseHelper();
                            if((videoEntry != null) && videoEntry.hasRequiredData()) {
                                videoEntry.prepare();
                                if(videoEntry.book != CF.getBookContext().getFirstPanelBook()) {
                                    ReaderSession session = CF.getBookContext();
                                    videoEntry.prepare();
                                    session.setFirstPanelBook(videoEntry.book);
                                }
                                // link to the verse of the day
                                ContentsItem cs = new ContentsItem("verse-of-the-day");
                                cs.type = ItemType.VERSE_OF_THE_DAY;
                                cs.linkType = LinkType.LINK_TO_REFERENCE;
                                videoEntry.prepare();
                                cs.linkTarget = videoEntry.referenceKey;

                                // The scroll position is saved before leaving, and the item is
                                // forwarded only while the fragment is attached and has a
                                // listener.
                                CF.saveScrollPosition();

                                if(CF.isAdded() && (CF.listener != null)) {
                                    ((BaseReaderActivity2) CF.listener).onContentsItemSelected(cs);
                                }
                            }
                        }
                        else {
                            // The branch depends on the declaration order of LinkType: ordinal 1
                            // opens another contents screen, 2 and 3 forward the item to the
                            // activity, and any other value is ignored.
                            int ordinal = item.linkType.ordinal();
                            if(ordinal == 1) {
                                // open another contents screen
                                String location = item.linkTarget;
                                CF.saveScrollPosition();
                                CF.screenId = location;
                                AppApplication app = CF.getAppApplication();
                                Schedule E2 = app != null ? app.eventBus : null;
                                // The new screen id is pushed on the application's event bus with
                                // code 51 before the contents are loaded.
                                E2.push(51, location);
                                CF.loadContents();
                            }
                            else if((ordinal == 2) || (ordinal == 3)) {
                                CF.saveScrollPosition();
                                if(CF.isAdded() && (CF.listener != null)) {
                                    ((BaseReaderActivity2) CF.listener).onContentsItemSelected(item);
                                }
                            }
                        }
                    }
                }
                else if(cls.startsWith("A-")) {
                    // Play an audio item
                    int ID = StringUtils.parseDigitsInt(cls.substring(2));
                    // The audio item is found like an I- item, and its file is chosen in the same
                    // font language.
                    String folder = CF.getBookContext().readerSettings.getCurrentFont().language.getCode();
                    ContentsItem item = CF.currentScreen.findItem(ID, folder);
                    if(item != null) {
                        String filePath = item.audio.getTextOrDefault(CF.getBookContext().readerSettings.getCurrentFont().language.getCode());
                        AudioEngine net = new AudioEngine(CF.getAppApplication());
                        net.prepare(CF.getActivity(), filePath);
                        // The completion listener wraps the engine itself and is set before
                        // playback starts.
                        net.completionListener = new OnScreenTapListener(1, net);
                        net.play();
                    }
                }
                else if(cls.startsWith("F-")) {
                    String data = cls.substring(2);
                    String feedId = "";
                    boolean ok = false;
                    int n = -1;

                    // Feed link "F-<feedId>-<index>": the last dash splits them, so "news-daily-3"
                    // gives feed "news-daily" and index 3. Both parts must be non-empty and the
                    // index not negative.
                    int pos = data.lastIndexOf('-');
                    if((pos > 0) && (pos < (data.length() - 1))) {
                        feedId = data.substring(0, pos);
                        n = StringUtils.parseDigitsInt(data.substring(pos + 1));
                        ok = n >= 0;
                    }

                    if(ok) {
                        CF.saveScrollPosition();
                        Item item = null;
                        if(CF.listener != null) {
                            BaseReaderActivity2 activity = (BaseReaderActivity2)CF.listener;
                            Channel feed = activity.appState.feeds.findByValue(feedId);

                            if(feed != null) {
                                ItemList items = feed.items;
                                // An index outside the feed's items leaves item null and nothing
                                // opens.
                                if((n >= 0) && (n < items.size())) {
                                    item = (Item)items.get(n);
                                }
                            }
                            if(item != null) {
                                // Items with content open in a FeedFragment with the feed id and
                                // index as arguments; the feed id is stored as current and the
                                // page is recorded as 9 in the app stats. Items without content
                                // open their link in a browser.
                                if(StringUtils.isNotBlank(item.content)) {
                                    // show the detail for this item
                                    FeedFragment feedFragment = new FeedFragment();
                                    Bundle args = new Bundle();
                                    args.putString("id", feedId);
                                    args.putInt("item-index", n);
                                    feedFragment.setArguments(args);

                                    activity.getPrefsStore().put("current-feed-id", feedId);
                                    activity.showPage(feedFragment, "Fragment-Feed");
                                    activity.setCurrentPage(9);
                                    activity.getAppStats().push(9, feedId);
                                    activity.onPageRefresh();
                                }
                                else {
                                    Intent web = new Intent(Intent.ACTION_VIEW);
                                    web.setData(Uri.parse(item.link));
                                    activity.startActivity(web);
                                }
                            }
                        }
                    }
                }
                else if(cls.startsWith("S-")) {
                    // share a verse of the day as an image or video
                    String data = cls.substring(2);
                    // "S-<x>-<y>" carries the tap position, split at the last dash.
                    int pos = data.lastIndexOf('-');
                    if(pos > 0) {
                        int x = StringUtils.parseDigitsInt(data.substring(0, pos));
                        int y = StringUtils.parseDigitsInt(data.substring(pos + 1));

                        boolean reference = false;
                        // The image-or-video menu is offered only when video sharing is enabled
                        // and the verse helper has data and content; otherwise the image is shared
                        // straight away.
                        if(CF.getBookContext().readerSettings.getSettings().getBoolean("text-on-image-video")) {
                            VerseImageBuilder entry = CF.getVerseHelper();
                            reference = (entry != null) && entry.hasRequiredData() && CF.hasVerseContent(entry);
                        }

                        if(reference) {
                            Activity activity = CF.getActivity();
                            ChapterPopup popup = (activity instanceof BaseReaderActivity2) ? ((BaseReaderActivity2)activity).getTextConfigHelper() : null;

                            if(popup != null) {
                                AnnotationList vl = new AnnotationList();
                                Translator t = Translator.INSTANCE;
                                vl.addTextNote(200, R.drawable.ic_home_photo_png, t.translate("Share_Image"));
                                vl.addTextNote(201, R.drawable.ic_share_video, t.translate("Share_Video"));
                                int[] pos2 = new int[2];
                                View view = CF.webView;
                                if(view != null) {
                                    view.getLocationInWindow(pos2);
                                }
                                // The menu is placed 180 dp left of and 120 dp above the tap in
                                // window coordinates, never below zero: with the view at (0, 300),
                                // a tap at (400, 50) and density 2, x = 400 - 360 = 40 and y =
                                // max(0, 350 - 240) = 110.
                                x = Math.max(0, pos2[0] + x - CF.dpToPx(180));
                                y = Math.max(0, pos2[1] + y - CF.dpToPx(120));
                                popup.showPopup(vl, x, y, true);
                            }
                        }
                        else {
                            CF.shareImage();
                        }
                    }
                }
                else if(cls.startsWith("E-")) {
                    // Open the text on image designer for the verse of the day
                    VerseImageBuilder entry = CF.getVerseHelper();
                    Activity activity = CF.getActivity();
                    // The designer opens only from a BaseReaderActivity2 with verse data; any
                    // playing video is stopped and the image built first.
                    if((activity instanceof BaseReaderActivity2) && (entry != null) && entry.hasRequiredData()) {
                        CF.stopVideo();
                        entry.buildImage();

                        // copy the style settings of the current image
                        CaptionStyle tag = new CaptionStyle();
                        // The designer starts from a copy of the current layout with the same
                        // video size and title and auto-size off. With an asset background, source
                        // becomes ASSETS and the background file path is stored in fontFamily.
                        CaptionStyle layout = entry.layout;
                        if(layout != null) {
                            tag.copyFrom(layout);
                            CaptionStyle layout2 = entry.layout;
                            tag.videoWidth = layout2.videoWidth;
                            tag.videoHeight = layout2.videoHeight;
                            tag.autoSize = false;
                            tag.title = layout2.title;

                            // if the background is an asset image
                            if(StringUtils.isNotBlank(entry.backgroundFile)) {
                                StorageLocation2 location = StorageLocation2.ASSETS;
                                String filePath = entry.backgroundFile;
                                tag.source = location;
                                tag.fontFamily = filePath;
                            }
                        }

                        BaseReaderActivity2 reader = (BaseReaderActivity2)activity;

                        entry.prepare();
                        ScriptureReference parsed = entry.parsedReference;
                        entry.prepare();
                        String verseText = entry.verseText;
                        entry.prepare();
                        String footer = entry.footer;
                        // The activity returns to its root before the designer page is shown.
                        reader.popToRoot();
                        BaseReaderActivity2 M1 = reader;
                        // The trailing comma is stripped from the verse text before it goes to the
                        // designer.
                        TextOnImageFragment nf = TextOnImageFragment.newInstance(parsed, MediaComposer.stripTrailingComma(verseText), footer);

                        // pass the image design settings to the designer screen
                        Bundle args = nf.getArguments();
                        if(args != null) {
                            TextOnImageFragment.putSettings(args, tag);
                            // The copied layout goes into the fragment's arguments, flagged as
                            // coming from outside.
                            args.putBoolean("settings-external", true);
                        }
                        M1.showPage(nf, "Text_On_Image");
                        M1.onPageRefresh();
                    }
                }
                else if(cls.startsWith("FEED-")) {
                    // View a specific feed
                    String name = cls.substring(5);
                    // FEED- builds an item linking to the named feed screen and forwards it like a
                    // contents item.
                    ContentsItem item = new ContentsItem(name);
                    item.linkScreenType = ScreenType.FEED;
                    item.linkType = LinkType.LINK_TO_OTHER;
                    item.linkTarget = name;

                    CF.saveScrollPosition();
                    if(CF.isAdded() && (CF.listener != null)) {
                        ((BaseReaderActivity2) CF.listener).onContentsItemSelected(item);
                    }
                }
                break;
            }
            // PlansFragment
            case 9: {
                PlansFragment plans = (PlansFragment)target;
                String cls = StringUtils.lastPathSegment(action);
                // openPlan receives -1 as the section index, where the plan view link passes the
                // current section's index.
                if(cls.startsWith("P-")) {
                    String planName = cls.substring(2);
                    PlanSetup plan = plans.getBookContext().getHighlights().findPlan(planName);
                    if(plan != null) {
                        ((BaseReaderActivity2) plans.listener).openPlan(-1, plan.title);
                    }
                }
                break;
            }
            case 0: {
                // Dialogs receive the whole action string.
                BaseDialogFragment frag = (BaseDialogFragment)target;
                frag.openLink(action);
                break;
            }
            // ChapterPopup
            case 10: {
                ChapterPopup popup = (ChapterPopup)target;
                String lastSegment = StringUtils.lastPathSegment(action);
                if(lastSegment.startsWith("B-")) {
                    // refreshDone is set and the popup refreshed before the section at index n is
                    // selected.
                    popup.refreshDone = true;
                    popup.refresh();
                    int n5 = Integer.parseInt(lastSegment.substring(2));
                    popup.selectSection(n5);
                }
                break;
            }
            case 1: {
                WebPageFragment webPageFragment = (WebPageFragment)target;
                // The web page fragment receives the whole action string.
                webPageFragment.onPageLoaded(action);
                break;
            }
            // Book and chapter selection
            case 3: {
                BaseReaderActivity2 reader = (BaseReaderActivity2)target;
                String lastSegment = action;
                // Without a slash the whole action is the segment. Only an exact "B" or "C" does
                // anything: the book or the chapter selector is filled.
                int s = action.lastIndexOf("/");
                if(s >= 0) {
                    lastSegment = action.substring(s + 1);
                }
                if(lastSegment.equals("B")) {
                    reader.populateBookSelector();
                }
                else if(lastSegment.equals("C")) {
                    reader.populateChapterSelector();
                }
                break;
            }
            // ChapterFragment
            case 4: {
                handleChapterLink(action);
                break;
            }
        }
    }

    /**
     * Runs when the page is ready: kind 0 forwards to the dialog, kind 5 restores scroll and
     * refreshes the activity, kind 8 flushes a buffered script, kind 4 scrolls, highlights, looks
     * for audio and starts quiz work.
     */
    @Override
    public void onViewReady() {
        switch (kind) {
            case 0: {
                BaseDialogFragment d = (BaseDialogFragment)target;
                d.onViewReady();
                break;
            }
            case 5: {
                ContentsFragment CF2 = (ContentsFragment)target;
                ContentsFragment.restoreScroll(CF2);
                if(CF2.isAdded() && (CF2.listener != null)) {
                    ((BaseReaderActivity2) CF2.listener).refreshContent();
                }
                break;
            }
            case 8: {
                MediaQuizManager QI = (MediaQuizManager)target;
                // The bridge is marked ready, then at most one buffered script runs; the buffer is
                // cleared first so the script runs once.
                QI.enabled = true;
                // if there is a buffered call to JavaScript, run it now
                String cmd = (String)QI.source;
                if(cmd != null) {
                    QI.source = null;
                    ((CustomisedWebView)QI.host).runScript(cmd);
                }
                break;
            }
            case 4: {
                ChapterFragment chapter = (ChapterFragment) target;

                // onContentReady and the log run before the checks below, so they also happen for
                // disabled loading, HTML5 modules and pages that are not current.
                chapter.onContentReady();

                // The logged reference uses the chapter level, or 0 when there is no chapter info.
                ScriptureReference ref = new ScriptureReference(chapter.bookId, chapter.collectionId, chapter.chapterInfo != null ? chapter.chapterInfo.level : 0);
                Log.i("AB-Chapter", "Page loaded: " + ref.format());

                if(chapter.isLoadingDisabled()) {
                    return;
                }
                BookDocument doc = (BookDocument) chapter.getPageState().document;
                if((doc != null) && doc.isHtml5Module()) {
                    return;
                }
                if(!chapter.isPageCurrent()) {
                    return;
                }
                // Styles and the menu state are updated only for a current, normal page.
                chapter.applyPageStyles();

                ((BaseReaderActivity2)chapter.menuHost).updateMenuState();

                // scroll to the requested verse, or to the top if there is none
                String verse = chapter.targetVerse;
                // Without a target verse, the session's activeBookId is used; a blank result
                // scrolls to the top.
                if(verse == null) { verse = chapter.getBookContext().activeBookId; }
                if(StringUtils.isNotBlank(verse)) {
                   String id = chapter.getVerseElementId(verse);
                   chapter.logDebug("Scroll to verse: " + id);

                   chapter.logDebug("Verse highlighting: ".concat(StringUtils.booleanToString(chapter.getSettings().featureFlags.getBoolean("highlighting", false))));

                   // Highlighting is a one-shot flag: it is cleared right after use, so the next
                   // load scrolls normally.
                   if(chapter.getSettings().featureFlags.getBoolean("highlighting", false)) {
                      String backgroundColor = chapter.getSettings().getStyleValue("highlighting", "background-color");
                      chapter.highlightText(id, backgroundColor, true, 1);
                      chapter.getSettings().featureFlags.putBoolean("highlighting", false);
                      // fade the highlight of the verse
                      if(StringUtils.isNotBlank(backgroundColor)) {
                          String textColor = chapter.getSettings().getTextColor();
                          backgroundColor = Clock.toJsColor(backgroundColor);
                          textColor = Clock.toJsColor(textColor);
                          StringBuilder translation = new StringBuilder();
                          // The script fades the element with the verse id, or id+'a' when that is
                          // missing, then id+'+1', id+'+2' and so on until one is missing, each
                          // over 3000 ms from the highlight colour back to the text colour.
                          translation.append("(function fadeElement(id) { var i = 0; var el = document.getElementById(id); if (!el) {  el = document.getElementById(id + 'a'); }");
                          translation.append("while (el) {  fade(el, " + backgroundColor + ", " + textColor + ", '', 3000);  i++;  el = document.getElementById(id + '+' + i); } })('");
                          translation.append(id);
                          translation.append("')");
                          chapter.runScript(translation.toString());
                      }
                   }
                   else {
                      chapter.scrollToElement(id);
                   }
                }
                else {
                    chapter.scrollToTop();
                }

                BookDocument doc2 = chapter.getCurrentDocument();
                // search once for audio when none is playing
                if(!FileManager.isAndroidQOrLater() && (chapter.getAudioMode() == AudioState.OFF) && (doc2 != null)) {
                    MarkupStyleMap props = doc2.durationCache;
                    if(doc2.hasAudioContent() && !props.getBoolean("searched-for-audio", false) &&
                      (doc2.hasStyleOf(ResourceType.FCBH) || doc2.hasStyleOf(ResourceType.DOWNLOAD) || doc2.hasStyleOf(ResourceType.FOLDER))
                    ) {
                        props.putBoolean("searched-for-audio", true);
                        MediaQuizManager QI = chapter.getPageCache().getLinkManager();
                        if(QI != null) {
                            FolderScanTask task = new FolderScanTask();
                            task.host = QI;
                            task.settings = chapter.getBookContext();
                            task.library = doc2;
                            task.execute();
                        }
                    }
                }

                // On a quiz page with unanswered questions, the question may be read aloud and the
                // timer restarts.
                if(BookDocument.isQuiz(chapter.getCurrentDocument()) && chapter.quizActive && !chapter.getCurrentDocument().getLayoutCache().allAnswered()) {
                    // read the newly loaded question aloud
                    if(chapter.getSettings().isQuizAudioEnabled()) {
                        QuizQuestion question = chapter.getCurrentQuizQuestion();
                        if(question != null) {
                            // A question is read only if it has an image value or at least one
                            // answer with a label; the image value is played as audio when
                            // present, otherwise readQuestion(0) runs.
                            boolean ok = StringUtils.isNotBlank(question.image);
                            if(!ok) {
                                ArrayList items = question.items;
                                int size = items.size();
                                for(int i = 0; i < size; i++) {
                                    if(StringUtils.isNotBlank(((Answer) items.get(i)).label)) {
                                        ok = true;
                                        break;
                                    }
                                }
                            }
                            if(ok) {
                                if(StringUtils.isNotBlank(question.image)) {
                                    VideoEventListener listener = new VideoEventListener(chapter, 0);
                                    chapter.playAudio(question.image, listener);
                                }
                                else {
                                    chapter.readQuestion(0);
                                }
                            }
                        }
                    }
                    // Any earlier timer stops before a new one can start.
                    chapter.stopQuizTimer();

                    // start the timer when the question has a time limit
                    BookDocument doc4 = chapter.getCurrentDocument();
                    if(chapter.quizActive && BookDocument.isQuiz(doc4)) {
                        Quiz quiz = doc4.getLayoutCache();
                        QuizQuestion question = chapter.getCurrentQuizQuestion();
                        // A time limit applies to an unlocked question when "question-time-limit"
                        // is set: 30 seconds gives quizTimeLimit 30000 ms, the page shows progress
                        // 0 of 30, and a QuizTimerTask is posted on the chapter's handler.
                        if((question != null) && !question.locked && quiz.settings.getBoolean("question-time-limit")) {
                            chapter.quizPage = chapter.currentPage;
                            chapter.quizStartTime = System.currentTimeMillis();
                            chapter.quizTimeLimit = quiz.getTimeLimitSeconds() * 1000L;

                            chapter.quizTimerActive = true;
                            chapter.runScript("setQuizTimingProgress(0, " + quiz.getTimeLimitSeconds() + ")");
                            QuizTimerTask task = chapter.quizTimerTask = new QuizTimerTask(chapter, 1);
                            chapter.handler.post(task);
                        }
                    }
                }
                break;
            }
        }
    }

}
