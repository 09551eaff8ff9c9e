package app.reader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.bririvan.zh.tov.bible.AppApplication;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.assistant.ContentsRegistry;
import app.css.CssRule;
import app.feed.LanguageListLoader;
import app.feed.TextFormat;
import app.html.HtmlRenderer;
import app.main.BaseReaderActivity2;
import app.main.ItemClickListener;
import app.network.AppUtils;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ContentEntry;
import app.reader2.NamedPosition;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.reader2.SongSortOrder;
import app.ui.MediaExtractorsFactory;
import app.ui2.SongListAdapter;
import app.ui4.FontUtils;
import app.util3.StringUtils;

/**
 * Lists a book's songs with search filtering and an optional favorites-only view. It keeps the
 * scroll position in the activity, keyed by book and sort order.
 */
public class SongListFragment extends BaseReaderFragment {

	private static final String SETTINGS_PATH_BORDER = "ui.song.border";

	public static final String ARG_BOOK_ID = "book-id";
	public static final String ARG_SONG_ORDER = "song-order";
	public static final String ARG_SHOW_FAVORITES = "show-favorites";

	public ListView listView;
	public SongListAdapter adapter;
	public ThemeListener listener;
	public BookDocument book;
	public ContentsRegistry songs;
	public ContentsRegistry filteredSongs;
	public String searchText = "";
	public SongSortOrder songOrder;
	public boolean showFavorites;

	/**
	 * Guard flag set while {@link #restoreScrollPosition()} is waiting for the
	 * adapter to lay out its children.  While true, {@link #saveScrollPosition()}
	 * is a no-op so an intermediate {@code getFirstVisiblePosition()} reading
	 * during layout cannot overwrite the real saved position.
	 */
	public boolean restoringScroll = false;

	/**
	 * The session is set on the instance and is not part of the arguments. ARG_SHOW_FAVORITES is
	 * not written here, so onCreateView reads its default of false.
	 */
	public static SongListFragment newInstance(ReaderSession session, String bookId, SongSortOrder order) {
		SongListFragment f = new SongListFragment();
		f.readerState = session;
		Bundle args = new Bundle();
		args.putString(ARG_BOOK_ID, bookId);
		args.putString(ARG_SONG_ORDER, order.key);
		f.setArguments(args);
		return f;
	}

	@Override
	public final void onBarStyleApplied() {
		View view = getView();
		applyTheme(view);
	}

	public final void applyTheme(View view) {
		if (view == null) return;
		// Color.parseColor throws if the configured background is not a valid color string.
		int bg = Color.parseColor(getConfig().getBackgroundColor());
		view.setBackgroundColor(bg);
		styleList();
		if (listView != null) {
			listView.setBackgroundColor(bg);
			listView.invalidateViews();
		}
	}


	public final void styleList() {
		ListView lv = listView;

		// With radius 0 the mask is a plain rectangle. The density factor only matters for a
		// non-zero radius.
		float radius = 0 * getContext().getResources().getDisplayMetrics().density;
		float[] tl = new float[]{ radius,radius,radius,radius,radius,radius,radius,radius };

		android.graphics.drawable.ShapeDrawable mask =
				new android.graphics.drawable.ShapeDrawable(
						new android.graphics.drawable.shapes.RoundRectShape(tl, null, null)
				);
		mask.getPaint().setColor(0xFFFFFFFF); // white for mask only

		android.graphics.drawable.RippleDrawable rippleDrawable =
				new android.graphics.drawable.RippleDrawable(
						android.content.res.ColorStateList.valueOf(0x33000000),
						null,
						mask
				);
		lv.setSelector(rippleDrawable);
		lv.setDrawSelectorOnTop(false);

		// Set dynamic divider color
		String bgColor = getConfig().getStyleValue(SETTINGS_PATH_BORDER, "background-color");
		int dividerColor = AppUtils.parseColorOrDefault(Color.LTGRAY, bgColor);
		lv.setDivider(new ColorDrawable(dividerColor));
		lv.setDividerHeight(dpToPx(1));
	}

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		// The cast is tried only for Activity contexts. Any other context leaves listener null.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				listener = (ThemeListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(TextFormat.concat(activity, " must implement OnItemSelectedListener"));
			}
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(2131558605, container, false);
		listView = view.findViewById(2131362198);
		// Items may draw into the list's padding, so content can scroll beneath it.
		listView.setClipToPadding(false);
		ViewCompat.setOnApplyWindowInsetsListener(listView, new MediaExtractorsFactory(0));
		ViewCompat.requestApplyInsets(listView);

		String bookId = getArguments().getString(ARG_BOOK_ID);
		// Make sure the book's content is loaded before it is handed to the adapter.
		BookModel bookModel = getBookContext().getFirstPanelBook();
		if (bookModel != null) {
			book = bookModel.sections.findNamed(bookId);
			if (book != null && !book.hasAnyContent())
				getPageCache().loadBookIfNeeded(bookModel, book);
		} else {
			book = null;
		}

		String orderKey = getArguments().getString(ARG_SONG_ORDER);
		// onStart calls songOrder.ordinal() whenever book is set, so the stored key must map to a
		// known order.
		songOrder = orderKey != null ? (SongSortOrder) SongSortOrder.byKey.get(orderKey) : null;
		showFavorites = getArguments().getBoolean(ARG_SHOW_FAVORITES, false);
		applyTheme(view);
		return view;
	}

	// -----------------------------------------------------------------------
	// Scroll-position persistence
	// -----------------------------------------------------------------------

	/**
	 * Saves the current list scroll position into the activity's song-index maps
	 * so it survives recreation or fragment replacement.
	 *
	 * <p>Called from {@link #onPause()}.
	 *
	 * <p>Saving is skipped when:
	 * <ul>
	 *   <li>the activity or required state is missing,</li>
	 *   <li>a search is active.</li>
	 * </ul>
	 */
	public final void saveScrollPosition() {
		BaseReaderActivity2 activity = (getActivity() instanceof BaseReaderActivity2)
				? (BaseReaderActivity2) getActivity() : null;

		// Don't overwrite a saved position while we are still in the layout pass.
		if (!restoringScroll && !StringUtils.isNotBlank(searchText)) {
			if (activity == null || book == null || listView == null) return;
			// Nothing is saved without laid-out children, since the offset is read from child 0.
			if (listView.getChildCount() <= 0) return;

			int fvp    = listView.getFirstVisiblePosition();
			// Pixel top of the first visible child. It is negative when that child is partly
			// scrolled off; for example, -20 means 20px are hidden.
			int offset = listView.getChildAt(0).getTop();

			// Use the same reference key as restoreScrollPosition(), so lookups match.
			String key = BaseReaderActivity2.buildReferenceKey(book.pageLabel, songOrder);
			if (key != null) {
				// The index is clamped so that a negative value is never stored.
				activity.results.put(key, Math.max(0, fvp));
				activity.parameters.put(key, offset);
			}
		}
	}

	/**
	 * Filters the song list by number, label, title or full page text, using the
	 * host fragment's search helper (created here if it doesn't exist yet).
	 * Returns the unfiltered list when no search is active.
	 */
	public final ContentsRegistry filterSongs() {
		// Returns songs unchanged when there is no search text or no BookPagerFragment parent.
		// Otherwise it returns a new registry with the matches in their original order.
		ContentsRegistry src = songs;
		BookPagerFragment host = getParentFragment() instanceof BookPagerFragment ? (BookPagerFragment) getParentFragment() : null;
		if (!StringUtils.isNotBlank(searchText) || host == null) return src;

		// Ensure host helper is ready, then use it for filtering.
		if (host.searchHelper == null && host.book != null) {
			BookModel model = host.getBookContext().getBookModel(host.book);
			BookDocument hostBook = host.book;
			HtmlRenderer renderer = host.getPageCache().createReaderView();
			LanguageListLoader created = new LanguageListLoader();
			created.list = null;
			created.pending = model;
			created.done = hostBook;
			created.callback = renderer;
			// Stored on the host so the page-text index built below is reused by later searches.
			host.searchHelper = created;
		}
		LanguageListLoader helper = host.searchHelper;
		if (helper == null) return src;  // model not ready yet

		ContentsRegistry all = songs;
		String text = searchText;
		BookDocument helperBook = (BookDocument) helper.done;
		if (all == null || !StringUtils.isNotBlank(text)) return all;

		// Query and candidates are folded the same way, so "É" in a title matches a query of "e".
		String query = foldForSearch(text.trim());
		ContentsRegistry matches = new ContentsRegistry(9);
		int size = all.size();
		for (int i = 0; i < size; i++) {
			NamedPosition entry = (NamedPosition) all.get(i);
			String label = StringUtils.isNotBlank(entry.description) ? foldForSearch(entry.description) : "";
			String[] keys = new String[3];
			keys[0] = Integer.toString(entry.position);
			keys[1] = label;
			keys[2] = ((BookModel) helper.pending).localizeDigits(helperBook, "" + entry.position);

			// Number, label or formatted number starting with the query
			boolean found = false;
			// Numbers and labels match by prefix: the query "1" hits songs 1, 10 and 12.
			for (String key : keys) {
				if (StringUtils.isNotBlank(key) && key.startsWith(query)) {
					found = true;
					break;
				}
			}
			if (!found) {
				String title = entry.name != null ? foldForSearch(entry.name) : "";
				// Titles match anywhere, not only at the start.
				if (title.contains(query)) {
					found = true;
				} else {
					// Index the plain text of every page once, keyed by page number.
					if (helper.list == null) {
						helper.list = new HashMap<>();
						if (helperBook != null && helperBook.getPages() != null) {
							ArrayList pages = (ArrayList) helperBook.getPages();
							int pageTotal = pages.size();
							for (int p = 0; p < pageTotal; p++) {
								Section page = (Section) pages.get(p);
								StringBuilder builder = new StringBuilder();
								ArrayList paragraphs = page.getEntries();
								int paragraphTotal = paragraphs.size();
								for (int k = 0; k < paragraphTotal; k++) {
									ContentEntry paragraph = (ContentEntry) paragraphs.get(k);
									if (StringUtils.isNotBlank(paragraph.content)) {
										builder.append(((HtmlRenderer) helper.callback).toPlainText(paragraph.content));
										builder.append(' ');
									}
								}
								((HashMap) helper.list).put(page.level, foldForSearch(builder.toString()));
							}
						}
					}
					String pageText = (String) ((HashMap) helper.list).get(entry.position);
					// A song with no indexed page never matches on page text.
					if (pageText == null) {
						pageText = "";
					}
					found = pageText.contains(query);
				}
			}
			if (found) {
				matches.add(entry);
			}
		}
		return matches;
	}

	/** Strips combining diacritics from non-blank text and lower-cases it for matching. */
	private static String foldForSearch(String text) {
		// Callers pass non-null text. Blank text skips normalization and is only lower-cased.
		if (StringUtils.isNotBlank(text)) {
			text = Normalizer.normalize(text, Normalizer.Form.NFD)
					.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
		}
		// Locale.ROOT keeps lower-casing independent of the device locale; under a Turkish locale,
		// "I" would otherwise not become "i".
		return text.toLowerCase(Locale.ROOT);
	}

	/**
	 * Restores the list scroll position saved by a previous {@link #saveScrollPosition()} call.
	 *
	 * <p>The position is stored as the song-list index (0-based position within the
	 * filtered song list), not as a WebView scroll pixel value.  {@link ListView#setSelectionFromTop}
	 * scrolls to that item directly, so no pixel ↔ index conversion is needed.
	 *
	 * <p>Called from {@link #onStart()} after the adapter has been set.
	 */
	public final void restoreScrollPosition() {
		BaseReaderActivity2 activity = (getActivity() instanceof BaseReaderActivity2)
				? (BaseReaderActivity2) getActivity() : null;

		// No restore during a search, matching saveScrollPosition. Saved indexes therefore always
		// refer to the unfiltered list.
		if (activity == null || book == null || StringUtils.isNotBlank(searchText)) return;

		String key = BaseReaderActivity2.buildReferenceKey(book.pageLabel, songOrder);
		int firstVisiblePosition = key != null && activity.results.get(key) != null ? (Integer) activity.results.get(key) : 0;
		int offset               = key != null && activity.parameters.get(key)   != null ? (Integer) activity.parameters.get(key) : 0;

		// A saved position of index 0 with offset 0 needs no scroll, so restoringScroll stays
		// false.
		if (firstVisiblePosition > 0 || offset != 0) {
			// Set before posting, so an onPause that comes before the runnable does not save the
			// pre-restore position.
			restoringScroll = true;
			// Posted so the selection is applied after the list has taken the adapter just set.
			listView.post(new ListScrollRunnable(this, firstVisiblePosition, offset));
		}
	}

	@Override
	public final void onPause() {
		super.onPause();
		saveScrollPosition();
	}

	@Override
	public final void onStart() {
		super.onStart();
		if (book != null) {
			// Pick source data based on order
			if (songOrder.ordinal() != 1) {
				songs = book.getTextSegments();
			} else {
				songs = book.segmentCache;
			}

			if (showFavorites) {
				// filterFavorites always reads getTextSegments, so with favorites shown the
				// order-based choice above is replaced.
				songs = filterFavorites();
			}

			// Pick up the current search text from the host fragment.
			BookPagerFragment host = getParentFragment() instanceof BookPagerFragment ? (BookPagerFragment) getParentFragment() : null;
			// The host's search field text is copied here. filterSongs and the scroll save and
			// restore depend on it.
			searchText = (host != null && host.searchText != null)
					? host.searchText.getText().toString() : "";
			filteredSongs = filterSongs();

			// Unlike the scroll methods, this cast requires a BaseReaderActivity2 host and throws
			// otherwise.
			BaseReaderActivity2 bra = (BaseReaderActivity2) getActivity();
			// Compute minimum column width based on the widest section number.
			int maxWidth = dpToPx(40);
			Rect bounds = new Rect();
			BookModel bm = getBookContext().getFirstPanelBook();
			TextView measurer = new TextView(getActivity());
			CssRule numFont = getBookContext().readerSettings.mergeStyles(
					"ui.song.number", bm, book);
			FontUtils.INSTANCE.applyTypeface(getBookContext(), measurer, numFont, getActivity());
			int pageCount = book.getPages().size();
			// Only the last 10 pages are measured. The width is their widest level number plus
			// 4dp, and never below 40dp. Example: 150 pages measures indices 149 down to 140.
			int measureFrom = Math.max(pageCount - 10, 0);
			for (int i = pageCount - 1; i >= measureFrom; i--) {
				String numText = Integer.toString(((Section) book.getPages().get(i)).level);
				measurer.getPaint().getTextBounds(numText, 0, numText.length(), bounds);
				maxWidth = Math.max(maxWidth, bounds.width() + dpToPx(4));
			}
			adapter = new SongListAdapter(bra, getBookContext(), book, filteredSongs, songOrder);

			adapter.itemWidth = maxWidth;

			styleList();
			// Fast scroll is off while setAdapter runs and is turned back on afterwards, so the
			// scroller is set up against the new adapter.
			listView.setFastScrollEnabled(false);
			listView.setAdapter(adapter);
			listView.setFastScrollEnabled(true);
			listView.setFastScrollAlwaysVisible(true);

			if (listView != null) {
				listView.setOnItemClickListener(new ItemClickListener(2, this));
			}
			adapter.notifyDataSetChanged();
			// Restore the scroll position saved in onPause().
			restoreScrollPosition();
		}
	}

	/**
	 * Keeps songs whose preference key is true. The key length-prefixes the ids: model "ab", book
	 * "X" and song 3 give "favorite-song:2:ab1:X:3".
	 */
	private ContentsRegistry filterFavorites() {
		BookModel bookModel = getBookContext().getBookModel(book);
		AppApplication application = getAppApplication();
		SharedPreferences sp=null;
		if (application != null){
			sp = application.getSharedPrefs();
		}
		ArrayList list = book.getTextSegments();
		ContentsRegistry favorites = new ContentsRegistry(9);
		if (list != null && bookModel != null) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				NamedPosition entry = (NamedPosition) list.get(i);
				String modelId = bookModel.getBookId();
				String bookId = book.pageLabel;
				String key = "favorite-song:" + modelId.length() + ":" + modelId + bookId.length() + ":" + bookId + ":" + entry.position;
				if (key != null && sp.getBoolean(key, false)) {
					favorites.add(entry);
				}
			}
		}
		return favorites;
	}

}
