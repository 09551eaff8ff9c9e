/*
 * Backs a song list with a ContentsRegistry of NamedPosition songs and gives fast-scroll sections
 * through SectionIndexer. The constructor resolves the book model once and builds the section
 * markers. sectionPositions and sectionLabels stay index-aligned, and rebuildSections must run
 * again after songs is replaced or changed, or the sections go stale. getView inflates each row
 * once, styles its two text views from the merged ui.song.number and ui.song.title rules, and
 * caches them in a TextPairHolder tag that recycled rows reuse.
 */
package app.ui2;

import app.main.BaseReaderActivity2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import app.assistant.ContentsRegistry;
import app.css.CssRule;
import app.html.HtmlRenderer;
import app.network.AppUtils;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.NamedPosition;
import app.reader2.ReaderSession;
import app.reader2.SongSortOrder;
import app.settings2.ReaderSettings;
import app.ui4.FontUtils;
import app.util3.StringUtils;

public final class SongListAdapter extends BaseAdapter implements SectionIndexer {
   /**
    * Width of the number view, read only when a row is first inflated; rows inflated before it is
    * set get width 0.
    */
   public int itemWidth;
   public ContentsRegistry songs;
   public final BookDocument options;
   public final BookModel labeler;
   public final Context context;
   public final SongSortOrder sortOrder;
   public final LayoutInflater inflater;
   public final ReaderSession appState;
   public final ArrayList<Integer> sectionPositions;
   public final ArrayList<String> sectionLabels;

   public SongListAdapter(
      BaseReaderActivity2 activity,
      ReaderSession appState,
      BookDocument options,
      ContentsRegistry songs,
      SongSortOrder sortOrder
   ) {
      this.context = activity;
      this.appState = appState;
      this.options = options;
      this.labeler = appState.getBookModel(options);
      this.inflater = (LayoutInflater)activity.getSystemService("layout_inflater");
      this.songs = songs;
      this.sortOrder = sortOrder;
      this.sectionPositions = new ArrayList();
      this.sectionLabels = new ArrayList();
      this.rebuildSections();
   }

   public final void rebuildSections() {
      this.sectionPositions.clear();
      this.sectionLabels.clear();
      // Lists of four or fewer songs get no sections, and neither do orders whose ordinal is not 0
      // or 2. For example, positions 1 to 25 in order give markers at rows 9 and 19, labelled "10"
      // and "20".
      if (this.songs.size() > 4) {
         int ordinal = this.sortOrder.ordinal();
         if (ordinal == 0 || ordinal == 2) {
            // a section marker at every song number divisible by ten
            for (int i = 0; i < this.songs.size(); i++) {
               int position = ((NamedPosition) this.songs.get(i)).position;
               if (position % 10 == 0) {
                  this.sectionPositions.add(i);
                  this.sectionLabels.add(Integer.toString(position));
               }
            }
         }
      }
   }

   @Override
   public final int getCount() {
      return this.songs != null ? this.songs.size() : 0;
   }

   @Override
   public final Object getItem(int position) {
      // Out-of-range positions give null instead of throwing.
      return this.songs != null && position >= 0 && position < this.getCount() ? this.songs.get(position) : null;
   }

   @Override
   public final long getItemId(int position) {
      // The row index is the id, so ids shift when the list changes.
      return position;
   }

   @Override
   public final int getPositionForSection(int section) {
      if (!this.sectionPositions.isEmpty()) {
         // A section past the end maps to the last marker, so markers [9, 19] with section 5 give
         // row 19.
         return section < this.sectionPositions.size() ? this.sectionPositions.get(section) : this.sectionPositions.get(this.sectionPositions.size() - 1);
      } else {
         return 0;
      }
   }

   @Override
   public final int getSectionForPosition(int position) {
      if (!this.sectionPositions.isEmpty()) {
         // For example, with markers [9, 19], position 15 gives section 0 and position 25 gives
         // section 1.
         int match = 0;

         for (int i = 0; i < this.sectionPositions.size(); i++) {
            // Keeps the last marker at or before position, so rows up to the first marker
            // report section 0.
            if (this.sectionPositions.get(i) <= position) {
               match = i;
            }
         }

         return match;
      } else {
         return 0;
      }
   }

   @Override
   public final Object[] getSections() {
      return this.sectionLabels.toArray();
   }

   @Override
   public final View getView(int position, View view, ViewGroup parent) {
      BookDocument options = this.options;
      BookModel labeler = this.labeler;
      TextPairHolder holder;
      if (view == null) {
         view = this.inflater.inflate(2131558604, parent, false);
         holder = new TextPairHolder();
         ReaderSession appState = this.appState;
         ReaderSettings settings = appState.readerSettings;
         holder.titleView = view.findViewById(2131362164);
         // Uses a fixed itemWidth, wrap-content height and 16 dp side margins.
         ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(this.itemWidth, -2);
         int margin = AppUtils.dpToPx(this.context, 16);
         params.setMargins(margin, 0, margin, 0);
         holder.titleView.setLayoutParams(params);
         holder.titleView.setMaxLines(1);
         CssRule numberStyle = settings.mergeStyles("ui.song.number", labeler, options);
         FontUtils.INSTANCE.applyTypeface(appState, holder.titleView, numberStyle, parent.getContext());
         holder.bodyView = view.findViewById(2131362166);
         CssRule titleStyle = settings.mergeStyles("ui.song.title", labeler, options);
         FontUtils.INSTANCE.applyTypeface(appState, holder.bodyView, titleStyle, parent.getContext());
         view.setTag(holder);
      } else {
         holder = (TextPairHolder)view.getTag();
      }

      NamedPosition song = (NamedPosition) this.songs.get(position);
      // A null entry leaves the row's recycled texts unchanged.
      if (song != null) {
         String description;
         // A non-blank description is shown as the label. Otherwise the position goes through the
         // book model's localizeDigits, so position 12 shows the book's digits for "12".
         if (StringUtils.isNotBlank(song.description)) {
            description = song.description;
         } else {
            Pattern pattern = HtmlRenderer.CHORD_PATTERN;
            Locale locale = Locale.US;
            description = labeler.localizeDigits(options, song.position + "");
         }

         holder.titleView.setText(description);
         String name = song.name;
         Pattern pattern = HtmlRenderer.CHORD_PATTERN;
         // Tildes in the title are shown as spaces.
         name = name.replace('~', ' ');
         holder.bodyView.setText(name);
      }

      return view;
   }
}
