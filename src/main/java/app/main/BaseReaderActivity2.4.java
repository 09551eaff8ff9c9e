package app.main;

import app.books.export.ExportListener;
import app.books.export.LanguagePickerFragment;
import app.books.export.LayoutInfoFragment;
import app.books.export.LayoutTabsFragment;
import app.captions.Alignment;
import app.captions.SettingsList;
import app.css.Declarations;
import app.css.StyleRule;
import app.feed.TaggedCallback;
import app.html.PaneMode;
import app.media2.AudioSettingsMenuListener;
import app.network.AppStorage;
import app.network.AppUtils;
import app.notes.NamedToggle;
import app.plans.PlanListener;
import app.plans.PlanSetupFragment;
import app.reader.AudioPlayerFragment;
import app.reader.BackListener;
import app.reader.BackPressListener;
import app.reader.BaseReaderFragment;
import app.reader.BookListener;
import app.reader.BookPagerFragment;
import app.reader.ChapterFragment;
import app.reader.ColorListener;
import app.reader.ContentsFragment;
import app.reader.CropImageFragment;
import app.reader.DownloadFragment;
import app.reader.FragmentDestroyedListener;
import app.reader.LayoutListener;
import app.reader.NavigationListener;
import app.reader.ResizeHandler;
import app.reader.TextOnImageFragment;
import app.reader.TextSelectionListener;
import app.reader.TextSizeListener;
import app.reader.ThemeListener;
import app.reader.ToolbarListener;
import app.reader.VerseListener;
import app.reader.popup.ChapterPopup;
import app.reader.popup.PopupListener;
import app.popup.FontChooserClickListener;
import app.popup.LabelInfo;
import app.popup.PopupMenuClickListener;
import app.popup.SectionInfo;
import app.popup.SeekBarListener;
import app.reader2.BibleBooks;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.settings.SettingsProvider;
import app.settings2.LayoutItem;
import app.settings2.ReaderSettings;
import app.theme.NamedFlag;
import app.theme.ThemeUtils;
import app.ui.BaseFragment;
import app.ui.BaseNavigationFragment;
import app.ui3.AppBarListener;
import app.ui4.BaseActivity;
import app.ui5.FontPreviewView;
import app.ui5.ReaderCallbacks;
import app.ui5.SeekBar;
import app.ui5.StateHolder;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.renvaren.app.android.common.components.CustomisedWebView;

public abstract class BaseReaderActivity2 extends BaseReaderActivity implements FragmentDestroyedListener, StateHolder,
		ViewPager.OnPageChangeListener, BackListener, LayoutListener, AudioSettingsMenuListener, BaseFragment,
		BackPressListener, ToolbarListener, ThemeListener, TextSizeListener, AppBarListener, ExportListener, NavigationView.OnNavigationItemSelectedListener, BookListener, ReaderCallbacks, PopupListener, NavigationListener, TextSelectionListener, ResizeHandler, VerseListener, ColorListener, PlanListener {
	/**
	 * getAudioTimerMinutes treats index 0 as "not found", so the 0 entry must stay first and the
	 * loop bound there must match this array's length of 8.
	 */
	public static final int[] TIMER_OPTIONS = {0, 1, 5, 10, 15, 20, 30, 40};

	public ChapterPopup textConfigPopup = null;
	public final HashMap extras = new HashMap<>();
	public TextView titleView;
	public CustomisedWebView webView;
	public String bookId;
	public String pendingTitle;
	public View contentView;

	/**
	 * super runs first; each code then acts only if its target fragment is present, otherwise the
	 * grant is dropped without any further action.
	 */
	@Override
	public final void onPermissionGranted(int code) {
		super.onPermissionGranted(code);
		switch (code) {
			case 201:
				AudioPlayerFragment player = getBookViewer();
				if (player != null) player.showAndInitialisePlayer(false);
				break;
			case 202:
				AudioPlayerFragment viewer = getBookViewer();
				if (viewer != null) {
					ChapterFragment principalPlayer = viewer.getPrimaryPlayer();
					// Each player restarts only the media it already had loaded; a player with no
					// current media is left alone.
					if (principalPlayer != null && principalPlayer.currentMedia != null) {
						principalPlayer.playMedia(principalPlayer.currentMedia);
					}
					ChapterFragment secondaryPlayer = viewer.getSecondaryPlayer();
					if (secondaryPlayer != null && secondaryPlayer.currentMedia != null) {
						secondaryPlayer.playMedia(secondaryPlayer.currentMedia);
					}
				}
				break;
			case 204:
				TextOnImageFragment textImages = getNavHelper().getTextOnImageFragment();
				if (textImages != null) textImages.applyMode(1);
				break;
			case 205:
				TextOnImageFragment images = getNavHelper().getTextOnImageFragment();
				// When there is no text-on-image fragment, this code falls back to sharing an
				// image from the contents fragment; 206 does the same for the verse of the day.
				if (images != null) {
					images.applyMode(2);
				} else {
					ContentsFragment currentContents = getContentsFragment();
					if (currentContents != null) currentContents.shareImage();
				}
				break;
			case 206:
				TextOnImageFragment afmFrag = getNavHelper().getTextOnImageFragment();
				if (afmFrag != null) {
					afmFrag.applyAltMode(2);
				} else {
					ContentsFragment importContentsFrag = getContentsFragment();
					if (importContentsFrag != null) importContentsFrag.shareVerseOfTheDay();
				}
				break;
			case 207:
				AudioPlayerFragment frag = getBookViewer();
				// Besides the fragment existing, the feature must be supported and the playback
				// controls must support this same code; 208 checks its own code.
				if (frag != null && frag.checkFeatureSupported() && frag.getPlaybackControls().isSupported(207)) {
					frag.startSharing(1);
				}
				break;
			case 208:
				AudioPlayerFragment aFrag = getBookViewer();
				if (aFrag != null && aFrag.checkFeatureSupported() && aFrag.getPlaybackControls().isSupported(208)) {
					aFrag.startSharing(2);
				}
				break;
			case 209:
				TextOnImageFragment altFrag = getNavHelper().getTextOnImageFragment();
				if (altFrag != null) altFrag.applyAltMode(1);
				break;
			case 220:
				Fragment planFragment = getSupportFragmentManager().findFragmentByTag("Plan_Setup");
				PlanSetupFragment fragment = planFragment != null ? (PlanSetupFragment) planFragment : null;
				if (fragment != null) {
					fragment.onWebViewReady();
				}
				break;
		}
	}

	public final DownloadFragment getDownloadsFragment() {
		Fragment ds = getSupportFragmentManager().findFragmentByTag("Downloads");
		// The instanceof check returns null both when the tag is absent and when another type
		// holds the tag.
		return ds instanceof DownloadFragment ? (DownloadFragment) ds : null;
	}

	public final void showCropImage(String filename) {
		CropImageFragment crop = new CropImageFragment();
		Bundle args = new Bundle();
		// The filename goes into the fragment arguments rather than a field, so the fragment still
		// has it if it is recreated.
		args.putString("filename", filename);
		crop.setArguments(args);
		super.showPage(crop, "Crop_Image");
		onPageRefresh();
	}

	/**
	 * The intent's reference wins. The stored "ref" setting is used only when the intent has none,
	 * and a blank setting gives null.
	 */
	public final ScriptureReference getReference() {
		ScriptureReference scriptureInfo = referenceFromIntent(getIntent());
		if (scriptureInfo == null) {
			SettingsList sp = getHelper().settings;
			String bookName = "";
			String reference = sp.getString("ref", "");
			if (StringUtils.isNotBlank(reference)) {
				scriptureInfo = new ScriptureReference(reference);
				if (StringUtils.isNotBlank(scriptureInfo.book)) {
					ReaderSession state = getState();
					String bookParam = scriptureInfo.book;
					ArrayList books = state.books;
					int booksSize = books.size();
					int bkCount = 0;
					while (bkCount < booksSize) {
						BookModel book = (BookModel) books.get(bkCount);
						bkCount++;
						// If any collection holds the book, the reference is returned unchanged,
						// without the abbreviation mapping below.
						if (book.hasSection(bookParam)) {
							return scriptureInfo;
						}
					}
					// No collection holds the book: map it to its alternative id, if there is one
					String bookName2 = (String) BibleBooks.BY_ABBREVIATION.get(scriptureInfo.book);
					if (bookName2 != null) bookName = bookName2;
					// With no mapping, the book id is kept as it was, so the caller may get a book
					// that no collection holds.
					if (StringUtils.isNotBlank(bookName)) scriptureInfo.book = bookName;
				}
			} else {
				scriptureInfo = null;
			}
		}

		return scriptureInfo;
	}

	public final void showLanguageSelection() {
		pendingTitle = "Select Language";
		super.showPage(new LanguagePickerFragment(), "Layout_Add_Bible");
		onPageRefresh();
	}

	public final LayoutTabsFragment getLayoutFragment() {
		Fragment bFragment = getSupportFragmentManager().findFragmentByTag("Layout");
		return bFragment != null ? (LayoutTabsFragment) bFragment : null;
	}

	public final void showBibleInfo(BookModel book) {
		String bookCollectionId = book.getBookId();
		LayoutInfoFragment infoFragment = new LayoutInfoFragment();
		Bundle infoBundle = new Bundle();
		infoBundle.putString("bookCollectionId", bookCollectionId);
		infoFragment.setArguments(infoBundle);
		super.showPage(infoFragment, "Layout_Bible_Info");
		onPageRefresh();
	}

	public final void showLayout() {
		ArrayList layouts = getState().settings2.layouts;
		int layoutsSize = layouts.size();
		// With no visible layout, nothing opens and pendingTitle stays as it was.
		int index = 0;
		// The layout screen opens only when at least one layout is available
		while (index < layoutsSize) {
			Object item = layouts.get(index);
			index++;
			if (!((LayoutItem) item).visible) {
				continue;
			}
			pendingTitle = null;
			ReaderSession session = getState();
			BaseReaderFragment layoutFragment = new LayoutTabsFragment();
			layoutFragment.session = session;
			super.showPage(layoutFragment, "Layout");
			onPageRefresh();
			// Stop after the first visible layout so the page is shown only once.
			break;
		}
	}

	public final ChapterPopup getTextConfigHelper() {
		// The popup is created once and reused. Owner, settings and fragment manager are refreshed
		// on every call because they can change between calls.
		if (textConfigPopup == null) {
			textConfigPopup = new ChapterPopup(this, getState());
		}
		textConfigPopup.owner = getPopupOwner();
		prepareSettings();
		textConfigPopup.fragmentManager = getSupportFragmentManager();
		return textConfigPopup;
	}

	public final void openSongs(BookDocument book) {
		// The book is selected and opened in the session before the pager is built, so the pager
		// and the logged position see the new book.
		setSelectedBook(book);
		getState().openBook(book);
		String bookCollectionId = book.pageLabel;
		BookPagerFragment songsFragment = new BookPagerFragment();
		Bundle songsBundle = new Bundle();
		songsBundle.putString("book-id", bookCollectionId);
		songsFragment.setArguments(songsBundle);
		super.showPage(songsFragment, "Songs");
		getAppStats().logEvent(53, getCurrentPosition().format());
		pausePlayer();
		onPageRefresh();
		updateSystemBarAppearance();
	}

	@Override
	public final void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public final int getAudioTimerMinutes() {
		int minutes = 0;
		SharedPreferences prefs = getPreferences();
		if (prefs != null) {
			minutes = ((AppStorage) prefs).getInt("audio-timer-minutes", 0);
		}
		// A stored value not in TIMER_OPTIONS reads as 0. For example, 15 is found at index 4 and
		// kept, while 7 runs past index 7 and becomes 0.
		if (minutes != 0) {
			// Only values offered in TIMER_OPTIONS are accepted
			int i = 0;
			while (true) {
				if (i < 8) {
					if (TIMER_OPTIONS[i] != minutes) {
						i++;
					} else {
						break;
					}
				} else {
					i = 0;
					break;
				}
			}

			if (i == 0) minutes = 0;
		}
		return minutes;
	}

	public final void exitFullScreen() {
		boolean shouldExitFullScreen;
		ActionBar actionBar = getSupportActionBar();
		// The window is left alone only when the action bar is showing and FLAG_FULLSCREEN is
		// clear. The audio state and bar updates below run in every case.
		if (actionBar != null && actionBar.isShowing()) {
			if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
				shouldExitFullScreen = false;
			} else {
				shouldExitFullScreen = true;
			}
		} else {
			shouldExitFullScreen = true;
		}
		if (shouldExitFullScreen) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			ActionBar actBar = getSupportActionBar();
			if (actBar != null && !actBar.isShowing()) {
				actBar.show();
				backEnabled = true;
			}
			View dec = getWindow().getDecorView();
			int uiVis = dec.getSystemUiVisibility();
			// Only the immersive and hide-navigation bits are cleared; other system UI flags are
			// kept.
			uiVis = (uiVis & ~View.SYSTEM_UI_FLAG_IMMERSIVE) & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			dec.setSystemUiVisibility(uiVis);
		}
		AudioPlayerFragment pFrag = getBookViewer();
		if (pFrag != null) pFrag.updateAudioState();
		BaseNavigationFragment frag = getBookViewer();
		if (frag != null) frag.showBarIfAttached();
	}

	public final void showTextSettings() {
		ReaderSettings rs = getState().settings2;
		int page = this.currentPage;
		// The current page picks the size field: portraitTextSize for page 51, fontSize for page
		// 9, landscapeTextSize for any other page.
		boolean isBible = page == 51;
		boolean isSongs = page == 9;
		int defaultText = rs.landscapeTextSize;
		if (isBible) defaultText = rs.portraitTextSize;
		else if (isSongs) defaultText = rs.fontSize;

		ChapterPopup menuPopupHelper = getTextConfigHelper();
		menuPopupHelper.textSize = defaultText;
		ArrayList fonts = new ArrayList<>();
		ArrayList resources = new ArrayList<>();
		boolean fontSizeFreeform = rs.settingsMap.getBoolean("text-font-size-slider");
		boolean showSpacing;
		// The line-spacing slider is never offered on pages 51 or 9, even when its setting is on.
		if (!isBible && !isSongs && rs.settingsMap.getBoolean("text-line-height-slider")) {
			showSpacing = true;
		} else {
			showSpacing = false;
		}
		int layoutDirection = getLayoutDirection();
		// Font and resource rows are built only when the page is not page 9. Font rows also need
		// more than one font entry and a selected book.
		if (!isSongs) {
			if (rs.fontSettings.getEntries().size() > 1) {
				BookDocument sb = getState().selectedBook;
				if (sb != null) {
					ArrayList books = (ArrayList) getState().getPanels();
					int booksSize = books.size();
					int bkCount = 0;
					int verseByVerseIndex = 0;
					while (bkCount < booksSize) {
						BookModel book = (BookModel) books.get(bkCount);
						bkCount ++;
						BookDocument currentSection = book.sections.findPage(sb.pageLabel);
						String typeface = book.getFontName(currentSection);
						ArrayList items = book.collectFonts(currentSection, rs.fontSettings);
						// A typeface missing from fontSettings falls back to the first collected
						// font, or to the default entry when none were collected.
						if (!rs.fontSettings.containsEntry(typeface)) {
							if (!items.isEmpty()) {
								typeface = (String) items.get(0);
							} else {
								typeface = rs.fontSettings.getDefaultEntry();
							}
						}

						// A panel gets a font row only if there are several panels or it offers
						// several fonts, so one panel with one font adds no row.
						if (((ArrayList) getState().getPanels()).size() > 1 || items.size() > 1) {
							String detail = "TextColor";
							// The first panel uses "TextColor", and the second and third use the
							// verse-by-verse-1 and -2 colours. A fourth or later panel falls back
							// to "TextColor". The index advances even for panels that add no row.
							switch(verseByVerseIndex) {
								case 2:
									detail = rs.getRawStyleValue("div.verse-by-verse-2", "color");
									break;
								case 1:
									detail = rs.getRawStyleValue("div.verse-by-verse-1", "color");
									break;

							}
							String title = book.getBookId();
							String subtitle = typeface;
							SectionInfo sectionInfo = new SectionInfo();
							sectionInfo.title = title;
							sectionInfo.items = items;
							sectionInfo.subtitle = subtitle;
							sectionInfo.footer = detail;
							fonts.add(sectionInfo);
						}

						verseByVerseIndex ++;
					}
				}
			}

			AbstractCollection sNotes = getState().annotations;
			if (sNotes != null && !sNotes.isEmpty()) {
				ArrayList books = (ArrayList) getState().getPanels();
				int booksSize = books.size();
				int bkCount = 0;
				int verseByVerseIndex = 0;
				while (bkCount < booksSize) {
					BookModel book = (BookModel) books.get(bkCount);
					bkCount ++;
					ArrayList entries = book.pageRefs.entries;
					int entriesSize = entries.size();
					int enCount = 0;
					while (enCount < entriesSize) {
						NamedToggle e = (NamedToggle) entries.get(enCount);
						enCount ++;
						// Only the first enabled entry of a panel adds a row; the inner break
						// skips the rest.
						if (e.enabled) {
							String detail = "TextColor";
							LabelInfo labelInfo = new LabelInfo();
							labelInfo.label = book.getBookId();
							labelInfo.hint = getState().settings2.paneMode == PaneMode.TWO_PANE ?
									Translator.INSTANCE.format("Resources_Config_Caption_With_Name", book.imageMap.lookup(getPageStyle().source.getName())) :
									Translator.INSTANCE.translate("Resources_Config_Caption");
							switch(verseByVerseIndex) {
								case 2:
									detail = rs.getRawStyleValue("div.verse-by-verse-2", "color");
									break;
								case 1:
									detail = rs.getRawStyleValue("div.verse-by-verse-1", "color");
									break;
							}
							labelInfo.detail = detail;
							resources.add(labelInfo);
							verseByVerseIndex ++;
							break;
						}
					}

					// Outside two-pane mode, only the first panel is considered.
					if (getState().settings2.paneMode != PaneMode.TWO_PANE) break;
				}
			}
		}

		SettingsProvider appDef = menuPopupHelper.settings;
		BaseActivity ctx = menuPopupHelper.context;
		LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ReaderSettings pref = menuPopupHelper.getPreferences();
		pref.refreshPresetName();
		// The popup is 90% of the available width. Its height starts at 16dp and grows with each
		// row added below.
		int width = (int) (AppUtils.getAvailableWidth(ctx) * 0.9);
		int height = AppUtils.dpToPx(ctx, 16);
		View layout = inflater.inflate(R.layout.chapter_popup, null);
		LinearLayout container = (LinearLayout) layout.findViewById(R.id.popup_linear_layout);

		if (fontSizeFreeform) {
			int temp = AppUtils.dpToPx(ctx, 20);
			int temp2 = height;
			TaggedCallback pair = menuPopupHelper.addSliderRow(container, R.drawable.ic_format_size_light_24dp, temp);
			final SeekBar seekBar = (SeekBar) pair.payload;
			menuPopupHelper.titleView = (TextView) pair.host;
			seekBar.setMin(pref.getMinTextSize());
			seekBar.setMax(pref.getMaxTextSize());
			seekBar.setProgress(menuPopupHelper.textSize);
			int currentSize = menuPopupHelper.textSize;
			menuPopupHelper.titleView.setText(Integer.toString(currentSize));
			seekBar.setOnSeekBarChangeListener(new SeekBarListener(menuPopupHelper, 0));
			// Each slider adds 40dp plus its own margin. For example, a font slider alone gives 16
			// + 40 + 20 = 76dp.
			temp2 += AppUtils.dpToPx(ctx, 40) + temp;
			height = temp2;
		}

		if (showSpacing) {
			int temp = AppUtils.dpToPx(ctx, 6);
			int temp2 = height;
			TaggedCallback pair = menuPopupHelper.addSliderRow(container, R.drawable.ic_format_align_center_light_24dp, temp);
			final SeekBar seekBar = (SeekBar) pair.payload;
			menuPopupHelper.subtitleView = (TextView) pair.host;
			seekBar.setMin(100);
			seekBar.setMax(250);
			seekBar.setProgress(pref.lineHeight);
			int currentProgress = pref.lineHeight;
			// Locale.US keeps a '.' decimal separator whatever the device locale. For example, 150
			// shows as "1.50", and the range 100 to 250 shows as 1.00 to 2.50.
			String lineHeightText = String.format(Locale.US, "%.2f", Double.valueOf(currentProgress / 100.0));
			menuPopupHelper.subtitleView.setText(lineHeightText);
			seekBar.setOnSeekBarChangeListener(new SeekBarListener(menuPopupHelper, 1));
			temp2 = AppUtils.dpToPx(ctx, 40) + temp + temp2;
			height = temp2;
		}

		if (!fonts.isEmpty()) {
			int fontsSize = fonts.size();
			int fontIndex = 0;
			while (fontIndex < fontsSize) {
				SectionInfo info = (SectionInfo) fonts.get(fontIndex);
				fontIndex++;
				int topMargin = AppUtils.dpToPx(ctx, 12);
				int rowHeight = AppUtils.dpToPx(ctx, 48);
				LinearLayout row = new LinearLayout(ctx);
				row.setLayoutParams(new LinearLayout.LayoutParams(-1, rowHeight));
				row.setPadding(AppUtils.dpToPx(ctx, 10), topMargin, AppUtils.dpToPx(ctx, 10), 0);
				row.setOrientation(LinearLayout.HORIZONTAL);
				ImageView icon = new ImageView(ctx);
				icon.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.dpToPx(ctx, 36), -1));
				icon.setPadding(AppUtils.dpToPx(ctx, 6), 0, AppUtils.dpToPx(ctx, 6), 0);
				icon.setImageResource(R.drawable.ic_language_light_24dp);
				icon.setColorFilter(menuPopupHelper.getColor(Color.DKGRAY, "TextColor"));
				FontPreviewView label = new FontPreviewView(ctx);
				label.setAppDefinition(appDef);
				label.setBorder(true);
				label.setAlignment(Alignment.CENTER);
				label.setTextColor(menuPopupHelper.getColor(Color.DKGRAY, info.footer));
				label.setPaddingTopBottom(AppUtils.dpToPx(ctx, 11));
				label.setFontName(info.subtitle);
				ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, -1, 1.0f);
				// The 12dp gap always sits between the icon and the label. In right-to-left
				// layouts the label is added first so the icon ends up on the reading-start side.
				params.setMargins(menuPopupHelper.isRightToLeft() ? 0 : AppUtils.dpToPx(ctx, 12), 0,
						menuPopupHelper.isRightToLeft() ? AppUtils.dpToPx(ctx, 12) : 0, 0);
				label.setLayoutParams(params);
				label.setOnClickListener(new FontChooserClickListener(menuPopupHelper, info, 0));
				if (menuPopupHelper.isRightToLeft()) {
					row.addView(label);
					row.addView(icon);
				} else {
					row.addView(icon);
					row.addView(label);
				}

				container.addView(row);
				// Each font or resource row adds its fixed 48dp to the popup height.
				height += rowHeight;
			}
		}

		int resourcesSize = resources.size();
		int resourceIndex = 0;
		while (resourceIndex < resourcesSize) {
			LabelInfo labelInfo = (LabelInfo) resources.get(resourceIndex);
			resourceIndex++;
			int topMargin = AppUtils.dpToPx(ctx, 12);
			int rowHeight = AppUtils.dpToPx(ctx, 48);
			LinearLayout row = new LinearLayout(ctx);
			row.setLayoutParams(new LinearLayout.LayoutParams(-1, rowHeight));
			row.setPadding(AppUtils.dpToPx(ctx, 10), topMargin, AppUtils.dpToPx(ctx, 10), 0);
			row.setOrientation(0);
			ImageView i = new ImageView(ctx);
			i.setLayoutParams(new LinearLayout.LayoutParams(AppUtils.dpToPx(ctx, 36), -1));
			i.setPadding(AppUtils.dpToPx(ctx, 6), 0, AppUtils.dpToPx(ctx, 6), 0);
			i.setImageResource(R.drawable.ic_book_light_24dp);
			i.setColorFilter(menuPopupHelper.getColor(Color.DKGRAY, "TextColor"));
			FontPreviewView label = new FontPreviewView(ctx);
			label.setAppDefinition(appDef);
			label.setBorder(true);
			label.setAlignment(Alignment.CENTER);
			label.setTextColor(menuPopupHelper.getColor(Color.DKGRAY, labelInfo.detail));
			label.setPaddingTopBottom(AppUtils.dpToPx(ctx, 9));
			label.setFontName(((ReaderSession) appDef).settings2.fontSettings.getPrimary().name);
			label.setText(labelInfo.hint);
			ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, -1, 1.0f);
			params.setMargins(menuPopupHelper.isRightToLeft() ? 0 : AppUtils.dpToPx(ctx, 12), 0,
					menuPopupHelper.isRightToLeft() ? AppUtils.dpToPx(ctx, 12) : 0, 0);
			label.setLayoutParams(params);
			label.setOnClickListener(new FontChooserClickListener(menuPopupHelper, labelInfo, 1));
			if (menuPopupHelper.isRightToLeft()) {
				row.addView(label);
				row.addView(i);
			} else {
				row.addView(i);
				row.addView(label);
			}

			container.addView(row);
			height += rowHeight;
		}

		ArrayList presets = menuPopupHelper.getPreferences().getVisiblePresets();
		int presetsHeight;
		// Preset buttons appear only when more than one preset is visible. With one or none, a
		// spacer view is added and contributes no height.
		if (presets.size() > 1) {
			int topMargin;
			if (!fonts.isEmpty()) {
				topMargin = AppUtils.dpToPx(ctx, 16);
			} else {
				topMargin = AppUtils.dpToPx(ctx, 10);
			}
			int bottomMargin = AppUtils.dpToPx(ctx, 12);
			LinearLayout row = new LinearLayout(ctx);
			ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-2, -2);
			params.setMargins(0, topMargin, 0, bottomMargin);
			row.setLayoutParams(params);
			row.setOrientation(LinearLayout.HORIZONTAL);
			container.addView(row);
			int horizontalMargin = AppUtils.dpToPx(ctx, 4);
			int verticalMargin = AppUtils.dpToPx(ctx, 4);
			// The row width minus its insets is split evenly, then 4dp of margin on each side is
			// taken from each button.
			int buttonWidth = (width - AppUtils.dpToPx(ctx, 16) - 12 - AppUtils.dpToPx(ctx, 10)) / presets.size();
			int horizontalMargins = horizontalMargin * 2;
			buttonWidth -= horizontalMargins;
			int itemHeight = AppUtils.dpToPx(ctx, 40);
			// Added to the height: 2 × 4dp of margins, a 40dp button, and the top and bottom
			// margins. The top margin is 16dp when font rows exist and 10dp otherwise.
			presetsHeight = horizontalMargins + itemHeight + topMargin + bottomMargin;

			int presetsSize = presets.size();
			int presetIndex = 0;
			while (presetIndex < presetsSize) {
				NamedFlag pFlag = (NamedFlag) presets.get(presetIndex);
				presetIndex++;
				View button = menuPopupHelper.createButton(buttonWidth, itemHeight, horizontalMargin, verticalMargin, 0);
				String name = pFlag.name;
				String preference = menuPopupHelper.getPreferences().getPresetName();
				ReaderSettings pref2 = menuPopupHelper.getPreferences();
				StyleRule backgroundRule = pref2.styles.findRule("ui.background");
				String bodyBackgroundColor = backgroundRule != null
						? pref2.resolveValue(((Declarations) backgroundRule.declarations).getValue("background-color"), name)
						: "";
				GradientDrawable gd = new GradientDrawable();
				int colorDefault = -3355444;
				// With no ui.background rule, or an unparseable value, the button uses
				// colorDefault.
				gd.setColor(AppUtils.parseColorOrDefault(colorDefault, bodyBackgroundColor));
				gd.setCornerRadius(5f);
				int selectionOutlineColor = Color.GRAY;
				if (ThemeUtils.isDarkTheme(preference)) {
					selectionOutlineColor = Color.WHITE;
				}
				boolean isSelected = name.equals(preference);
				// The selected preset gets a 3px outline and the others 1px. The outline turns
				// white when the current preset is a dark theme.
				gd.setStroke(isSelected ? 3 : 1, selectionOutlineColor);
				button.setBackground(gd);
				button.setTag(name);
				row.addView(button);
				button.setOnClickListener(new PopupMenuClickListener(menuPopupHelper, 0));
			}
		} else {
			LinearLayout marginView = new LinearLayout(ctx);
			ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-2, -2);
			params.setMargins(0, AppUtils.dpToPx(ctx, 20), 0, 0);
			marginView.setLayoutParams(params);
			container.addView(marginView);
			presetsHeight = 0;
		}
		height += presetsHeight;
		int backgroundColor = menuPopupHelper.getBackgroundColor();
		container.setBackgroundColor(backgroundColor);
		// The gravity value switches from 5 to 3 for right-to-left layouts.
		int gravity = 5;
		if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
			gravity = 3;
		}
		menuPopupHelper.showAt(layout, width, height, gravity);
	}
}
