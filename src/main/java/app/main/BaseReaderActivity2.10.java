package app.main;

import app.ui.BaseFragment;
import app.ui.BaseNavigationFragment;
import app.reader.ThemeListener;
import app.reader.AudioPlayerFragment;
import app.reader.VerseListener;
import app.reader.TextSizeListener;
import app.reader.ChapterListener;
import app.reader.AnnotationListener;
import app.reader.ColorListener;
import app.reader.ContentsMenuListener;
import app.reader.ContentsFragment;
import app.reader.ToolbarListener;
import app.reader.DownloadFragment;
import app.reader.LayoutListener;
import app.reader.RadioFragment;
import app.reader.NavigationListener;
import app.reader.SettingsFragment;
import app.reader.AboutFragment;
import app.reader.ChatFragment;
import app.reader.FragmentDestroyedListener;
import app.reader.BookListener;
import app.reader.BackListener;
import app.reader.popup.MenuPopup;
import app.reader.popup.MenuPopupListener;
import app.ui5.ReaderCallbacks;
import app.ui5.StateHolder;
import app.media2.AudioSettingsMenuListener;
import app.plans.PlanListener;
import app.links.LinkListener;
import app.books.export.LayoutTabsFragment;
import app.books.export.LayoutTabsListener;
import app.ui4.FontUtils;
import app.ui4.MenuUtils;
import app.network.AppUtils;
import app.network.AppStorage;
import app.util3.StringUtils;
import app.util3.Translator;
import app.util3.ReadingRecord;
import app.media.AudioState;
import app.ui2.AudioSettingsMenu;
import app.captions.SettingsList;
import app.reader2.ScriptureReference;
import app.reader2.BookDocument;
import app.reader2.Section;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.PageLocation;
import app.settings2.ReaderSettings;
import app.settings2.Pane;
import app.settings2.PanelEntry;
import app.contents.ContentsItem;
import app.contents.ContentsScreen;
import app.contents.ScreenType;
import app.contents.ItemType;
import app.html.PaneMode;
import app.values.SettingValues;
import app.annotations.AnnotationList;
import app.menu.PopupMenuItems;
import app.players.PlayerRegistry;
import fields.FormField;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.bririvan.zh.tov.bible.AppApplication;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.renvaren.app.android.common.components.CustomisedWebView;

/**
 * Reader activity that ties page swipes, toolbar menu, audio and contents links to the shared
 * ReaderSession.
 */
public abstract class BaseReaderActivity2 extends BaseReaderActivity implements FragmentDestroyedListener, StateHolder, ViewPager.OnPageChangeListener, BackListener, LayoutListener, AudioSettingsMenuListener, BaseFragment, ContentsMenuListener, ToolbarListener, ThemeListener, TextSizeListener, LinkListener, LayoutTabsListener, NavigationView.OnNavigationItemSelectedListener, BookListener, ReaderCallbacks, MenuPopupListener, NavigationListener, AnnotationListener, ChapterListener, VerseListener, ColorListener, PlanListener {

   public CustomisedWebView webView;
   public String pendingLink;
   public boolean reloadOnResume;
   public View mainView;
   public boolean hasStarted = false;
   /**
    * While true, onPageSelected ignores page changes.
    */
   public boolean pageChangesSuppressed = false;
   public EventReceiver receiver = null;
   /**
    * Pixels kept free in the toolbar. They are subtracted from the screen width before counting
    * menu slots.
    */
   public int toolbarReservedWidth = 0;

   @Override
   public final void onPageScrollStateChanged(int state) {
   }

   @Override
   public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
   }

   @Override
   public final void onPageSelected(int position) {
      // A suppressed page change skips every side effect below: audio, radio, session position and
      // last-read record all stay as they were.
      if (!this.pageChangesSuppressed) {
         if (this.getAudioPlayback().playing) {
            AudioPlayerFragment player = this.getBookViewer();
            if (player != null) {
               player.pausePlayback2();
            }
         }

         Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("Radio");
         RadioFragment radio;
         if (fragment != null) {
            radio = (RadioFragment) fragment;
         } else {
            radio = null;
         }

         if (radio != null) {
            radio.stopPlayback();
         }

         this.clearSelection();
         AudioPlayerFragment viewer = this.getBookViewer();
         if (viewer != null) {
            viewer.hidePanels();
         }

         BookModel model = this.getState().getBookModel(this.getState().currentDocument);
         ReaderController controller = this.getReaderController();
         PageLocation location = controller.getPageLocation(position, model);
         // Session fields change only when the page resolves to a document. Otherwise the previous
         // document, section and page index remain current.
         if ((BookDocument) location.document != null) {
            ReaderSession session = controller.getState();
            session.setCurrentDocument((BookDocument) location.document);
            session.setCurrentSection((Section) location.section);
            session.pageIndex = location.pageIndex;
         }

         this.updateToolbar();
         AudioPlayerFragment audioPlayer = this.getBookViewer();
         if (audioPlayer != null) {
            // Playback was paused above, so the buttons are reset to match.
            audioPlayer.updateAudioButtons(AudioState.PAUSED);
         }

         this.saveCurrentPosition();
         this.updateTitle();
         ScriptureReference reference = this.getCurrentReference();
         ReadingRecord record = this.getAppData().getLastRead();
         if (reference != null && record != null) {
            record.reference = reference.toText();
         }
      }
   }

   @Override
   public final void onPause() {
      super.onPause();
      // unregisterReceiver throws on a receiver that is not registered. The null check and the
      // reset to null keep onPause and onStop from both unregistering it. They also let onStart
      // and onResume register it again.
      EventReceiver eventReceiver = this.receiver;
      if (eventReceiver != null) {
         this.unregisterReceiver(eventReceiver);
         this.receiver = null;
      }

      if (this.getState().settings2.media.backgroundAudio) {
         PlayerRegistry registry = ((AppApplication) this.getApplicationContext()).playerRegistry;
         if (registry.isActive()) {
            Iterator iterator = ((HashMap) registry.players).values().iterator();
            // Any registered player fails the cast to the expected player type.
            if (iterator.hasNext()) {
               iterator.next().getClass();
               throw new ClassCastException();
            }
         }
      }

      super.dismissDialog();
      // The position is saved before resources are released.
      this.saveCurrentPosition();
      this.releaseResources();
   }

   @Override
   public final boolean onPrepareOptionsMenu(Menu menu) {
      // When hasStarted is set or the menu is disabled, nothing is changed, but the menu is still
      // reported as shown.
      if (!this.hasStarted && this.isMenuEnabled()) {
         Typeface typeface = FontUtils.INSTANCE.getTypeface(this.getState(), this, "ui.menu");
         int iconColor = this.getToolbarIconColor();
         int page = this.currentPage;
         boolean contentsPage = page == 51;
         boolean page76 = page == 76;
         boolean page63or64 = page == 63 || page == 64;
         boolean page77 = page == 77;
         boolean layoutTabsShown = this.getCurrentFragment() instanceof LayoutTabsFragment;
         boolean readingPage = page == 50;
         boolean page53 = page == 53;
         boolean annotationPage = page == 60 || page == 62 || page == 61;
         boolean mediaDocument = BookDocument.isMediaDocument(this.getState().currentDocument);
         BookDocument document = this.getState().currentDocument;
         boolean fixedLayout = document != null && document.hasFixedLayout();
         boolean selectionExists;
         boolean annotationsExist;
         if (page == 71) {
            DownloadFragment downloadFragment = this.getDownloadFragment();
            AnnotationList annotationList;
            if (downloadFragment != null) {
               annotationList = downloadFragment.annotations;
            } else {
               annotationList = null;
            }

            selectionExists = annotationList != null && annotationList.hasSelection();
            annotationsExist = !this.getReaderController().getConfig().annotations.isEmpty();
         } else {
            annotationsExist = false;
            selectionExists = false;
         }

         boolean audioAvailable = this.isAudioAvailable();
         boolean playing = BookDocument.isMediaDocument(this.getState().currentDocument) ? this.getState().settings2.isMediaPlaying() : this.getAudioPlayback().playing;
         MenuItem playItem = menu.findItem(2131362242);
         if (playItem != null) {
            Drawable drawable = AppUtils.getTintedDrawable(this, 2131231093, iconColor);
            if (drawable != null) {
               playItem.setIcon(drawable);
            }
         }

         playItem.setVisible(audioAvailable && !playing);
         MenuItem pauseItem = menu.findItem(2131362236);
         if (pauseItem != null) {
            Drawable drawable = AppUtils.getTintedDrawable(this, 2131231094, iconColor);
            if (drawable != null) {
               pauseItem.setIcon(drawable);
            }
         }

         pauseItem.setVisible(audioAvailable && playing);
         MenuItem favoriteItem = menu.findItem(2131362243);
         BookDocument currentDocument = this.getState().currentDocument;
         Section section = this.getState().currentPosition;
         boolean canFavorite = readingPage && currentDocument != null && currentDocument.isSongBook() && section != null;
         boolean isFavorite;
         if (canFavorite) {
            SharedPreferences preferences = this.getPreferences();
            BookModel model = this.getState().getFirstPanelBook();
            int number = section.number;
            String key;
            if (model != null && currentDocument != null) {
               String modelId = model.getId();
               String documentId = currentDocument.id;
               // Each id is prefixed with its length, so ids that contain ':' cannot produce the
               // same key. Example: model "ab", document "JHN", song 3 gives
               // "favorite-song:2:ab3:JHN:3".
               key = "favorite-song:" + modelId.length() + ":" + modelId + documentId.length() + ":" + documentId + ":" + number;
            } else {
               key = null;
            }

            isFavorite = key != null && ((AppStorage) preferences).getBoolean(key, false);
         } else {
            isFavorite = false;
         }

         favoriteItem.setIcon(AppUtils.getTintedDrawable(this, isFavorite ? 2131231083 : 2131231084, iconColor));
         String titleKey = isFavorite ? "Song_Favorite_Remove" : "Song_Favorite_Add";
         favoriteItem.setTitle(Translator.INSTANCE.translate(titleKey));
         favoriteItem.setVisible(canFavorite);
         MenuItem searchItem = menu.findItem(2131362240);
         MenuUtils.setMenuItemTitle(searchItem, "Menu_Search", typeface);
         if (searchItem != null) {
            Drawable drawable = AppUtils.getTintedDrawable(this, 2131231076, iconColor);
            if (drawable != null) {
               searchItem.setIcon(drawable);
            }
         }

         boolean searchEnabled;
         if (this.isFeatureEnabled("search")) {
            BookModel model = this.getState().getFirstPanelBook();
            boolean searchable;
            if (model != null) {
               boolean notSearchable;
               // Only a single-document book can be made unsearchable by its document. Books with
               // several documents stay searchable, and no book at all disables search.
               if (model.isSingleDocumentBook()) {
                  BookDocument firstDocument;
                  if (!model.documents.isEmpty()) {
                     firstDocument = model.getFirstDocument();
                  } else {
                     firstDocument = null;
                  }

                  if (firstDocument != null) {
                     notSearchable = firstDocument.isNonSearchable();
                  } else {
                     notSearchable = false;
                  }
               } else {
                  notSearchable = false;
               }

               searchable = !notSearchable;
            } else {
               searchable = false;
            }

            searchEnabled = searchable && this.getState().isSearchAvailable();
         } else {
            searchEnabled = false;
         }

         boolean searchExcluded = readingPage && BookDocument.isSearchExcluded(this.getState().currentDocument);
         searchItem.setVisible(searchEnabled && (readingPage || contentsPage || page53) && !mediaDocument && !searchExcluded);
         MenuItem layoutItem = menu.findItem(2131362237);
         MenuUtils.setMenuItemTitle(layoutItem, "Menu_Layout", typeface);
         if (layoutItem != null) {
            Drawable drawable = AppUtils.getTintedDrawable(this, 2131231033, iconColor);
            if (drawable != null) {
               layoutItem.setIcon(drawable);
            }
         }

         // Needs more than one book collection, or in-app adding of books. It is also limited to a
         // text, non-fixed-layout document on the reading page.
         layoutItem.setVisible((this.getState().bookModels.size() > 1 || ((SettingsList) this.getState().getFeatures().flags).getBoolean("add-bibles-in-app")) && readingPage && !mediaDocument
               && !fixedLayout && this.isFeatureEnabled("layout-config-change-toolbar-button"));
         MenuItem textItem = menu.findItem(2131362234);
         textItem.setIcon(AppUtils.getTintedDrawable(this, 2131230955, iconColor));
         MenuUtils.setMenuItemTitle(textItem, "Menu_Text_Appearance", typeface);
         int pageNow = this.currentPage;
         boolean onContentsPage = pageNow == 51;
         boolean page9 = pageNow == 9;
         boolean showTextSize;
         // The labelled blocks set showTextSize exactly once. "break decided" keeps the value
         // already set, and "break shown" falls through to true. The reading page shows the button
         // unless a check below rules it out. The contents page follows the flag, and page 9
         // always shows it. Every other page hides it.
         decided: {
            shown: {
               if (pageNow == 50) {
                  BookDocument shownDocument = this.getState().currentDocument;
                  if (shownDocument == null || shownDocument.isTextSizeFixed() || shownDocument.isPdf() || shownDocument.isWebPage() || !this.getState().settings2.showTextSizeButton()) {
                     showTextSize = false;
                     break decided;
                  }
               } else {
                  if (onContentsPage) {
                     showTextSize = ((SettingsList) this.getState().appConfig.flags).getBoolean("show-text-size-button");
                     if (showTextSize) {
                        ContentsFragment contents = this.getContentsFragment();
                        ContentsScreen screen;
                        if (contents != null) {
                           screen = contents.screen;
                        } else {
                           screen = null;
                        }

                        if (screen != null) {
                           // Only the first text or title item counts: a wide image there hides the button.
                           ArrayList items = screen.items;
                           int size = items.size();
                           int index = 0;
                           while (index < size) {
                              Object entry = items.get(index);
                              index++;
                              ContentsItem contentsItem = (ContentsItem) entry;
                              if (!contentsItem.isTextItem() && !contentsItem.isTitleItem()) {
                                 continue;
                              }

                              AbstractCollection images = contentsItem.images;
                              String imageWidth;
                              if (images != null && !images.isEmpty()) {
                                 imageWidth = contentsItem.getStyle().getProperty("image-width", null);
                              } else {
                                 imageWidth = null;
                              }

                              if (imageWidth != null && StringUtils.toInt(imageWidth) > 95) {
                                 break;
                              }

                              break shown;
                           }

                           // Reached when no text or title item exists, or when the first one has
                           // an image wider than 95. If the screen is null, the flag value stands.
                           showTextSize = false;
                        }
                     }

                     break decided;
                  }

                  if (!page9) {
                     showTextSize = false;
                     break decided;
                  }
               }
            }

            showTextSize = true;
         }

         textItem.setVisible(showTextSize);
         MenuItem noteItem = menu.findItem(2131362231);
         noteItem.setIcon(AppUtils.getTintedDrawable(this, 2131230993, iconColor));
         noteItem.setVisible(page63or64 || selectionExists);
         MenuItem listItem = menu.findItem(2131362238);
         listItem.setIcon(AppUtils.getTintedDrawable(this, 2131231072, iconColor));
         listItem.setVisible(page76);
         MenuItem finishItem = menu.findItem(2131362232);
         Drawable finishIcon = AppUtils.getTintedDrawable(this, 2131230995, iconColor);
         boolean finishEnabled;
         // With layout tabs showing, the finish item is enabled only when the tabs fragment allows
         // it. On every other screen it is enabled.
         if (layoutTabsShown) {
            if (this.getCurrentFragment() instanceof LayoutTabsFragment) {
               LayoutTabsFragment tabs = this.getLayoutTabsFragment();
               if (tabs != null && tabs.isFinishEnabled()) {
                  finishEnabled = true;
               } else {
                  finishEnabled = false;
               }
            } else {
               finishEnabled = false;
            }
         } else {
            finishEnabled = true;
         }

         if (finishIcon != null) {
            // The disabled icon is dimmed to 96 of 255 alpha, about 38 percent opacity.
            finishIcon.setAlpha(finishEnabled ? 255 : 96);
         }

         finishItem.setIcon(finishIcon);
         finishItem.setEnabled(finishEnabled);
         finishItem.setVisible(page63or64 || page76 || page77 || layoutTabsShown);
         MenuItem selectionItem = menu.findItem(2131362233);
         selectionItem.setIcon(AppUtils.getTintedDrawable(this, 2131230996, iconColor));
         selectionItem.setVisible(selectionExists);
         MenuItem annotationsItem = menu.findItem(2131362229);
         annotationsItem.setIcon(AppUtils.getTintedDrawable(this, 2131230997, iconColor));
         annotationsItem.setVisible(annotationsExist);
         MenuItem shareItem = menu.findItem(2131362241);
         shareItem.setIcon(AppUtils.getTintedDrawable(this, 2131231078, iconColor));
         // && binds tighter than ||, so pages 20 and 75 show Share regardless of the
         // annotation-share feature.
         shareItem.setVisible(annotationPage && this.isFeatureEnabled("annotation-share") || page == 20 || page == 75);
         MenuItem printItem = menu.findItem(2131362239);
         printItem.setIcon(AppUtils.getTintedDrawable(this, 2131231074, iconColor));
         printItem.setVisible(page == 75);
         MenuItem copyItem = menu.findItem(2131362244);
         copyItem.setIcon(AppUtils.getTintedDrawable(this, 2131231081, iconColor));
         copyItem.setVisible(annotationPage);
         MenuItem pageItem = menu.findItem(2131362230);
         pageItem.setIcon(AppUtils.getTintedDrawable(this, 2131230994, iconColor));
         pageItem.setVisible(page == 70);
         // On the reading page this is shown only for PDF and web-page documents. On any other
         // page it is shown only on pages 7 and 8.
         boolean documentItemVisible = readingPage ? this.getState().currentDocument != null && (this.getState().currentDocument.isPdf() || this.getState().currentDocument.isWebPage()) : page == 7 || page == 8;
         MenuItem documentItem = menu.findItem(2131362235);
         documentItem.setIcon(AppUtils.getTintedDrawable(this, 2131231012, iconColor));
         documentItem.setVisible(documentItemVisible);
         Toolbar toolbar = (Toolbar) this.findViewById(2131362504);
         if (toolbar != null) {
            Drawable overflowIcon = toolbar.getOverflowIcon();
            if (overflowIcon != null) {
               // mutate() gives this drawable its own state, so the tint does not spread to other
               // users of the same drawable.
               Drawable tintedIcon = DrawableCompat.wrap(overflowIcon.mutate());
               DrawableCompat.setTint(tintedIcon, this.getToolbarIconColor());
               toolbar.setOverflowIcon(tintedIcon);
            }
         }

         ArrayList visibleItems = new ArrayList<>();
         for (int index = 0; index < menu.size(); index++) {
            MenuItem menuItem = menu.getItem(index);
            if (menuItem.isVisible()) {
               visibleItems.add(menuItem);
            }
         }

         // Worked example: a 1080 px wide screen at density 3 gives 60 dp = 180 px and 56 dp = 168
         // px. With toolbarReservedWidth 0, (1080 - 180) / 168 = 5.35, truncated to 5 slots.
         // Math.max keeps the count from going negative when the reserved width exceeds the
         // screen.
         int maxVisible = Math.max(0, (int) ((double) (AppUtils.getScreenWidth(this) - AppUtils.dpToPx(this, 60) - this.toolbarReservedWidth) / AppUtils.dpToPx(this, 56)));
         if (visibleItems.size() > maxVisible) {
            // Hides surplus items until the rest fit in the toolbar.
            Collections.sort(visibleItems, new OrderingComparator(0, this));
            // Each pass hides one item and drops it from the list. The loop ends when at most
            // maxVisible items remain.
            while (visibleItems.size() > maxVisible) {
               MenuItem surplusItem = (MenuItem) androidx.concurrent.futures.a_2.e(visibleItems, 1);
               surplusItem.setVisible(false);
               visibleItems.remove(surplusItem);
            }
         }
      }

      return true;
   }

   @Override
   public final void onResume() {
      super.onResume();
      // The flag is cleared before reloading so the reload runs once per request.
      if (this.reloadOnResume) {
         this.reloadOnResume = false;
         this.reloadContent();
      }

      // onStart may already have registered the receiver; registering only when null avoids a
      // second registration.
      if (this.receiver == null) {
         this.registerAudioReceiver();
      }

      if (this.getState().settings2.media.backgroundAudio) {
         PlayerRegistry registry = ((AppApplication) this.getApplicationContext()).playerRegistry;
         if (registry.isActive()) {
            Iterator iterator = ((HashMap) registry.players).values().iterator();
            // Any registered player fails the cast to the expected player type.
            if (iterator.hasNext()) {
               iterator.next().getClass();
               throw new ClassCastException();
            }
         }
      }

      // State is restored before a pending link is followed. The link is cleared afterwards so it
      // opens only once.
      this.restoreState();
      if (StringUtils.isNotEmpty(this.pendingLink)) {
         this.openPendingLink(this.pendingLink);
         this.pendingLink = null;
      }
   }

   @Override
   public void onShowAudioSettingsMenu(View view) {
      int length = AudioSettingsMenu.getOptions(this.getState()).length;
      int index = 0;
      // With exactly one option no popup is shown. Option 6001 opens the timer dialog directly,
      // and any other option opens the "audio-speed" setting dialog.
      if (length == 1) {
         if (AudioSettingsMenu.getOptions(this.getState())[0] != 6001) {
            ArrayList settingFields = this.getState().getSettingFields();
            int size = settingFields.size();
            FormField speedField = null;
            // The whole list is scanned, so the last field with key "audio-speed" wins. If none
            // matches, nothing is shown.
            while (index < size) {
               Object entry = settingFields.get(index);
               index++;
               FormField field = (FormField) entry;
               if ((StringUtils.isNotEmpty(field.key) ? field.key : "").equals("audio-speed")) {
                  speedField = field;
               }
            }

            if (speedField != null) {
               // Audio is paused before the speed dialog opens.
               this.getReaderController().pauseAudio();
               this.showSettingDialog(speedField, new ActivityCallback(this, 0));
            }

            return;
         }

         this.showAudioTimerDialog();
         return;
      }

      ReaderSession session = this.getState();
      int timerMinutes = this.getAudioTimerMinutes();
      String speedLabel = this.getAudioSpeedLabel();
      int[] options = AudioSettingsMenu.getOptions(session);
      PopupMenuItems menuItems = new PopupMenuItems();
      for (; index < options.length; index++) {
         int option = options[index];
         // Option 6001 gets its own icon; all other options share one.
         menuItems.add(option, option != 6001 ? 2131231082 : 2131231089, AudioSettingsMenu.getOptionText(session, option, timerMinutes, speedLabel));
      }

      MenuPopup popup = this.getMenuPopup();
      AudioPlayerFragment player = this.getBookViewer();
      // The popup anchors to the player's anchor view when there is one, else to the tapped view.
      popup.show(menuItems, player != null && player.getAnchorView() != null ? player.getAnchorView() : view);
   }

   @Override
   public final void onStart() {
      super.onStart();
      if (this.receiver == null) {
         this.registerAudioReceiver();
      }
   }

   @Override
   public final void onStop() {
      super.onStop();
      EventReceiver eventReceiver = this.receiver;
      if (eventReceiver != null) {
         this.unregisterReceiver(eventReceiver);
         // Mirrors onPause; whichever runs first unregisters the receiver.
         this.receiver = null;
      }
   }

   public final void onContentsItemSelected(ContentsItem item) {
      // Dispatch uses enum ordinals: 2 is a scripture reference and 3 is a screen link, and every
      // other type is ignored. Reordering the enum constants changes which branch runs.
      int linkType = item.linkType.ordinal();
      if (linkType != 2) {
         if (linkType == 3) {
            ScreenType screen = item.screen;
            String target = item.target;
            switch (screen.ordinal()) {
               case 1:
                  // About and Settings leave currentPage unchanged, while Chat sets it to 10 and
                  // Radio to 90.
                  super.showPage(new AboutFragment(), "Fragment-About");
                  this.updateToolbar();
                  return;
               case 2:
                  super.showPage(new ChatFragment(), "Fragment-Chat");
                  this.currentPage = 10;
                  this.updateToolbar();
                  return;
               case 3:
                  this.openLinkedPage(target);
                  return;
               case 4:
                  this.openLinkedItem(target);
                  return;
               case 5:
                  this.showImage("illustrations/" + target, false);
                  return;
               case 6:
                  this.showShareScreen();
                  return;
               case 7:
                  super.showPage(new SettingsFragment(), "Fragment-Settings");
                  this.updateToolbar();
                  return;
               case 8:
                  this.showHistoryScreen();
                  return;
               case 9:
                  {
                     RadioFragment radio = new RadioFragment();
                     Bundle bundle = new Bundle();
                     bundle.putString("id", target);
                     radio.setArguments(bundle);
                     // The station id is stored in the settings values as well as passed to the
                     // fragment.
                     this.getState().settings2.values.put("radio-station", target);
                     super.showPage(radio, "Radio");
                     this.currentPage = 90;
                     this.updateToolbar();
                     return;
                  }
               case 10:
                  if (StringUtils.isNotEmpty(target)) {
                     this.startIntent(!target.contains(":") ? "http://".concat(target) : target, "android.intent.action.VIEW");
                     return;
                  }
                  break;
               default:
                  break;
            }
         }
      } else {
         ScriptureReference reference = new ScriptureReference(item.target);
         ReaderSession session = this.getState();
         Pane pane = item.pane;
         if (pane != null) {
            ReaderSettings settings = session.settings2;
            PaneMode mode = settings.paneMode = pane.mode;
            // The layout values for the pane's mode are replaced wholesale by the pane's entries.
            SettingValues values = settings.layouts.getLayout(mode).values;
            ArrayList entries = pane.entries;
            values.clear();
            int size = entries.size();
            int index = 0;
            while (index < size) {
               Object entry = entries.get(index);
               index++;
               PanelEntry panelEntry = (PanelEntry) entry;
               values.set(panelEntry.name, panelEntry.value);
            }

            session.setPane(pane);
            // The position is saved after the pane is applied.
            this.saveCurrentPosition();
         }

         BookModel model = this.getState().getFirstPanelBook();
         if (model != null) {
            String bookId = reference.bookId;
            BookDocument document = model.documents.getById(bookId);
            // The first collection holding the book is selected, and both model and document
            // switch to it. If none holds it, document stays null and nothing opens.
            if (document == null) {
               // Looks for the book in the other book collections.
               ArrayList models = session.bookModels;
               int size = models.size();
               int index = 0;
               while (index < size) {
                  Object entry = models.get(index);
                  index++;
                  BookModel candidate = (BookModel) entry;
                  String candidateBookId = reference.bookId;
                  BookDocument found = candidate.documents.getById(candidateBookId);
                  if (found != null) {
                     session.selectBookModel(candidate);
                     model = candidate;
                     document = found;
                     break;
                  }

                  document = found;
               }
            }

            if (document != null) {
               this.selectDocument(document);
               int chapter = reference.chapter;
               // A song book reference without a chapter (below 1) opens the book's contents
               // instead of a chapter.
               if (document.isSongBook() && chapter < 1) {
                  this.showDocumentContents(document);
                  return;
               }

               ItemType itemType = item.itemType;
               boolean verseOfTheDay = itemType == ItemType.VERSE_OF_THE_DAY;
               this.openChapter(model, document, reference.chapter, Integer.toString(reference.getVerseNumber()), verseOfTheDay);
            }
         }
      }
   }

   @Override
   public final void onAppearanceChanged() {
      // Every navigation fragment is refreshed first, then the contents, toolbar, navigation and
      // status bar.
      for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
         if (fragment instanceof BaseNavigationFragment) {
            ((BaseNavigationFragment) fragment).refreshAppearance();
         }
      }

      this.refreshContents();
      this.updateToolbar();
      this.refreshNavigation();
      this.updateStatusBar();
   }

   public final void dismissDialogAndUpdate() {
      super.dismissDialog();
      // The toolbar is refreshed after the dialog closes.
      this.updateToolbar();
   }
}
