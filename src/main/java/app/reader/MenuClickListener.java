/*
 * Handles clicks for the reader's audio bar, panel buttons, overflow menu and highlight color
 * swatches. The fixed `action` given at construction chooses which branch runs, so one class
 * serves many views. Most branches forward to the host AudioPlayerFragment, or to its audio event
 * listener cast to BaseReaderActivity2, and that cast assumes the listener is such an activity.
 * The overflow branch gathers entries into an AnnotationList and shows them as a popup. The
 * default branch turns the active pane's selected labels into highlight annotations or removes
 * them, then hides the panels.
 */
package app.reader;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.bririvan.zh.tov.bible.AppApplication;

import app.annotation.Annotation;
import app.annotation.AnnotationHtmlBuilder;
import app.annotation.AnnotationType;
import app.annotations.AnnotationList;
import app.ui4.BaseActivity;
import app.main.BaseReaderActivity2;
import app.main.LocalDataStore;
import app.main.ActivityEventHandler;
import app.audio.RepeatMode;
import app.popup.ImageInfo;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.settings2.ReaderSettings;
import app.settings2.ContentTab;
import app.util3.Clock;
import app.util3.StringUtils;
import app.util3.Translator;
import fields.FormField;
import search.Label;

import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public final class MenuClickListener implements View.OnClickListener {
    /**
     * Branch selector read by onClick. Values 0 through 25 have their own cases, and any other
     * value is handled as a color-swatch click.
     */
    public final int action;
    public final AudioPlayerFragment host;

    public MenuClickListener(AudioPlayerFragment host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        // Starts at 1 and is cleared only in case 25, when there is no section tab to ask about.
        int showAssistant = 1;
        // Loop cursor used only by the default branch when it hands the new annotations to the
        // pane.
        int index = 0;
        AudioPlayerFragment fragment = this.host;
        switch (action) {
            case 0:
                fragment.audioEventListener.onShowAudioSettingsMenu(fragment.repeatButton);
                return;
            case 1: {
                FormField speedField = null;
                BaseReaderActivity2 activity = (BaseReaderActivity2) fragment.audioEventListener;
                ArrayList fields = activity.appState.getFields();
                int size = fields.size();
                int i = 0;
                // The loop never breaks, so the last field whose placeholder is "audio-speed"
                // wins. A blank placeholder is compared as the empty string, so it never matches.
                while (i < size) {
                    Object o = fields.get(i);
                    i++;
                    FormField field = (FormField) o;
                    if ((StringUtils.isNotBlank(field.placeholder) ? field.placeholder : "").equals("audio-speed")) {
                        speedField = field;
                    }
                }
                // With no such field nothing happens. Otherwise playback is paused before the
                // settings list opens, so the list does not appear over running audio.
                if (speedField != null) {
                    activity.pausePlayer();
                    activity.showSettingsList(speedField, new ActivityEventHandler(activity, 0));
                }
                return;
            }
            case 2:
                ((BaseReaderActivity2) fragment.audioEventListener).showAudioTimerDialog();
                return;
            case 3:
                ((BaseReaderActivity2) fragment.audioEventListener).showAudioTimerDialog();
                return;
            case 4: {
                BaseReaderActivity2 activity = (BaseReaderActivity2) fragment.audioEventListener;
                activity.enterFullScreen();
                activity.playRadio();
                return;
            }
            case 5:
                // Cases 5 to 10 map to panel indexes 0 to 5. Each does nothing while
                // hasClickablePanel reports no panel can take the click.
                if (AudioPlayerFragment.hasClickablePanel(fragment)) {
                    AudioPlayerFragment.selectPanel(fragment, 0);
                }
                return;
            case 6:
                if (AudioPlayerFragment.hasClickablePanel(fragment)) {
                    AudioPlayerFragment.selectPanel(fragment, 1);
                }
                return;
            case 7:
                if (AudioPlayerFragment.hasClickablePanel(fragment)) {
                    AudioPlayerFragment.selectPanel(fragment, 2);
                }
                return;
            case 8:
                if (AudioPlayerFragment.hasClickablePanel(fragment)) {
                    AudioPlayerFragment.selectPanel(fragment, 3);
                }
                return;
            case 9:
                if (AudioPlayerFragment.hasClickablePanel(fragment)) {
                    AudioPlayerFragment.selectPanel(fragment, 4);
                }
                return;
            case 10:
                if (AudioPlayerFragment.hasClickablePanel(fragment)) {
                    AudioPlayerFragment.selectPanel(fragment, 5);
                }
                return;
            case 11:
                // Cases 12 and 13 both reload the current chapter, after leaving or after entering
                // full screen.
                AudioPlayerFragment.togglePlayPause(fragment);
                return;
            case 12: {
                BaseReaderActivity2 activity = (BaseReaderActivity2) fragment.audioEventListener;
                activity.exitFullScreen();
                activity.reloadCurrentChapter();
                return;
            }
            case 13: {
                BaseReaderActivity2 activity = (BaseReaderActivity2) fragment.audioEventListener;
                activity.enterFullScreen();
                activity.reloadCurrentChapter();
                return;
            }
            case 14:
                fragment.audioEventListener.onShowAudioSettingsMenu(fragment.repeatButton);
                return;
            case 15:
                fragment.refreshPosition();
                return;
            case 16: {
                ReaderSettings config = fragment.getConfig();
                RepeatMode repeatMode = RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
                // Only the "repeat-mode" flag in the config is written here. playSelection is
                // called only when there is an active pane.
                config.featureFlags.put("repeat-mode", "repeat-selection");
                if (fragment.getActivePane() != null) fragment.getActivePane().playSelection(null);
                return;
            }
            case 17:
                fragment.playFrom(fragment.buildPlayerState());
                return;
            case 18:
                fragment.shareVerse();
                return;
            case 19:
                fragment.showHelpPanel();
                return;
            case 20:
                fragment.openNoteEditor();
                return;
            case 21:
                fragment.toggleBookmark();
                return;
            case 22:
                fragment.copyText();
                return;
            case 23:
                fragment.notifyActivityOfSections();
                return;
            case 24:
                fragment.selectTab();
                return;
            case 25: {
                // Comparison is offered only when the feature is on and more than one book is
                // loaded. For example, two books give 1 and one book gives 0.
                int showCompare = fragment.hasFeature("compare-versions") && fragment.getBookContext().books.size() > 1 ? 1 : 0;
                if (fragment.findSectionTabIndex() <= 0) {
                    showAssistant = 0;
                }
                // Entries are collected in a fixed order: enabled but hidden buttons, then compare
                // (id 103), then ask-assistant (id 104).
                AnnotationList menuItems = new AnnotationList();
                // Without a speed button the whole menu is skipped and nothing is shown.
                if (fragment.speedButton != null) {
                    // Buttons that are enabled but hidden go into the overflow menu.
                    for (Map.Entry entry : (Set<Map.Entry>) fragment.buttonActions.entrySet()) {
                        View button = (AppCompatImageButton) entry.getKey();
                        if (Boolean.TRUE.equals(fragment.buttonStates.get(button)) && button.getVisibility() != 0) {
                            MenuAction menuAction = (MenuAction) entry.getValue();
                            menuItems.addTextNote(menuAction.id, menuAction.iconId, menuAction.title);
                        }
                    }
                    Translator translator = Translator.INSTANCE;
                    if (showCompare != 0) {
                        menuItems.addTextNote(103, 2131230989, translator.translate("Menu_Compare_Versions"));
                    }
                    if (showAssistant != 0) {
                        int tabIndex = fragment.findSectionTabIndex();
                        AbstractList pages = fragment.getBookContext().pages;
                        ContentTab tab;
                        BitmapDrawable drawable;
                        // The tabIndex > 0 test comes first, so pages.get is never called with
                        // zero or a negative index. An empty tab page also leads to the text entry
                        // instead of the flag image.
                        if (tabIndex > 0 && pages != null && !(tab = (ContentTab) pages.get(tabIndex)).tabPage.isEmpty()) {
                            drawable = fragment.createFlagDrawable(tab);
                        } else {
                            drawable = null;
                        }
                        if (drawable != null) {
                            String title = translator.translate("Menu_Ask_Assistant");
                            ImageInfo imageInfo = new ImageInfo();
                            // The menu id 104 is carried in the width field, matching the id of
                            // the text fallback.
                            imageInfo.width = 104;
                            imageInfo.icon = drawable;
                            imageInfo.text = title;
                            menuItems.add(imageInfo);
                        } else {
                            menuItems.addTextNote(104, 2131231095, translator.translate("Menu_Ask_Assistant"));
                        }
                    }
                    BaseReaderActivity2 activity = (BaseReaderActivity2) fragment.getActivity();
                    // The popup opens only when the fragment is still attached to an activity and
                    // at least one entry was added. It is anchored to the bottom bar container.
                    if (activity != null && !menuItems.isEmpty()) {
                        activity.getTextConfigHelper().showPopupAtView(menuItems, fragment.getBottomBarContainer());
                    }
                }
                return;
            }
            default: {
                // The swatch's tag must hold an Integer color. A positive value adds highlights,
                // and zero or below removes them.
                int color = (Integer) ((TextView) view).getTag();
                if (color > 0) {
                    AudioPlayerFragment viewer = ((BaseReaderActivity2) fragment.playbackListener).getBookViewer();
                    if (viewer != null) {
                        ChapterFragment pane = viewer.getActivePane();
                        if (pane != null && pane.chapterInfo != null) {
                            // Without chapter info a positive color does nothing but hide the
                            // panels.
                            pane.deselectAllElements();
                            pane.getSelectedSection();
                            BaseActivity activity = pane.getBaseActivity();
                            AnnotationHtmlBuilder builder = new AnnotationHtmlBuilder(activity.appState);
                            pane.getPageCache().setAssetBaseUrl(builder);
                            // The HTML builder reads pane.selectedLabels here, before that list is
                            // cleared further down.
                            builder.appendItemText(pane.chapterInfo, pane.selectedLabels);
                            Section section = pane.chapterInfo;
                            ArrayList elements = pane.selectedLabels;
                            // One timestamp is taken, so every annotation from this click carries
                            // the same date.
                            Date date = Clock.now();
                            AbstractCollection annotations = section.getAnnotations();
                            AnnotationList added = new AnnotationList();
                            // elements is the pane's own selectedLabels list, so this loop must
                            // run before the clear below or no annotation would be created.
                            int size = elements.size();
                            int i = 0;
                            while (i < size) {
                                Object o = elements.get(i);
                                i++;
                                Label label = (Label) o;
                                AnnotationType type = AnnotationType.HIGHLIGHT;
                                // The color is stored as decimal text, so a tag of 3 becomes "3".
                                String colorName = Integer.toString(color);
                                Annotation annotation = new Annotation();
                                annotation.deleted = false;
                                annotation.type = type;
                                annotation.color = colorName;
                                annotation.section = label.key;
                                annotation.date = date;
                                // The reference ties the highlight to the current book id, the
                                // section level, the document's page label and the label key.
                                annotation.reference = new app.reader2.ScriptureReference(pane.getCurrentBook().getBookId(),
                                        section.level, pane.getCurrentDocument().pageLabel, label.key);
                                // A blank label title leaves the annotation text unset.
                                if (StringUtils.isNotBlank(label.title)) {
                                    annotation.text = label.title;
                                }
                                // Each annotation goes into the section's own collection and into
                                // added, which later feeds both the pane and the store.
                                annotations.add(annotation);
                                added.add(annotation);
                            }
                            section.subtitle = null;
                            ArrayList selected = pane.selectedLabels;
                            int selectedSize = selected.size();
                            int j = 0;
                            while (j < selectedSize) {
                                Object o = selected.get(j);
                                j++;
                                // Highlights are drawn in the page by script, one label at a time,
                                // passing the key and the numeric color, as in
                                // highlightElements('k1', 3);.
                                pane.runScript("highlightElements('" + ((Label) o).key + "', " + color + ");");
                            }
                            // The selection ends here; every step that needed the selected labels
                            // has already run.
                            pane.selectedLabels.clear();
                            AppApplication application = pane.getAppApplication();
                            ReaderSession session = pane.getBookContext();
                            // The store is built from the application and the current session, and
                            // it saves only the annotations made by this click.
                            LocalDataStore store = new LocalDataStore(application, session);
                            int addedSize = added.size();
                            while (index < addedSize) {
                                Object o = added.get(index);
                                index++;
                                pane.addAnnotation((Annotation) o);
                            }
                            pane.getCurrentBook();
                            pane.getCurrentDocument();
                            pane.getCurrentChapterInfo();
                            // Saving happens after the pane has received every new annotation.
                            store.saveAnnotations(added);
                            pane.getPageCache().verifyApplication();
                        }
                    }
                } else {
                    // Removal uses the pane's selected section and runs only when chapter info
                    // exists, but the selection is cleared whenever a pane is found.
                    AudioPlayerFragment viewer = ((BaseReaderActivity2) fragment.playbackListener).getBookViewer();
                    if (viewer != null) {
                        ChapterFragment pane = viewer.getActivePane();
                        if (pane != null) {
                            if (pane.chapterInfo != null) {
                                pane.deselectAllElements();
                                pane.removeHighlights(pane.getSelectedSection());
                            }
                            pane.selectedLabels.clear();
                        }
                    }
                }
                // Reached after both the add and the remove paths, even when no viewer or pane was
                // found.
                fragment.hidePanels();
                return;
            }
        }
    }
}
