/*
 * Lets the user pick a language from a searchable list with two tabs: a suggested list based on
 * the device country, and a list of all languages. onCreateView builds and themes the views, then
 * starts two language fetches whose LoadCallback is tagged 0 for suggested and 1 for all.
 * languageItems and bibleItems hold each tab's entries, and loadData copies the active tab's
 * entries into currentItems. filterItems then narrows currentItems by the normalised search text
 * into filteredItems, which the adapter shows. The suggestedLoaded and allLoaded flags decide
 * whether the loading dialog or the list is shown.
 */
package app.books.export;

import app.reader.LayoutListener;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.bible.model.BibleMetadata;
import app.bible.model.Language;
import app.main.BaseReaderActivity2;
import app.network2.ApiRequestBuilder;
import app.reader.BaseReaderFragment;
import app.selection.CurrentSelection;
import app.feed.TextFormat;
import app.ui.DualDispatchRunnable;
import app.ui.MediaExtractorsFactory;
import app.ui5.LoadingDialog;
import app.util3.StringUtils;
import app.util3.Translator;

public class LanguagePickerFragment extends BaseReaderFragment {
   /**
    * The source list for the active tab; filterItems reads it.
    */
   public final ArrayList currentItems = new ArrayList<>();
   /**
    * The same list instance is handed to each adapter, so changing it and calling
    * notifyDataSetChanged refreshes the list on screen.
    */
   public final ArrayList filteredItems = new ArrayList<>();
   public final ArrayList languageItems = new ArrayList<>();
   /**
    * In language mode this holds the "All" tab entries.
    */
   public final ArrayList bibleItems = new ArrayList<>();
   /**
    * A value of 1 is language mode, and only in that mode does loadData act. A value of 2 switches
    * the title and the empty message to bible wording.
    */
   public int contentType = 1;
   /**
    * A value of 1 means the suggested tab, which is TabLayout position 0; any other value means
    * "All", which is TabLayout position 1.
    */
   public int tabIndex = 1;
   public boolean suggestedLoaded = false;
   public boolean allLoaded = false;
   public TextView headerText;
   public EditText searchBox;
   public ListView listView;
   public TextView emptyText;
   public TabLayout tabLayout;
   public LayoutListener layoutListener;
   /**
    * Stays -1 until onCreateView reads the header's margin; -1 is then treated as 0.
    */
   public int originalTopMargin = -1;
   public Answer adapter;
   public ApiRequestBuilder pendingRequest;

   /**
    * Dropped when the fragment is detached and getActivity returns null.
    */
   public static void postToUi(LanguagePickerFragment fragment, String message, int kind) {
      Activity activity = fragment.getActivity();
      if (activity != null) {
         activity.runOnUiThread(new ResultPoster(fragment, kind, message, 0));
      }
   }

   /**
    * Example: abbreviation "ABC" and localized title "Foo" give "ABC Foo". When there is no
    * abbreviation, the label already is the localized name, so it appears only once.
    */
   public static String displayName(BibleMetadata meta) {
      if (meta != null) {
         String label = nameOrTitle(meta);
         String alt = localizedName(meta);
         return StringUtils.isNotBlank(alt) && !alt.equals(label) ? TextFormat.concat(label, " ", alt) : label;
      } else {
         return "";
      }
   }

   /**
    * Fallback order: abbreviation, then localized abbreviation, then localized title or title.
    */
   public static String nameOrTitle(BibleMetadata meta) {
      if (meta != null) {
         if (meta.hasAbbreviation()) {
            return meta.getAbbreviation();
         }

         if (StringUtils.isNotBlank(meta.getLocalizedAbbreviation())) {
            return meta.getLocalizedAbbreviation();
         }

         return localizedName(meta);
      } else {
         return "";
      }
   }

   public static String localizedName(BibleMetadata meta) {
      if (meta != null) {
         return StringUtils.isNotBlank(meta.getLocalizedTitle()) ? meta.getLocalizedTitle() : meta.getTitle();
      } else {
         return "";
      }
   }

   // Lower-cases and strips diacritics so that searches ignore accents.
   public static String normalizeForSearch(String value) {
      if (value == null) {
         value = "";
      }

      // Example: "  Éire " becomes "eire". NFD splits é into e plus a combining mark, which \p{M}+
      // removes, and Locale.ROOT avoids locale-specific case rules.
      return Normalizer.normalize(value.trim().toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
   }

   public final void filterItems() {
      // Without a search box the query is empty and every item passes.
      String query = this.searchBox != null ? normalizeForSearch(this.searchBox.getText().toString()) : "";
      this.filteredItems.clear();

      for(Object entry : this.currentItems) {
         ListItem item = (ListItem)entry;
         // Matches against title and subtitle joined by a space, so a query can run across both.
         String haystack = normalizeForSearch(item.title + " " + item.subtitle);
         if (StringUtils.isBlank(query) || haystack.contains(query)) {
            this.filteredItems.add(item);
         }
      }

      // Nothing suggested matches: switch to the "All" tab if a match exists there.
      if (this.contentType == 1 && this.tabIndex == 1 && StringUtils.isNotBlank(query) && this.filteredItems.isEmpty() && this.allLoaded && this.bibleItems != null) {
         // Stops at the first "All" entry that matches. It selects that tab and returns before the
         // adapter is notified and before the empty text is set.
         for(Object entry : this.bibleItems) {
            ListItem itemx = (ListItem)entry;
            String haystack = normalizeForSearch(itemx.title + " " + itemx.subtitle);
            if (haystack.contains(query)) {
               if (this.tabLayout != null) {
                  TabLayout.Tab allTab = this.tabLayout.getTabAt(1);
                  if (allTab != null) {
                     allTab.select();
                  }
               }

               return;
            }
         }
      }

      this.adapter.notifyDataSetChanged();
      if (this.contentType == 2) {
         // The "not found" text appears only when the filter leaves nothing.
         this.emptyText.setText(this.filteredItems.isEmpty() ? Translator.INSTANCE.translate("YouVersion_Bibles_Not_Found") : "");
      } else {
         this.emptyText.setText(this.filteredItems.isEmpty() ? Translator.INSTANCE.translate("YouVersion_Languages_Not_Found") : "");
      }
   }

   /**
    * Builds a fresh adapter from theme colours, replacing the old one. It passes 1 for bible mode
    * and 0 for language mode.
    */
   public final void setupAdapter(boolean isBibleMode) {
      int selectionBg = this.getThemeColor(-3355444, "div.layout-item-selected", "background-color");
      int textColor = this.getThemeColor(-16777216, isBibleMode ? "div.layout-bible-name" : "div.layout-language-name", "color");
      this.adapter = new Answer(this.requireContext(), this.filteredItems, selectionBg, isBibleMode ? 1 : 0, textColor);
      this.listView.setAdapter(this.adapter);
   }

   /**
    * Any existing dialog is dismissed first, so repeated calls do not stack dialogs. The list is
    * hidden while loading, and the empty text is cleared so "not found" does not show under the
    * dialog.
    */
   public final void setLoading(boolean loading) {
      if (loading) {
         this.dismissLoadingDialog();
         this.loadingDialog = LoadingDialog.createLoadingDialog(this.getActivity());
      } else {
         this.dismissLoadingDialog();
      }

      if (this.listView != null) {
         this.listView.setVisibility(loading ? 8 : 0);
      }

      if (loading && this.emptyText != null) {
         this.emptyText.setText("");
      }

   }

   /**
    * The margin is changed only when the header's layout params carry margins.
    */
   public final void setHeaderGravity(int gravityValue, int topMarginDp) {
      this.headerText.setGravity(gravityValue);
      ViewGroup.LayoutParams params = this.headerText.getLayoutParams();
      if (params instanceof ViewGroup.MarginLayoutParams) {
         ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams)params;
         margins.topMargin = topMarginDp;
         this.headerText.setLayoutParams(margins);
      }

   }

   /**
    * Does nothing outside language mode. Data already fetched is shown filtered, and a tab still
    * loading shows the dialog instead.
    */
   public final void loadData() {
      if (this.contentType == 1) {
         this.currentItems.clear();
         this.setupAdapter(false);
         boolean dataReady;
         if (this.tabIndex == 1) {
            this.currentItems.addAll(this.languageItems);
            dataReady = this.suggestedLoaded;
         } else {
            this.currentItems.addAll(this.bibleItems);
            dataReady = this.allLoaded;
         }

         if (dataReady) {
            this.setLoading(false);
            this.filterItems();
         } else {
            this.setLoading(true);
         }

      }
   }

   /**
    * Only BaseReaderActivity2 hosts get the title, which is applied through onPageRefresh.
    */
   public final void updateTitle() {
      FragmentActivity activity = this.getActivity();
      if (activity instanceof BaseReaderActivity2) {
         String titleKey = this.contentType == 2 ? "YouVersion_Bibles_Title" : "YouVersion_Languages_Title";
         String title = Translator.INSTANCE.translate(titleKey);
         BaseReaderActivity2 activity2 = (BaseReaderActivity2)activity;
         activity2.contentTitle = title;
         activity2.onPageRefresh();
      }

   }

   /**
    * Always empties the target first, so a null list leaves it empty. Each title is the language's
    * name in the current font selection's language; the code is null when there is no selection.
    * The subtitle is the English name.
    */
   public final void fillItems(ArrayList items, List languages) {
      items.clear();
      if (languages != null) {
         String uiLang = null;
         CurrentSelection sel = this.getBookContext().readerSettings.getCurrentFont();
         if (sel != null) {
            uiLang = sel.language.getCode();
         }

         for(Language lang : (List<Language>)languages) {
            items.add(new ListItem(lang.getDisplayNameIn(uiLang), lang.getEnglishName(), lang));
         }
      }

   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      // The host activity must implement LayoutListener, or attaching fails. Non-activity
      // contexts leave layoutListener null.
      if (context instanceof Activity) {
         Activity activity = (Activity)context;

         try {
            this.layoutListener = (LayoutListener)activity;
         } catch (ClassCastException e) {
            throw new ClassCastException(TextFormat.concat(activity, " must implement OnLayoutListener"));
         }
      }

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflates the layout and looks up the header, search box, list, empty text and tabs.
      View root = inflater.inflate(2131558482, container, false);
      setupInsetsListener(root);
      this.headerText = root.findViewById(2131362185);
      this.searchBox = root.findViewById(2131362039);
      this.listView = root.findViewById(2131362198);
      this.emptyText = root.findViewById(2131362177);
      this.tabLayout = root.findViewById(2131362459);
      // Records the header's top margin so it can be restored later.
      ViewGroup.LayoutParams params = this.headerText.getLayoutParams();
      if (params instanceof ViewGroup.MarginLayoutParams) {
         this.originalTopMargin = ((ViewGroup.MarginLayoutParams)params).topMargin;
      }

      this.listView.setClipToPadding(false);
      // The list keeps drawing under its padding. Insets are applied to it now instead of waiting
      // for the next pass.
      ViewCompat.setOnApplyWindowInsetsListener(this.listView, new MediaExtractorsFactory(0));
      ViewCompat.requestApplyInsets(this.listView);
      if (this.searchBox != null) {
         EditText edit = this.searchBox;
         // Theme colours fall back to the box's current text and hint colours; the underline falls
         // back to the hint colour.
         int textColor = this.getThemeColor(edit.getCurrentTextColor(), "ui.layout-search-text", "color");
         int hintColor = this.getThemeColor(edit.getCurrentHintTextColor(), "ui.layout-search-hint", "color");
         int lineColor = this.getThemeColor(hintColor, "ui.layout-search-line", "color");
         edit.setTextColor(textColor);
         edit.setHintTextColor(hintColor);
         edit.setBackgroundTintList(ColorStateList.valueOf(lineColor));
      }

      if (this.tabLayout != null) {
         // Clears any existing tabs, then adds the suggested tab at position 0 and "All" at
         // position 1.
         this.tabLayout.removeAllTabs();
         Translator tr = Translator.INSTANCE;
         TabLayout.Tab suggestedTab = this.tabLayout.newTab();
         String suggestedLabel = tr.translate("YouVersion_Languages_Suggested");
         SpannableString boldSuggested = new SpannableString(suggestedLabel);
         boldSuggested.setSpan(new StyleSpan(1), 0, suggestedLabel.length(), 33);
         this.tabLayout.addTab(suggestedTab.setText(boldSuggested));
         TabLayout.Tab allTab = this.tabLayout.newTab();
         String allLabel = tr.translate("YouVersion_Languages_All");
         SpannableString boldAll = new SpannableString(allLabel);
         boldAll.setSpan(new StyleSpan(1), 0, allLabel.length(), 33);
         this.tabLayout.addTab(allTab.setText(boldAll));
         if (this.tabLayout != null) {
            int bgColor = this.getThemeColor(-1, "ui.layouts.tabs", "background-color");
            int accentColor = this.getThemeColor(-16777216, "ui.layouts.tabs", "color");
            this.tabLayout.setBackgroundColor(bgColor);
            this.tabLayout.setSelectedTabIndicatorColor(accentColor);
            // Unselected tabs use the accent colour at 60% of its alpha; an accent alpha of 255
            // gives round(153.0) = 153.
            this.tabLayout.setTabTextColors(Color.argb(Math.round(0.6F * (float)Color.alpha(accentColor)), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)), accentColor);
         }

         this.tabLayout.addOnTabSelectedListener(new TabSelectionListener(this));
      }

      int itemSelectionBg = this.getThemeColor(-3355444, "div.layout-item-selected", "background-color");
      int langTextColor = this.getThemeColor(-16777216, "div.layout-language-name", "color");
      // The first adapter is always in language mode.
      this.adapter = new Answer(this.requireContext(), this.filteredItems, itemSelectionBg, 0, langTextColor);
      this.listView.setAdapter(this.adapter);
      this.listView.setSelector(new ColorDrawable(0));
      this.listView.setEmptyView(this.emptyText);
      this.listView.setOnItemClickListener(new ItemClickListener(this));
      this.searchBox.addTextChangedListener(new SearchTextWatcher(0, this));
      // With no configured host, no request is made: a message is shown, both tabs are marked
      // loaded with empty lists, and the empty state is displayed.
      if (!StringUtils.isNotBlank((String)this.getBookContext().getCache().host)) {
         this.showDialogOnUi("YouVersion", "No YouVersion app key has been configured.");
         List emptyList = Collections.emptyList();
         this.setupAdapter(false);
         this.fillItems(this.tabIndex == 1 ? this.languageItems : this.bibleItems, emptyList);
         this.suggestedLoaded = true;
         this.allLoaded = true;
         this.loadData();
         return root;
      } else {
         // Resets to language mode on the suggested tab, with both lists and both flags cleared,
         // before any request starts.
         this.setLoading(true);
         this.contentType = 1;
         this.tabIndex = 1;
         this.languageItems.clear();
         this.bibleItems.clear();
         this.suggestedLoaded = false;
         this.allLoaded = false;
         this.headerText.setText("");
         // The header is hidden, and its top margin is reset to the recorded value, or 0.
         int topMargin = this.originalTopMargin < 0 ? 0 : this.originalTopMargin;
         this.setHeaderGravity(8388611, topMargin);
         this.headerText.setVisibility(8);
         if (this.searchBox != null) {
            this.searchBox.setVisibility(0);
         }

         this.searchBox.setHint(Translator.INSTANCE.translate("YouVersion_Languages_Search"));
         if (this.tabLayout != null) {
            this.tabLayout.setVisibility(0);
         }

         if (tabLayout != null) {
            TabLayout.Tab firstTab = tabLayout.getTabAt(0);
            if (firstTab != null) {
               firstTab.select();
            }
         }

         this.updateTitle();
         String country = Locale.getDefault().getCountry();
         // With no device country there is nothing to suggest, so the suggested tab is marked
         // loaded with an empty list right away.
         if (StringUtils.isBlank(country)) {
            this.suggestedLoaded = true;
            this.fillItems(this.languageItems, Collections.emptyList());
            this.loadData();
         } else {
            // Both requests use the cached host as entries; callback tag 0 is suggested and 1 is
            // all.
            ApiRequestBuilder suggestedRequest = new ApiRequestBuilder(0);
            suggestedRequest.entries = (String)this.getBookContext().getCache().host;
            LoadCallback suggestedCallback = new LoadCallback(this, suggestedRequest, 0);
            suggestedRequest.languages = Collections.emptyList();
            suggestedRequest.fetchLanguages(country, null, new ArrayList<>(), suggestedCallback);
         }

         // The "All" request runs whether or not a country was found.
         ApiRequestBuilder allRequest = new ApiRequestBuilder(0);
         allRequest.entries = (String)this.getBookContext().getCache().host;
         LoadCallback allCallback = new LoadCallback(this, allRequest, 1);
         allRequest.languages = Collections.emptyList();
         allRequest.fetchLanguages(null, null, new ArrayList<>(), allCallback);
         return root;
      }
   }

   @Override
   public void onDestroyView() {
      // Closes any loading dialog before the view goes away.
      this.dismissLoadingDialog();
      super.onDestroyView();
   }

   @Override
   public int getExtraBottomPadding() {
      return 52;
   }

   /**
    * Runs on the UI thread, and is dropped when the fragment is detached.
    */
   public static void postStatusMessage(LanguagePickerFragment fragment, String message) {
      Activity activity = fragment.getActivity();
      if (activity != null) {
         activity.runOnUiThread(new DualDispatchRunnable(fragment, message, 5));
      }
   }
}
