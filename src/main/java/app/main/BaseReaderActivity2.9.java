package app.main;

import app.annotation.Annotation;
import app.annotation.AnnotationHtmlBuilder;
import app.annotation.AnnotationType;
import app.annotations.AnnotationList;
import app.feed.ChapterShareManager;
import app.feed.ResourceTask;
import app.feed.TextFormat;
import app.media2.AudioSettingsMenuListener;
import app.network.AppStorage;
import app.network.AppUtils;
import app.plan.Schedule;
import app.plans.PlanListener;
import app.reader.AudioPlayerFragment;
import app.reader.AnnotationsFragment;
import app.reader.AnnotationListener;
import app.reader.BackListener;
import app.reader.BackPressListener;
import app.reader.BookListener;
import app.reader.ChapterListener;
import app.reader.ColorListener;
import app.reader.CropImageFragment;
import app.reader.DownloadFragment;
import app.reader.DownloadListener;
import app.reader.FragmentDestroyedListener;
import app.reader.HistoryFragment;
import app.reader.ImageTextFragment;
import app.reader.LayoutListener;
import app.reader.NavigationListener;
import app.reader.NoteEditFragment;
import app.reader.SearchFragment;
import app.reader.TextOnImageFragment;
import app.reader.TextSizeListener;
import app.reader.ThemeListener;
import app.reader.ToolbarListener;
import app.reader.VerseListener;
import app.reader.popup.ChapterPopup;
import app.reader.popup.PopupListener;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.books.export.LayoutTabsFragment;
import app.books.export.ExportListener;
import app.captions.CaptionPosition;
import app.captions.CaptionStyle;
import app.captions.SizeUnit;
import app.captions.SettingsList;
import app.captions.StorageLocation2;
import app.media4.SourceList;
import app.render.ContentRenderer;
import app.settings.SettingsProvider;
import app.ui.BaseFragment;
import app.ui.UserListFragment;
import app.ui2.MenuAdapter;
import app.ui3.LayoutCallbacks;
import app.ui5.ReaderCallbacks;
import app.ui5.StateHolder;
import app.users.UserField;
import app.users.UserGroup;
import app.util3.Clock;
import app.util3.IdentifiedString;
import app.util3.StringUtils;
import app.util3.Translator;
import app.download.ui.DownloadItem;
import com.bririvan.zh.tov.bible.AppApplication;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.renvaren.app.android.common.components.CustomisedWebView;

public abstract class BaseReaderActivity2 extends BaseReaderActivity implements FragmentDestroyedListener, StateHolder, ViewPager.OnPageChangeListener, BackListener, LayoutListener, AudioSettingsMenuListener, BaseFragment, BackPressListener, ToolbarListener, ThemeListener, TextSizeListener, LayoutCallbacks, ExportListener, NavigationView.OnNavigationItemSelectedListener, BookListener, ReaderCallbacks, PopupListener, NavigationListener, AnnotationListener, ChapterListener, VerseListener, ColorListener, PlanListener {
    public boolean hasStarted = false;
    public boolean fullScreenEnabled = false;
    public ChapterPopup activeSearch = null;
    public EventReceiver receiver = null;
    public int currentMenuIndex = 0;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final HashMap pendingActions = new HashMap();
    public final HashMap parameters = new HashMap();
    public final HashMap resultCache = new HashMap();
    public String contentTitle;
    public boolean audioStartupFlag;
    public CustomisedWebView webView;
    public View contentView;
    public Bundle savedState;
    public TextView titleView;
    public TextView subtitleView;
    public TextView actionTextView;
    public String bookId;

    /**
     * Routes toolbar and menu actions for every reader page. Ids this method does not handle go to
     * the superclass. Every path that falls through an inner branch reaches the final return, so
     * the selection is consumed even when nothing was done, for example when a required fragment
     * or book is missing.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // The page id is read once. Several ids act differently by page, and the branches below
        // compare against this copy.
        int i = this.pageId;
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            navigateBack();
            return true;
        }
        String str2 = "";
        // This action only works when the session has locked books; otherwise the tap is swallowed
        // with no effect. Bookmarks are replaced with a fresh list before the schedule entry is
        // added and the search fragment is shown.
        if (itemId == 2131362240) {
            if (!getState().hasLockedBooks()) {
                return true;
            }
            ReaderSession state = getState();
            state.bookmarks = new ArrayList();
            Schedule schedule = getSchedule();
            IdentifiedString identifiedString = new IdentifiedString();
            identifiedString.code = 2;
            schedule.entries.add(identifiedString);
            super.showFragment(new SearchFragment(), "Search");
            onPageRefresh();
            return true;
        }
        boolean z = false;
        if (itemId == 2131362237) {
            showLayoutSettings();
            return true;
        }
        if (itemId == 2131362242) {
            // In a quiz chapter this item only stores the "quiz-audio" flag as true. The audio
            // player pool is left untouched in that case.
            if (BookDocument.isQuiz(getState().currentChapter)) {
                getState().settings2.prefs.putFlag("quiz-audio", true);
                // Rebuilding the options menu lets the visible items reflect the state just
                // changed.
                supportInvalidateOptionsMenu();
                return true;
            }
            getPlayerPool().paused = true;
            AudioPlayerFragment audioFragment = getAudioFragment();
            if (audioFragment != null) {
                audioFragment.showAndInitialisePlayer(false);
            }
            supportInvalidateOptionsMenu();
            return true;
        }
        if (itemId == 2131362236) {
            // This mirrors the branch above. In a quiz chapter only the "quiz-audio" flag is
            // cleared; otherwise the pool is unmarked and the player is paused and updated.
            if (BookDocument.isQuiz(getState().currentChapter)) {
                getState().settings2.prefs.putFlag("quiz-audio", false);
                supportInvalidateOptionsMenu();
                return true;
            }
            getPlayerPool().paused = false;
            AudioPlayerFragment audioFragment2 = getAudioFragment();
            if (audioFragment2 != null) {
                audioFragment2.pausePlayback2();
                audioFragment2.updateAudioState();
            }
            supportInvalidateOptionsMenu();
            return true;
        }
        if (itemId == 2131362243) {
            BookDocument bookDocument = getState().currentChapter;
            Section section2 = getState().currentPosition;
            // With no current chapter or position, control falls through to the final return and
            // nothing is toggled.
            if (bookDocument != null && section2 != null) {
                SharedPreferences preferences = getPreferences();
                BookModel firstPanelBook = getState().getFirstPanelBook();
                int i2 = section2.level;
                String str4 = null;
                if (firstPanelBook != null) {
                    String bookId = firstPanelBook.getBookId();
                    String str5 = bookDocument.pageLabel;
                    // The key is built from book id, page label and section level, with a length
                    // before each text part. For book "ABC", label "MAT" and level 5 the key is
                    // "favorite-song:3:ABC3:MAT:5".
                    str4 = "favorite-song:" + bookId.length() + ":" + bookId + str5.length() + ":" + str5 + ":" + i2;
                }
                // This flips the stored favourite. An absent key counts as false, so the first tap
                // stores true. When there is no first-panel book, no key exists and nothing is
                // written, but the menu is still rebuilt.
                if (str4 != null && ((AppStorage) preferences).getBoolean(str4, false)) {
                    z = true;
                }
                if (str4 != null) {
                    ((AppStorage) preferences).prefs.edit().putBoolean(str4, !z).apply();
                }
                invalidateOptionsMenu();
                return true;
            }
        } else {
            if (itemId == 2131362234) {
                showTextSettings();
                return true;
            }
            if (itemId == 2131362232) {
                // Pages 63 and 64 save the note being edited. The dialog helper's payload is cast
                // to this activity type. The screen goes back at the end even if the fragment,
                // book or section could not be found.
                if (i == 63 || i == 64) {
                    BaseReaderActivity2 baseReaderActivity2 = (BaseReaderActivity2) getDialogHelper().payload;
                    Fragment findFragmentByTag = baseReaderActivity2.getSupportFragmentManager().findFragmentByTag("Annotation_Note");
                    if (findFragmentByTag instanceof NoteEditFragment) {
                        NoteEditFragment noteEditFragment = (NoteEditFragment) findFragmentByTag;
                        Bundle arguments = noteEditFragment.getArguments();
                        if (arguments != null) {
                            str2 = arguments.getString("section-id");
                        }
                        String string = noteEditFragment.getArguments().getString("bc");
                        BookModel findBookByName = noteEditFragment.getSession().findBookByName(string);
                        if (findBookByName != null) {
                            String string2 = noteEditFragment.getArguments().getString("book");
                            BookDocument book = findBookByName.sections.getBook(string2);
                            if (book != null) {
                                noteEditFragment.getStore().bindBook(findBookByName, book);
                                Section section3 = book.getSection(noteEditFragment.getArguments().getInt("chapter"));
                                FragmentActivity activity = noteEditFragment.getActivity();
                                if (section3 != null && activity != null) {
                                    ReaderSession session = noteEditFragment.getSession();
                                    LocalDataStore localDataStore = new LocalDataStore(activity, session);
                                    Bundle arguments2 = noteEditFragment.getArguments();
                                    // A missing "is-new-note" argument, or a false one, means an
                                    // existing note is being edited.
                                    if (arguments2 == null || !arguments2.getBoolean("is-new-note")) {
                                        Bundle arguments3 = noteEditFragment.getArguments();
                                        // When "date-modified" was never stored, a null date is
                                        // passed to the lookup.
                                        Date date = (arguments3 == null || !arguments3.containsKey("date-modified")) ? null : new Date(arguments3.getLong("date-modified"));
                                        Annotation findNote = section3.getAnnotations().findNote(str2, date);
                                        if (findNote != null) {
                                            // Edited text is trimmed and the note gets a new
                                            // timestamp before only that one note is saved.
                                            findNote.text = noteEditFragment.inputView.getText().toString().trim();
                                            findNote.date = Clock.now();
                                            AnnotationList annotationList = new AnnotationList();
                                            annotationList.add(findNote);
                                            localDataStore.saveAnnotations(annotationList);
                                        }
                                    } else {
                                        String bookId2 = findBookByName.getBookId();
                                        String str7 = book.pageLabel;
                                        String num = Integer.toString(section3.level);
                                        ScriptureReference scriptureReference = new ScriptureReference();
                                        // The range end is set before assign is called on the
                                        // reference, so it is already in place when the reference
                                        // is filled.
                                        scriptureReference.rangeEnd = -1;
                                        scriptureReference.assign(bookId2, str7, num, str2);
                                        String trim = noteEditFragment.inputView.getText().toString().trim();
                                        Date now = Clock.now();
                                        AnnotationList sectionAnnotations = section3.getAnnotations();
                                        Annotation note = new Annotation(AnnotationType.NOTE);
                                        note.reference = scriptureReference;
                                        note.sectionId = str2;
                                        note.date = now;
                                        note.text = trim;
                                        // The new note joins the section's own annotation list
                                        // first and then is saved on its own. The section subtitle
                                        // is reset to null whenever this list changes, here and in
                                        // the delete path.
                                        sectionAnnotations.add(note);
                                        section3.subtitle = null;
                                        AnnotationList annotationList2 = new AnnotationList();
                                        annotationList2.add(note);
                                        localDataStore.saveAnnotations(annotationList2);
                                    }
                                    // This runs after both the edit path and the create path.
                                    noteEditFragment.getStore().saveAll();
                                }
                            }
                        }
                    }
                    baseReaderActivity2.goBack();
                    return true;
                }
                if (i == 76) {
                    Fragment findFragmentByTag2 = getSupportFragmentManager().findFragmentByTag("Crop_Image");
                    if (findFragmentByTag2 != null) {
                        CropImageFragment cropImageFragment = (CropImageFragment) findFragmentByTag2;
                        Bitmap bitmap = cropImageFragment.sourceBitmap;
                        String str = null;
                        if (bitmap != null) {
                            // This is the factor from displayed pixels to source pixels. A 4000 px
                            // wide source shown as a 1000 px scaled bitmap gives 4.0, so a crop at
                            // (100, 50) of 500×500 becomes (400, 200) of 2000×2000 in the source.
                            // One factor serves both axes, and it is 1.0 when there is no scaled
                            // bitmap.
                            float width = (cropImageFragment.scaledBitmap != null ? (float) bitmap.getWidth() / cropImageFragment.scaledBitmap.getWidth() : 1.0f);
                            Bitmap createBitmap = Bitmap.createBitmap(cropImageFragment.sourceBitmap, (int) (cropImageFragment.cropLeft * width), (int) (cropImageFragment.cropTop * width), (int) (cropImageFragment.cropWidth * width), (int) (cropImageFragment.cropHeight * width));
                            // The crop is always resized to 1080×1080 without filtering, whatever
                            // the crop's own size.
                            Bitmap createScaledBitmap = Bitmap.createScaledBitmap(createBitmap, 1080, 1080, false);
                            String tempMediaDir = cropImageFragment.getTempMediaDir();
                            AppUtils.createDirectory(tempMediaDir);
                            File file = new File(AppUtils.joinPath(tempMediaDir, "cropped.jpg"));
                            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                                // The image is written as JPEG at quality 90.
                                createScaledBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                                fileOutputStream.flush();
                                // The path is set only after a successful write. On an IOException
                                // it stays null, and the caption style below is left unchanged.
                                str = file.getAbsolutePath();
                            } catch (IOException e) {
                                Log.e("CropImageFragment", "Failed to save cropped image: " + e.getMessage());
                            }
                            // Both intermediate bitmaps are recycled after compress has used them,
                            // and only when the source bitmap existed.
                            createBitmap.recycle();
                            createScaledBitmap.recycle();
                        }
                        // The crop screen is popped before the text-on-image fragment is fetched
                        // and refreshed.
                        goBack();
                        TextOnImageFragment textOnImageFragment = getNavHelper().getTextOnImageFragment();
                        if (textOnImageFragment != null) {
                            if (StringUtils.isNotBlank(str)) {
                                CaptionStyle captionStyle = textOnImageFragment.captionStyle;
                                captionStyle.source = StorageLocation2.STORAGE;
                                captionStyle.sourceUrl = str;
                                // When a new image arrives, the caption layout goes back to
                                // defaults: no edge, no size override, percent widths, zero height
                                // and centred.
                                captionStyle.edgeSize = 0.0f;
                                captionStyle.sizeOverridden = false;
                                captionStyle.widthUnit = SizeUnit.PERCENT;
                                captionStyle.heightPercent = 0.0f;
                                captionStyle.position = CaptionPosition.CENTER;
                                textOnImageFragment.sourceChanged = true;
                            }
                            // The fragment is set busy and refreshed even when no new image was
                            // saved.
                            textOnImageFragment.setBusy(true);
                            textOnImageFragment.refreshView();
                        }
                    }
                } else if (i == 77) {
                    ActivityEventHandler navHelper = getNavHelper();
                    BaseReaderActivity2 baseReaderActivity22 = navHelper.activity;
                    Fragment findFragmentByTag3 = baseReaderActivity22.getSupportFragmentManager().findFragmentByTag("Edit_Text_On_Image");
                    if (findFragmentByTag3 instanceof ImageTextFragment) {
                        ImageTextFragment imageTextFragment = (ImageTextFragment) findFragmentByTag3;
                        String trim2 = imageTextFragment.editText.getText().toString().trim();
                        Bundle arguments4 = imageTextFragment.getArguments();
                        String string3 = arguments4 != null ? arguments4.getString("ref-text") : null;
                        // The reference text is cleared first, so it stays empty unless a
                        // reference line is found below.
                        imageTextFragment.refText = "";
                        if (StringUtils.isNotBlank(string3)) {
                            List splitLines = StringUtils.splitLines(trim2);
                            if (splitLines.size() > 1) {
                                String str8 = (String) TextFormat.itemAt(1, splitLines);
                                // The line at index 1 is taken as the reference when it contains
                                // the first four characters of the "ref-text" argument. Only texts
                                // with more than one line are checked.
                                if (str8.contains(string3.substring(0, 4))) {
                                    // The limit is the text length minus the reference line's
                                    // length. For "Hello\nJohn 3:16" (15 chars) with a 9-char
                                    // reference line, the value passed is 6.
                                    trim2 = StringUtils.truncate(trim2.length() - str8.length(), trim2).trim();
                                    imageTextFragment.refText = str8;
                                }
                            }
                        }
                        String str9 = imageTextFragment.refText;
                        TextOnImageFragment textOnImageFragment2 = navHelper.getTextOnImageFragment();
                        if (textOnImageFragment2 != null) {
                            textOnImageFragment2.text = trim2;
                            textOnImageFragment2.originalText = trim2;
                            textOnImageFragment2.refText = str9;
                            // The arguments bundle is updated as well as the fields. Fragment
                            // arguments survive recreation, so the edit is not lost.
                            Bundle arguments5 = textOnImageFragment2.getArguments();
                            if (arguments5 != null) {
                                arguments5.putString("text", textOnImageFragment2.text);
                                arguments5.putString("original-text", textOnImageFragment2.originalText);
                                arguments5.putString("ref-text", textOnImageFragment2.refText);
                                TextOnImageFragment.writeStyle(arguments5, textOnImageFragment2.captionStyle);
                            }
                            textOnImageFragment2.refreshView();
                        }
                        baseReaderActivity22.goBack();
                        return true;
                    }
                } else if (i == 52 && (getCurrentFragment() instanceof LayoutTabsFragment)) {
                    LayoutTabsFragment layoutFragment = getLayoutFragment();
                    if (layoutFragment != null) {
                        layoutFragment.applyLayoutChange();
                        return true;
                    }
                }
            } else if (itemId == 2131362238) {
                if (i == 76) {
                    Fragment findFragmentByTag4 = getSupportFragmentManager().findFragmentByTag("Crop_Image");
                    if (findFragmentByTag4 != null) {
                        CropImageFragment cropImageFragment2 = (CropImageFragment) findFragmentByTag4;
                        // The source bitmap is decoded lazily. If decoding fails it stays null,
                        // and the rotate is skipped.
                        if (cropImageFragment2.sourceBitmap == null) {
                            cropImageFragment2.sourceBitmap = BitmapFactory.decodeFile(cropImageFragment2.fileName);
                        }
                        if (cropImageFragment2.sourceBitmap != null) {
                            // The view is cleared first so it never draws a bitmap that is
                            // recycled just below.
                            cropImageFragment2.imageView.setImageBitmap(null);
                            Bitmap bitmap2 = cropImageFragment2.sourceBitmap;
                            Matrix matrix = new Matrix();
                            matrix.postRotate(90.0f);
                            // This rotates 90° clockwise into a new filtered bitmap. The old one
                            // is recycled only after the copy exists.
                            cropImageFragment2.sourceBitmap = Bitmap.createBitmap(bitmap2, 0, 0, bitmap2.getWidth(), bitmap2.getHeight(), matrix, true);
                            if (!bitmap2.isRecycled()) {
                                bitmap2.recycle();
                            }
                            // The scaled and overlay bitmaps match the old orientation. They are
                            // recycled and nulled, then rebuilt from the rotated source.
                            Bitmap bitmap3 = cropImageFragment2.scaledBitmap;
                            if (bitmap3 != null && !bitmap3.isRecycled()) {
                                bitmap3.recycle();
                            }
                            Bitmap bitmap4 = cropImageFragment2.overlayBitmap;
                            if (bitmap4 != null && !bitmap4.isRecycled()) {
                                bitmap4.recycle();
                            }
                            cropImageFragment2.scaledBitmap = null;
                            cropImageFragment2.overlayBitmap = null;
                            cropImageFragment2.loadScaledBitmap();
                            Bitmap bitmap5 = cropImageFragment2.scaledBitmap;
                            // The crop rectangle is computed on the scaled bitmap when one was
                            // produced, otherwise on the source.
                            cropImageFragment2.computeCropRect(bitmap5 != null ? bitmap5 : cropImageFragment2.sourceBitmap);
                            cropImageFragment2.drawOverlay();
                            return true;
                        }
                    }
                }
            } else {
                Translator translator = Translator.INSTANCE;
                if (itemId == 2131362231) {
                    if (i == 63 || i == 64) {
                        BaseReaderActivity2 baseReaderActivity23 = (BaseReaderActivity2) getDialogHelper().payload;
                        Fragment findFragmentByTag5 = baseReaderActivity23.getSupportFragmentManager().findFragmentByTag("Annotation_Note");
                        if (findFragmentByTag5 instanceof NoteEditFragment) {
                            NoteEditFragment noteEditFragment2 = (NoteEditFragment) findFragmentByTag5;
                            Bundle arguments6 = noteEditFragment2.getArguments();
                            Bundle arguments7 = noteEditFragment2.getArguments();
                            // Deletion applies only to notes already stored. For a new note there
                            // is nothing to remove, and the screen just goes back.
                            if ((arguments7 == null || !arguments7.getBoolean("is-new-note")) && arguments6 != null) {
                                Bundle arguments8 = noteEditFragment2.getArguments();
                                if (arguments8 != null) {
                                    str2 = arguments8.getString("section-id");
                                }
                                String string4 = arguments6.getString("bc");
                                BookModel findBookByName2 = noteEditFragment2.getSession().findBookByName(string4);
                                if (findBookByName2 != null) {
                                    String string5 = arguments6.getString("book");
                                    BookDocument book2 = findBookByName2.sections.getBook(string5);
                                    if (book2 != null) {
                                        noteEditFragment2.getStore().bindBook(findBookByName2, book2);
                                        Section section4 = book2.getSection(arguments6.getInt("chapter"));
                                        if (section4 != null) {
                                            Bundle arguments9 = noteEditFragment2.getArguments();
                                            // As in the save path, a missing "date-modified" looks
                                            // up the note with a null date.
                                            Date date2 = (arguments9 == null || !arguments9.containsKey("date-modified")) ? null : new Date(arguments9.getLong("date-modified"));
                                            Annotation findNote2 = section4.getAnnotations().findNote(str2, date2);
                                            if (findNote2 != null) {
                                                // The note is removed from the section list in
                                                // memory first, then deleted from local storage as a
                                                // single-item list.
                                                section4.getAnnotations().remove(findNote2);
                                                section4.subtitle = null;
                                                FragmentActivity activity2 = noteEditFragment2.getActivity();
                                                ReaderSession session2 = noteEditFragment2.getSession();
                                                LocalDataStore localDataStore2 = new LocalDataStore(activity2, session2);
                                                AnnotationList annotationList3 = new AnnotationList();
                                                annotationList3.add(findNote2);
                                                localDataStore2.deleteAnnotations(annotationList3);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        baseReaderActivity23.goBack();
                        return true;
                    }
                    if (i == 71) {
                        DownloadFragment downloadsFragment = getDownloadsFragment();
                        if (downloadsFragment != null) {
                            // The snapshot is taken before selections are cleared. The loop at 452
                            // walks it, not the live list.
                            ArrayList snapshot = downloadsFragment.items.snapshot();
                            // Failures shown at the end are read from pendingRemovals, which is
                            // started fresh for this pass.
                            downloadsFragment.pendingRemovals = new SourceList(3);
                            downloadsFragment.runScript("deselectAllCheckboxes();");
                            Iterator it = downloadsFragment.items.iterator();
                            while (it.hasNext()) {
                                DownloadItem downloadItem2 = (DownloadItem) it.next();
                                // Only checkable items carry a selection to clear.
                                if (downloadItem2.checkable) {
                                    downloadItem2.selected = false;
                                }
                            }
                            downloadsFragment.notifyDataChanged();
                            Iterator it2 = snapshot.iterator();
                            while (it2.hasNext()) {
                                DownloadItem downloadItem3 = (DownloadItem) it2.next();
                                // Kind 1 is handled as a whole book and kind 2 as a single item.
                                // Any other kind is skipped.
                                int itemKind = com.bumptech.glide.g_2.a(downloadItem3.type);
                                if (itemKind != 1) {
                                    if (itemKind == 2) {
                                        downloadsFragment.deleteItem(downloadItem3, true);
                                    }
                                } else {
                                    // A whole book: delete each of its downloaded files, then refresh its row
                                    BookModel bookModel2 = downloadsFragment.items.getBookModel();
                                    String str10 = downloadItem3.url;
                                    BookDocument bookDocument3 = bookModel2.sections.getBook(str10);
                                    ArrayList collectDownloads = downloadsFragment.pageBuilder.collectDownloads(bookModel2, bookDocument3);
                                    int size = collectDownloads.size();
                                    for (int i3 = 0; i3 < size; i3++) {
                                        downloadsFragment.deleteItem((DownloadItem) collectDownloads.get(i3), false);
                                    }
                                    int indexOf = downloadsFragment.items.indexOf(downloadItem3);
                                    // A row is redrawn only when the item is still in the list.
                                    if (indexOf >= 0) {
                                        downloadsFragment.runScript(downloadsFragment.pageBuilder.buildRow(downloadItem3, indexOf));
                                    }
                                }
                            }
                            if (!downloadsFragment.pendingRemovals.isEmpty()) {
                                String translate = translator.translate("Download_Delete_Failed");
                                // One failure gets the singular message; more failures get the
                                // counted plural form.
                                if (downloadsFragment.pendingRemovals.size() == 1) {
                                    downloadsFragment.showError(translate, translator.translate("Download_Failed_To_Delete_File"));
                                } else {
                                    downloadsFragment.showError(translate, translator.format("Download_Failed_To_Delete_Files", downloadsFragment.pendingRemovals.size()));
                                }
                            }
                            return true;
                        }
                    }
                } else if (itemId == 2131362233) {
                    if (i == 71) {
                        DownloadFragment downloadsFragment2 = getDownloadsFragment();
                        if (downloadsFragment2 != null) {
                            // Downloading starts only through the connectivity check, with the
                            // listener bound to this fragment.
                            downloadsFragment2.getDataManager().checkInternetConnection(downloadsFragment2.getActivity(), new DownloadListener(downloadsFragment2));
                            return true;
                        }
                    }
                } else if (itemId == 2131362229) {
                    if (i == 71) {
                        confirmCancelDownloads();
                        return true;
                    }
                } else if (itemId == 2131362241) {
                    // On page 20 the user list is exported as CSV and shared as "users.csv".
                    if (i == 20) {
                        Fragment findFragmentById = getSupportFragmentManager().findFragmentById(2131361978);
                        if (findFragmentById instanceof UserListFragment) {
                            UserListFragment userListFragment = (UserListFragment) findFragmentById;
                            // The fragment's book config is cleared before the export starts.
                            userListFragment.getBookConfig().clear();
                            AppApplication appApplication = userListFragment.getAppApplication();
                            // The settings holder is created on first use and kept on the
                            // application for later calls.
                            if (appApplication.settingsHolder == null) {
                                appApplication.settingsHolder = new ContentRenderer(appApplication, 9);
                            }
                            ArrayList loadUsers = appApplication.settingsHolder.loadUsers();
                            ArrayList arrayList2 = new ArrayList();
                            StringBuilder sb = new StringBuilder();
                            // Locale.US keeps the digits and separators in dates fixed whatever
                            // the device locale is.
                            DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                            Iterator it3 = loadUsers.iterator();
                            while (it3.hasNext()) {
                                UserGroup userGroup = (UserGroup) it3.next();
                                // One builder is reused and reset for each group.
                                sb.setLength(0);
                                Iterator it4 = userGroup.fields.iterator();
                                while (it4.hasNext()) {
                                    UserField userField = (UserField) it4.next();
                                    if (StringUtils.isNotBlank(userField.value)) {
                                        // Values containing a comma are wrapped in quotes so they
                                        // stay one cell. Blank values leave an empty cell.
                                        if (userField.value.contains(",")) {
                                            sb.append("\"");
                                            sb.append(userField.value);
                                            sb.append("\"");
                                        } else {
                                            sb.append(userField.value);
                                        }
                                    }
                                    // Every field is followed by a comma, so the date always lands
                                    // in the last column. Fields "Ann", "Smith, Jr", "" with no
                                    // date give: Ann,"Smith, Jr",,
                                    sb.append(",");
                                }
                                Date date3 = userGroup.date;
                                if (date3 != null) {
                                    sb.append(simpleDateFormat.format(date3));
                                }
                                arrayList2.add(sb.toString());
                            }
                            // Rows are joined with CRLF, the line ending CSV commonly uses.
                            String join = StringUtils.join("\r\n", arrayList2);
                            FragmentActivity activity3 = userListFragment.getActivity();
                            SettingsProvider settings = userListFragment.getSettings();
                            ChapterShareManager chapterShareManager = new ChapterShareManager(activity3, settings);
                            chapterShareManager.shareFile(translator.translate("Share_Via"), join, "users.csv");
                            return true;
                        }
                    } else if (i == 75) {
                        ActivityEventHandler navHelper2 = getNavHelper();
                        BaseReaderActivity2 baseReaderActivity24 = navHelper2.activity;
                        TextOnImageFragment textOnImageFragment3 = navHelper2.getTextOnImageFragment();
                        if (textOnImageFragment3 != null) {
                            Section section5 = baseReaderActivity24.getState().getCurrentSection();
                            boolean z2 = section5 != null && section5.hasNotes();
                            Bundle arguments10 = textOnImageFragment3.getArguments();
                            boolean isNotBlank = arguments10 != null ? StringUtils.isNotBlank(arguments10.getString("reference")) : false;
                            // The image/video choice popup appears only when the current section
                            // has notes, a "reference" argument is present and the video feature
                            // is on. Otherwise the fragment goes straight to mode 2.
                            if (!z2 || !isNotBlank || !baseReaderActivity24.isFeatureEnabled("text-on-image-video")) {
                                textOnImageFragment3.setMode(2);
                                return true;
                            }
                            ChapterPopup textConfigHelper = baseReaderActivity24.getTextConfigHelper();
                            if (textConfigHelper != null) {
                                AnnotationList annotationList4 = new AnnotationList();
                                annotationList4.addTextNote(200, 2131231017, translator.translate("Share_Image"));
                                annotationList4.addTextNote(201, 2131231036, translator.translate("Share_Video"));
                                textConfigHelper.showPopupAtView(annotationList4, null);
                                return true;
                            }
                        }
                    } else {
                        // On pages other than 20 and 75, this item shares the annotation list as
                        // plain text. The dialog helper's payload is cast to this activity type.
                        BaseReaderActivity2 baseReaderActivity25 = (BaseReaderActivity2) getDialogHelper().payload;
                        Fragment findFragmentById2 = baseReaderActivity25.getSupportFragmentManager().findFragmentById(2131361978);
                        if (findFragmentById2 instanceof AnnotationsFragment) {
                            AnnotationsFragment annotationsFragment = (AnnotationsFragment) findFragmentById2;
                            AnnotationHtmlBuilder htmlWriter = annotationsFragment.htmlWriter;
                            ArrayList annotations = annotationsFragment.annotations;
                            ArrayList lines = new ArrayList();
                            int annotationCount = annotations.size();
                            for (int i3 = 0; i3 < annotationCount; i3++) {
                                Annotation annotation = (Annotation) annotations.get(i3);
                                // Each annotation is preceded by a blank line, so entries are
                                // separated when joined.
                                lines.add("");
                                htmlWriter.appendPlainText(lines, annotation);
                            }
                            // The header is inserted after the body is built. The name goes to
                            // index 0 before the version goes to index 1, so the version follows
                            // the name. Two annotations give: name, version, "", first, "",
                            // second, "".
                            lines.add(0, annotationsFragment.appConfig.getAppName());
                            lines.add(1, StringUtils.substitute(null, translator.translate("Version_Number"), annotationsFragment.appConfig.versionName));
                            lines.add("");
                            String join2 = StringUtils.join("\r\n", lines);
                            FragmentActivity activity4 = annotationsFragment.getActivity();
                            ReaderSession session3 = annotationsFragment.getSession();
                            ChapterShareManager chapterShareManager2 = new ChapterShareManager(activity4, session3);
                            SettingsList settingsList = annotationsFragment.getSession().settings2.get();
                            // The share email and subject default to empty when unset.
                            chapterShareManager2.source = settingsList.getString("annotation-share-email", "");
                            chapterShareManager2.cache = settingsList.getString("annotation-share-subject", "");
                            chapterShareManager2.shareFile(translator.translate("Share_Via"), join2, "annotations.txt");
                            return true;
                        }
                    }
                } else if (itemId == 2131362239) {
                    if (i == 75) {
                        ActivityEventHandler navHelper3 = getNavHelper();
                        BaseReaderActivity2 baseReaderActivity26 = navHelper3.activity;
                        TextOnImageFragment textOnImageFragment4 = navHelper3.getTextOnImageFragment();
                        if (textOnImageFragment4 != null) {
                            Section section6 = baseReaderActivity26.getState().getCurrentSection();
                            boolean z3 = section6 != null && section6.hasNotes();
                            Bundle arguments11 = textOnImageFragment4.getArguments();
                            boolean isNotBlank2 = arguments11 != null ? StringUtils.isNotBlank(arguments11.getString("reference")) : false;
                            // This mirrors the share branch. Without notes, a reference or the
                            // video feature, the fragment goes straight to mode 1.
                            if (!z3 || !isNotBlank2 || !baseReaderActivity26.isFeatureEnabled("text-on-image-video")) {
                                textOnImageFragment4.setMode(1);
                                return true;
                            }
                            ChapterPopup textConfigHelper2 = baseReaderActivity26.getTextConfigHelper();
                            if (textConfigHelper2 != null) {
                                AnnotationList annotationList5 = new AnnotationList();
                                annotationList5.addTextNote(202, 2131231017, translator.translate("Text_On_Image_Save_Image"));
                                annotationList5.addTextNote(203, 2131231036, translator.translate("Text_On_Image_Save_Video"));
                                textConfigHelper2.showPopupAtView(annotationList5, null);
                                return true;
                            }
                        }
                    }
                } else {
                    if (itemId == 2131362244) {
                        View findViewById = findViewById(2131362244);
                        ResourceTask dialogHelper = getDialogHelper();
                        BaseReaderActivity2 baseReaderActivity27 = (BaseReaderActivity2) dialogHelper.payload;
                        dialogHelper.extra = new ListPopupWindow(baseReaderActivity27);
                        ReaderSession state2 = baseReaderActivity27.getState();
                        String[] strArr;
                        // Pages 60 and 62 offer reference and date sorting, and page 61 adds
                        // colour. Any other page gets an empty menu.
                        switch (baseReaderActivity27.pageId) {
                            case 60:
                            case 62:
                                strArr = new String[]{translator.translate("Annotation_Sort_Order_Reference"), translator.translate("Annotation_Sort_Order_Date")};
                                break;
                            case 61:
                                strArr = new String[]{translator.translate("Annotation_Sort_Order_Reference"), translator.translate("Annotation_Sort_Order_Date"), translator.translate("Annotation_Sort_Order_Color")};
                                break;
                            default:
                                strArr = new String[0];
                                break;
                        }
                        MenuAdapter menuAdapter = new MenuAdapter(baseReaderActivity27, 2131558606, strArr);
                        menuAdapter.activity = baseReaderActivity27;
                        menuAdapter.appState = state2;
                        dialogHelper.owner = menuAdapter;
                        ((ListPopupWindow) dialogHelper.extra).setAdapter(menuAdapter);
                        ((ListPopupWindow) dialogHelper.extra).setAnchorView(findViewById);
                        MenuAdapter menuAdapter2 = (MenuAdapter) dialogHelper.owner;
                        // Measure every item so the popup is as wide as its widest row and as tall as all rows
                        int makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
                        int makeMeasureSpec2 = View.MeasureSpec.makeMeasureSpec(0, 0);
                        int count = menuAdapter2.getCount();
                        FrameLayout frameLayout = null;
                        View view = null;
                        int maxWidth = 0;
                        int totalHeight = 0;
                        int lastViewType = 0;
                        for (int i7 = 0; i7 < count; i7++) {
                            int itemViewType = menuAdapter2.getItemViewType(i7);
                            // A recycled view is dropped when the view type changes, so a row is
                            // never rebuilt from another type's layout.
                            if (itemViewType != lastViewType) {
                                view = null;
                                lastViewType = itemViewType;
                            }
                            // One parent is created and reused for every row, so each is inflated
                            // against a real container.
                            if (frameLayout == null) {
                                frameLayout = new FrameLayout(baseReaderActivity27);
                            }
                            view = menuAdapter2.getView(i7, view, frameLayout);
                            view.measure(makeMeasureSpec, makeMeasureSpec2);
                            int measuredWidth = view.getMeasuredWidth();
                            totalHeight += view.getMeasuredHeight();
                            if (measuredWidth > maxWidth) {
                                maxWidth = measuredWidth;
                            }
                        }
                        Point point = new Point(maxWidth, totalHeight);
                        ((ListPopupWindow) dialogHelper.extra).setContentWidth(point.x);
                        ((ListPopupWindow) dialogHelper.extra).setHeight(point.y);
                        ((ListPopupWindow) dialogHelper.extra).setModal(true);
                        ((ListPopupWindow) dialogHelper.extra).setOnItemClickListener(new MenuItemClickListener(0, dialogHelper));
                        ((ListPopupWindow) dialogHelper.extra).show();
                        return true;
                    }
                    if (itemId != 2131362230) {
                        if (itemId == 2131362235) {
                            // Fullscreen is entered before the chapter reloads, so the reload uses
                            // the new layout.
                            enterFullscreen();
                            reloadCurrentChapter();
                            return true;
                        }
                        return super.onOptionsItemSelected(menuItem);
                    }
                    // History is cleared in memory first. The file is deleted only if it exists.
                    // The history fragment re-renders only when it is shown.
                    DataManager speechHelper = ((AppApplication) getApplicationContext()).getSpeechHelper();
                    speechHelper.getLibrary().getHistory().clear();
                    String historyPath = speechHelper.getHistoryPath();
                    if (AppUtils.fileExists(historyPath)) {
                        AppUtils.deleteFile(historyPath);
                    }
                    Fragment findFragmentByTag6 = getSupportFragmentManager().findFragmentByTag("History");
                    HistoryFragment historyFragment2 = findFragmentByTag6 instanceof HistoryFragment ? (HistoryFragment) findFragmentByTag6 : null;
                    if (historyFragment2 != null) {
                        historyFragment2.renderHistory();
                    }
                }
            }
        }
        return true;
    }
}
