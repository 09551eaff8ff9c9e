/*
 * Holds one reader's configuration and answers questions about it: text sizes, the chosen colour
 * preset, style sheet values, feature switches and default settings. initialize() builds every
 * default in one pass, including access and lock settings, three pane layouts, a map from markup
 * marker names to style kinds, style sheet rules read from row tables, themes and translation
 * groups; most getters dereference the lists it creates, so it must run first. getSettings() fills
 * the settings list from a default table the first time it is found empty. Both it and
 * initialize() pick table rows by an "S" or "R" flag that follows the reading mode. Style lookups
 * pass raw values through resolveStyleValue(), which maps names to colours for the current preset.
 */
package app.settings2;

import app.annotations.AnnotationList;
import app.assistant.ContentsRegistry;
import app.captions.AccessMode;
import app.captions.DialogStyles;
import app.captions.IndexedList;
import app.captions.ItemBucket;
import app.captions.LanguageList;
import app.captions.LicenseInfo;
import app.captions.LicenseType;
import app.captions.PlacementList;
import app.captions.ResourceEntry;
import app.captions.ResourceList;
import app.captions.ResourceType;
import app.captions.SettingEntry;
import app.captions.SettingsHolder;
import app.captions.SettingsList;
import app.captions.StringPair;
import app.captions.TranslationGroup;
import app.captions.UserPageStyles;
import app.css.CssRule;
import app.css.Declarations;
import app.css.Scope;
import app.css.StyleType;
import app.css.Stylesheet;
import app.feed.TaggedCallback;
import app.fonts.FeatureFlags;
import app.fonts.FontFaceList;
import app.html.PaneMode;
import app.linking.ShareState;
import app.markup.MarkerType;
import app.markup.MarkupStyleMap;
import app.storage.StorageLocation;
import app.menu.MenuItemList;
import app.network2.SortComparator;
import app.reader.RecycleDispatcher;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.settings.ViewMode;
import app.theme.KeyValueList;
import app.theme.NamedFlag;
import app.theme.ThemeUtils;
import app.selection.CurrentSelection;
import app.util3.Clock;
import app.util3.StringUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.regex.Pattern;

/**
 * Mutable settings object whose public fields are written by initialize() and the setters below
 * and read directly by other code, so there is no copy or lock around any state.
 */
public final class ReaderSettings {
   public ContentsRegistry bookLayout;
   public AnnotationList fontOptions;
   public ResourceList rules;
   /**
    * Left null by initialize(); getExtras() creates it on demand, while hasExtras() only reads it
    * and so never allocates.
    */
   public PlacementList extras;
   public AnnotationList assetNames;
   /**
    * Set only while getSettings() is filling defaults, so the nested getSettings() call inside
    * that fill returns the list at once instead of starting the fill again.
    */
   public boolean defaultsLoading;
   /**
    * The one style sheet behind getDefinedStyle, the getStyle* lookups and mergeStyles;
    * initialize() fills it from the style row tables and the first 40 dialog styles.
    */
   public Stylesheet styleSheet;
   public ShareState navigationState;
   public TaggedCallback bookmarks;
   /**
    * Colour registry read by resolveStyleValue() and getTextColor(): each named entry gives one
    * value per preset name.
    */
   public LanguageList fontRegistry;
   public ViewMode readingMode;
   /**
    * Its cache field holds the key of the current font, which getCurrentFont() looks up in
    * fontLookup; initialize() also adds one translation group per selected layout row.
    */
   public LanguageList fontStore;
   /**
    * Kept between getMinTextSize() and getMaxTextSize() by its setter; direct writes to the field
    * skip that clamp.
    */
   public int portraitTextSize;
   public int maxLineWidth;
   public MenuItemList styleDefinitions;
   public RecycleDispatcher analytics;
   /**
    * Derived from readingMode in setReadingMode(); initialize() reads it to pick "S" rows when
    * true and "R" rows when false, so a call to setReadingMode() before initialize() decides which
    * rows are loaded. Until that call it holds the Java default false.
    */
   public boolean notRabMode;
   public UserPageStyles accessSettings;
   public SettingsList defaults;
   public MenuItemList styleOverrides;
   public FontFaceList speechSettings;
   /**
    * Looked up by key in getCurrentFont(); initialize() creates it empty.
    */
   public IndexedList fontLookup;
   public LicenseInfo lockSettings;
   public String searchText;
   /**
    * Marker name to style kind and marker type set, built once in initialize() and not changed
    * elsewhere in this class.
    */
   public MarkupStyleMap tagRules;
   /**
    * Null means not chosen yet: getPresetName() fills it lazily, and refreshPresetName() replaces
    * it when it no longer names a visible preset.
    */
   public String presetName;
   /**
    * Created empty by initialize() and filled from the default table on the first getSettings()
    * call; hasAdjustableText() reads it directly and so does not trigger that fill.
    */
   public SettingsList settingsMap;
   public AnnotationList fallbackFonts;
   public AnnotationList deferredItems;
   public MarkupStyleMap featureFlags;
   public SettingsHolder pageSizing;
   public PaneList panelModes;
   public LanguageList themes;
   public int fontSize;
   /**
    * All known presets; only those with active set are offered through getVisiblePresets().
    */
   public AnnotationList presets;
   public int landscapeTextSize;
   public AnnotationList selectedFonts;
   public PaneMode paneMode;
   public AnnotationList inputButtons;
   public int spacing;
   /**
    * Created on first use by isFeatureDisabled(), so a missing map reads as every feature enabled.
    */
   public MarkupStyleMap disabledFeatures;

   /**
    * Picks the preset to fall back on: the first one flagged required, otherwise the first in the
    * list, or null for an empty list. For [Normal, Dark(required), Sepia(required)] it returns
    * Dark; when none is required it returns Normal.
    */
   public static NamedFlag pickPreset(AnnotationList presets) {
      if (!presets.isEmpty()) {
         NamedFlag first = (NamedFlag)presets.get(0);
         int size = presets.size();

         for(int i = 0; i < size; ++i) {
            NamedFlag p = (NamedFlag)presets.get(i);
            if (p.required) {
               return p;
            }
         }

         return first;
      } else {
         return null;
      }
   }

   /**
    * Stores the landscape size clamped into the range set by the "text-size-min" and
    * "text-size-max" settings (defaults 10 and 60). For example, 75 becomes 60 and 4 becomes 10.
    */
   public final void setLandscapeTextSize(int ts) {
      this.landscapeTextSize = ts;
      if (ts > this.getMaxTextSize()) {
         this.landscapeTextSize = this.getMaxTextSize();
      }

      // The minimum is applied after the maximum, so if the settings ever give a minimum above the
      // maximum, the minimum wins.
      if (this.landscapeTextSize < this.getMinTextSize()) {
         this.landscapeTextSize = this.getMinTextSize();
      }

   }

   /**
    * Saves the raw text under "input-buttons" and rebuilds inputButtons from it: one ItemBucket
    * per non-empty line and one StringPair per space-separated token.
    */
   public final void setInputButtons(String buttons) {
      this.getSettings().putValue("input-buttons", buttons);
      // The old buttons are dropped first, so each call replaces the whole list rather than
      // appending to it.
      this.inputButtons.clear();
      // The regex matches a literal backslash followed by "n", so lines are split on that
      // two-character sequence, not on a real newline; repeated spaces are collapsed before
      // splitting.
      String[] lines = StringUtils.collapseSpaces(buttons.trim()).split("\\\\n");

      for(String line : lines) {
         String v = line.trim();
         if (!v.isEmpty()) {
            ItemBucket ib = new ItemBucket();
            ib.items = new ArrayList();
            this.inputButtons.add(ib);
            // Each line is split on a single space after the collapse; for "a|Alpha b", this gives
            // the pairs (a, Alpha) and (b, b).
            String[] tokens = v.split(" ");

            for(String s : tokens) {
               String token = s.trim();
               StringPair p = new StringPair();
               // A token holding "|" gets its label and value from the text before and after the
               // first part boundary; a token that starts with "|" is taken whole, so "|x" yields
               // (|x, |x).
               if (token.contains("|") && !token.startsWith("|")) {
                  ArrayList parts = StringUtils.splitOn(token, '|', false);
                  p.first = ((String)parts.get(0)).trim();
                  // The second part is set only when splitOn returns more than one part; otherwise
                  // the pair's second value is left unset.
                  if (parts.size() > 1) {
                     p.second = ((String)parts.get(1)).trim();
                  }
               } else {
                  // A token without "|" uses the same text for both halves of the pair.
                  p.second = p.first = token;
               }

               ib.items.add(p);
            }
         }
      }

   }

   /**
    * Switches the reading mode, then derives notRabMode from it; in RAB mode every FCBH-typed
    * resource is also removed from rules.
    */
   public final void setReadingMode(ViewMode readingMode) {
      this.readingMode = readingMode;
      // getSettings() is called for its side effect: if the settings list is still empty, it is
      // filled now with the rows that match the new mode.
      if (readingMode != null) {
         this.getSettings();
      }

      this.notRabMode = readingMode != ViewMode.RAB;
      if (!this.notRabMode && this.rules != null) {
         // Matches are first gathered in a separate list and removed afterwards, so the index loop
         // never runs over a list that is shrinking; each match also leaves the byName index by
         // its key.
         ResourceList newList = new ResourceList(1);
         int size = this.rules.size();

         for(int i = 0; i < size; ++i) {
            ResourceEntry re = (ResourceEntry)this.rules.get(i);
            if (re.type == ResourceType.FCBH) {
               newList.add(re);
               this.rules.byName.remove(re.key);
            }
         }

         this.rules.removeAll(newList);
      }

   }

   /**
    * Keeps presetName pointing at a visible preset. If none is visible, the name is left as it is;
    * if the current name is not among the visible titles, the name of pickPreset()'s choice is
    * used instead.
    */
   public final void refreshPresetName() {
      AnnotationList visible = this.getVisiblePresets();
      if (!visible.isEmpty()) {
         // getPresetName() may itself fill a null presetName before this lookup runs.
         NamedFlag preset = visible.findByTitle(this.getPresetName());
         if (preset == null) {
            this.presetName = pickPreset(visible).name;
         }

      }
   }

   /**
    * Returns a new list on each call that holds only the active presets, ordered by SortComparator
    * built with this settings object; the stored presets list is not reordered.
    */
   public final AnnotationList getVisiblePresets() {
      AnnotationList list = new AnnotationList();
      int size = this.presets.size();

      for(int i = 0; i < size; ++i) {
         NamedFlag np = (NamedFlag)this.presets.get(i);
         if (np.active) {
            list.add(np);
         }
      }

      // The comparator receives this object, so its ordering may depend on the current settings.
      list.sort(new SortComparator(this));
      return list;
   }

   /**
    * Lazily creates the extras list, so callers always receive a non-null list they can add to.
    */
   public final PlacementList getExtras() {
      if (this.extras == null) {
         this.extras = new PlacementList();
      }

      return this.extras;
   }

   /**
    * Builds a rule for the selector, either a new empty one or one constructed from the style
    * sheet's rule, and sets its font-family to the current font's family, or "system" when no
    * current font is found.
    */
   public final CssRule getDefinedStyle(String selector) {
      CssRule styleRule = this.styleSheet.findRule(selector);
      if (styleRule == null) {
         styleRule = new CssRule(selector);
      } else {
         styleRule = new CssRule(styleRule);
      }

      CurrentSelection cf = this.getCurrentFont();
      // getCurrentFont() returns null when the key in fontStore.cache has no entry in fontLookup,
      // which is what selects "system".
      styleRule.setDeclaration("font-family", cf != null ? cf.getFontFamily() : "system");
      return styleRule;
   }

   /**
    * Falls back in two steps when no name is stored: pickPreset() over the visible presets, then
    * the literal "Normal" when none are visible. The result is cached in presetName.
    */
   public final String getPresetName() {
      if (this.presetName == null) {
         AnnotationList visible = this.getVisiblePresets();
         NamedFlag preset = pickPreset(visible);
         this.presetName = preset != null ? preset.name : "Normal";
      }

      return this.presetName;
   }

   /**
    * The current font key is read from fontStore's cache field and cast to String, so that field
    * must hold a String or null.
    */
   public final CurrentSelection getCurrentFont() {
      String fontKey = (String)this.fontStore.cache;
      return this.fontLookup.findByKey(fontKey);
   }

   /**
    * Fills the settings list with defaults the first time it is found empty, then returns it. A
    * null settingsMap is returned as null with nothing filled.
    */
   public final SettingsList getSettings() {
      // The fill runs again on a later call whenever the list is empty, for example if no default
      // row matched the mode.
      if (this.settingsMap != null && this.settingsMap.isEmpty() && !this.defaultsLoading) {
         this.defaultsLoading = true;
         String actions = DefaultSettings.toolbarActions;
         // This nested call returns settingsMap unchanged because defaultsLoading is already true,
         // so the recursion stops after one level.
         SettingsList settings = this.getSettings();
         boolean isRabMode = this.readingMode == ViewMode.RAB;

         // rows flagged "S" apply outside RAB mode, rows flagged "R" within it
         for(int i = 0; i < DefaultSettings.settingDefaults.length; ++i) {
            String flags = DefaultSettings.settingDefaults[i][0];
            boolean hasLegacyFlag = flags.contains("S");
            boolean hasRabFlag = flags.contains("R");
            // With readingMode null, as before setReadingMode() is called, isRabMode is false and
            // "S" rows are taken.
            if (!isRabMode && hasLegacyFlag || isRabMode && hasRabFlag) {
               settings.addEntry(DefaultSettings.settingDefaults[i][1], DefaultSettings.settingDefaults[i][2]);
            }
         }

         // Cleared so that a later emptying of the list can trigger a fresh fill.
         this.defaultsLoading = false;
      }

      return this.settingsMap;
   }

   /**
    * The upper bound for all three text-size setters: the "text-size-max" setting parsed as an
    * int, or 60 when the entry is absent.
    */
   public final int getMaxTextSize() {
      SettingEntry s = this.getSettings().find("text-size-max");
      return s != null ? StringUtils.parseIntSafe(s.value) : 60;
   }

   /**
    * Gathers the selector's rule from three places and hands them to Stylesheet.merge: this style
    * sheet, the book's default font settings, and, only when a document is given and its flags are
    * not enabled, that document's font settings. Each may be null.
    */
   public final CssRule mergeStyles(String selector, BookModel book, BookDocument mdd) {
      CssRule bookStyle = this.styleSheet.findRule(selector);
      CssRule defaultStyle = book.defaultStyle.getFontSettings().findRule(selector);
      CssRule localStyle = null;
      if (mdd != null && !mdd.flags.enabled) {
         localStyle = mdd.flags.getFontSettings().findRule(selector);
      }

      return Stylesheet.merge(bookStyle, defaultStyle, localStyle);
   }

   /**
    * The lower bound for all three text-size setters: "text-size-min" parsed as an int, or 10 when
    * absent.
    */
   public final int getMinTextSize() {
      SettingEntry s = this.getSettings().find("text-size-min");
      return s != null ? StringUtils.parseIntSafe(s.value) : 10;
   }

   /**
    * Reads one property from an existing rule and resolves it for the current preset; a null rule
    * gives "".
    */
   public final String getStyleProperty(CssRule rule, String property) {
      String presetName = this.getPresetName();
      return rule != null ? this.resolveStyleValue(((Declarations)rule.declarations).getValue(property), presetName) : "";
   }

   /**
    * Same resolution as getStyleProperty, but it looks the rule up by selector in this style
    * sheet; an unknown selector gives "".
    */
   public final String getStyleValue(String selector, String property) {
      String presetName = this.getPresetName();
      CssRule styleRule = this.styleSheet.findRule(selector);
      return styleRule != null ? this.resolveStyleValue(((Declarations)styleRule.declarations).getValue(property), presetName) : "";
   }

   /**
    * Integer form of a property, with 0 when the selector has no rule, so a missing rule and a
    * stored zero look the same.
    */
   public final int getStyleInt(String selector, String property) {
      CssRule styleRule = this.styleSheet.findRule(selector);
      return styleRule != null ? styleRule.getIntDeclaration(property) : 0;
   }

   /**
    * Returns the property text exactly as stored, with no preset or named-colour resolution; ""
    * when the selector has no rule.
    */
   public final String getRawStyleValue(String selector, String property) {
      CssRule styleRule = this.styleSheet.findRule(selector);
      return styleRule != null ? ((Declarations)styleRule.declarations).getValue(property) : "";
   }

   /**
    * Maps the "video-storage-location" setting to a StorageLocation through its BY_VALUE table; an
    * absent, empty or unknown value gives APP_SPECIFIC.
    */
   public final StorageLocation getVideoStorage() {
      String videoStorageKey = this.getSettings().getString("video-storage-location", "");
      StorageLocation storage = videoStorageKey != null ? (StorageLocation)StorageLocation.BY_VALUE.get(videoStorageKey) : null;
      return storage != null ? storage : StorageLocation.APP_SPECIFIC;
   }

   /**
    * Resolved through resolveStyleValue, so a registry name or colour word on the "ui.background"
    * rule comes back as a "#" colour, or "" when it cannot be resolved.
    */
   public final String getBackgroundColor() {
      return this.getStyleValue("ui.background", "background-color");
   }

   public final boolean hasExtras() {
      return this.extras != null && !this.extras.isEmpty();
   }

   /**
    * Reads a switch from disabledFeatures with false as the default, so unknown feature names
    * count as enabled.
    */
   public final boolean isFeatureDisabled(String feature) {
      if (this.disabledFeatures == null) {
         this.disabledFeatures = new MarkupStyleMap();
      }

      return this.disabledFeatures.getBoolean(feature, false);
   }

   /**
    * Resets this object to its built-in defaults by replacing every collection with a fresh one.
    * Rows are chosen by notRabMode, so setReadingMode() must be called beforehand for RAB rows to
    * be chosen.
    */
   public final void initialize() {
      this.fontRegistry = new LanguageList(1);
      this.presets = new AnnotationList();
      this.searchText = "";
      UserPageStyles accessSettings = new UserPageStyles();
      accessSettings.mode = AccessMode.ANY_DEVICE;
      accessSettings.pageElement = new AnnotationList();
      accessSettings.host = new SettingsList();
      accessSettings.settings = new LanguageList(0);
      accessSettings.styleSheet = new Stylesheet();
      accessSettings.footerElement = new AnnotationList();
      // The access code length is stored as the text "8" because host entries are strings.
      accessSettings.host.addEntry("access-code-length", Integer.toString(8));
      accessSettings.host.addEntry("access-code-algorithm", "D");
      accessSettings.host.setBoolean("require-internet", false);
      accessSettings.host.addEntry("calc-code", "");
      accessSettings.host.addEntry("game-access-sequence", "");
      accessSettings.host.setBoolean("relock-on-background", true);
      accessSettings.applyStyles();
      this.accessSettings = accessSettings;
      this.navigationState = new ShareState();
      // The lock starts as license type NONE, already marked expired, with a 30-day span and an
      // empty key.
      LicenseInfo lockSettings = new LicenseInfo();
      lockSettings.type = LicenseType.NONE;
      lockSettings.expired = true;
      lockSettings.days = 30;
      lockSettings.licenseKey = "";
      this.lockSettings = lockSettings;
      FontFaceList speechSettings = new FontFaceList();
      FeatureFlags features = new FeatureFlags();
      features.enabled = false;
      speechSettings.name = features;
      this.speechSettings = speechSettings;
      // Both sizes start at 17 without clamping; landscape is set again near the end of this
      // method through its clamping setter.
      this.fontSize = 17;
      this.landscapeTextSize = 17;
      this.maxLineWidth = 120;
      this.fallbackFonts = new AnnotationList();
      this.deferredItems = new AnnotationList();
      this.styleDefinitions = new MenuItemList();
      this.styleOverrides = new MenuItemList();
      this.settingsMap = new SettingsList();
      this.pageSizing = new SettingsHolder(0);
      this.assetNames = new AnnotationList();
      this.assetNames.addTag("launcher");
      this.assetNames.addTag("notification");
      this.assetNames.addTag("splash");
      this.assetNames.addTag("ios-launcher");
      this.assetNames.addTag("ios-splash");
      this.assetNames.addTag("illustration");
      this.assetNames.addTag("border");
      this.assetNames.addTag("drawer");
      // Left null so that getExtras() creates it on first use and hasExtras() reports false until
      // then.
      this.extras = null;
      this.bookmarks = new TaggedCallback(21);
      this.inputButtons = new AnnotationList();
      RecycleDispatcher analytics = new RecycleDispatcher();
      analytics.enabled = false;
      analytics.handler = new AnnotationList();
      this.analytics = analytics;
      this.rules = new ResourceList(1);
      // fontOptions and selectedFonts are left null here, so readers of these fields must handle
      // null.
      this.selectedFonts = null;
      this.styleSheet = new Stylesheet();
      this.fontLookup = new IndexedList();
      this.fontStore = new LanguageList(0);
      this.featureFlags = new MarkupStyleMap();
      // The book pane mode and the first pane share SINGLE_PANE; the second pane is linked and
      // sized 60 in both orientations; the third uses VERSE_BY_VERSE.
      this.paneMode = PaneMode.SINGLE_PANE;
      PaneList panes = new PaneList();
      panes.book = this.paneMode;
      panes.add(new Pane(this.paneMode));
      Pane secondPane = new Pane(PaneMode.TWO_PANE);
      secondPane.settings.setBoolean("link", true);
      secondPane.settings.setInt(60, "size-portrait");
      secondPane.settings.setInt(60, "size-landscape");
      panes.add(secondPane);
      panes.add(new Pane(PaneMode.VERSE_BY_VERSE));
      this.panelModes = panes;
      // Each entry maps a marker name to a style kind (paragraph, character or none) and the set
      // of marker types it belongs to; names ending in "#" are stored with that character as
      // written.
      MarkupStyleMap markupStyles = new MarkupStyleMap();
      markupStyles.addEntry("id", StyleType.NONE, EnumSet.of(MarkerType.ID));
      markupStyles.addEntry("h", StyleType.NONE, EnumSet.of(MarkerType.BOOK_HEADER));
      markupStyles.addEntry("h#", StyleType.NONE, EnumSet.of(MarkerType.BOOK_HEADER));
      markupStyles.addEntry("toc1", StyleType.NONE, EnumSet.of(MarkerType.BOOK_HEADER));
      markupStyles.addEntry("toc2", StyleType.NONE, EnumSet.of(MarkerType.BOOK_HEADER));
      markupStyles.addEntry("toc3", StyleType.NONE, EnumSet.of(MarkerType.BOOK_HEADER));
      markupStyles.addEntry("mt", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.MAJOR_TITLE));
      markupStyles.addEntry("mt#", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.MAJOR_TITLE));
      markupStyles.addEntry("st", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.MAJOR_TITLE));
      markupStyles.addEntry("mte", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.MAJOR_TITLE, MarkerType.ENDING));
      markupStyles.addEntry("mte#", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.MAJOR_TITLE, MarkerType.ENDING));
      markupStyles.addEntry("ip", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH, MarkerType.INTRODUCTION));
      markupStyles.addEntry("ipi", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH, MarkerType.INTRODUCTION));
      markupStyles.addEntry("im", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH, MarkerType.INTRODUCTION));
      markupStyles.addEntry("imi", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH, MarkerType.INTRODUCTION));
      markupStyles.addEntry("ipq", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH, MarkerType.INTRODUCTION));
      markupStyles.addEntry("imq", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH, MarkerType.INTRODUCTION));
      markupStyles.addEntry("ipr", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH, MarkerType.INTRODUCTION));
      markupStyles.addEntry("iot", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH, MarkerType.INTRODUCTION));
      markupStyles.addEntry("io", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH, MarkerType.INTRODUCTION));
      markupStyles.addEntry("io#", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH, MarkerType.INTRODUCTION));
      markupStyles.addEntry("iex", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH, MarkerType.INTRODUCTION));
      markupStyles.addEntry("imt", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.SECTION_HEADING, MarkerType.INTRODUCTION));
      markupStyles.addEntry("imt#", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.SECTION_HEADING, MarkerType.INTRODUCTION));
      markupStyles.addEntry("is", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.SECTION_HEADING, MarkerType.INTRODUCTION));
      markupStyles.addEntry("is#", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.SECTION_HEADING, MarkerType.INTRODUCTION));
      markupStyles.addEntry("imte", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.SECTION_HEADING, MarkerType.INTRODUCTION, MarkerType.ENDING));
      markupStyles.addEntry("imte#", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.SECTION_HEADING, MarkerType.INTRODUCTION, MarkerType.ENDING));
      markupStyles.addEntry("ili", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.LIST, MarkerType.INTRODUCTION));
      markupStyles.addEntry("ili#", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.LIST, MarkerType.INTRODUCTION));
      markupStyles.addEntry("iq", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.POETRY, MarkerType.INTRODUCTION));
      markupStyles.addEntry("iq#", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.POETRY, MarkerType.INTRODUCTION));
      markupStyles.addEntry("iqc", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.POETRY, MarkerType.INTRODUCTION));
      markupStyles.addEntry("iqr", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.POETRY, MarkerType.INTRODUCTION));
      markupStyles.addEntry("ior", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.INTRODUCTION, MarkerType.REFERENCE, MarkerType.INLINE));
      markupStyles.addEntry("p", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH));
      markupStyles.addEntry("m", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH));
      markupStyles.addEntry("po", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH));
      markupStyles.addEntry("lit", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH));
      markupStyles.addEntry("pc", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH));
      markupStyles.addEntry("cls", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH));
      markupStyles.addEntry("pmo", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH));
      markupStyles.addEntry("pm", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH));
      markupStyles.addEntry("pmc", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH));
      markupStyles.addEntry("pmr", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH));
      markupStyles.addEntry("pr", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH));
      markupStyles.addEntry("pi", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH));
      markupStyles.addEntry("pi1", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH));
      markupStyles.addEntry("pi2", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH));
      markupStyles.addEntry("mi", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH));
      markupStyles.addEntry("ms", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.SECTION_HEADING));
      markupStyles.addEntry("ms#", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.SECTION_HEADING));
      markupStyles.addEntry("mr", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.SECTION_HEADING, MarkerType.REFERENCE));
      markupStyles.addEntry("s", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.SECTION_HEADING));
      markupStyles.addEntry("s#", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.SECTION_HEADING));
      markupStyles.addEntry("sr", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.SECTION_HEADING));
      markupStyles.addEntry("r", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.SECTION_HEADING, MarkerType.REFERENCE));
      markupStyles.addEntry("rq", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.INLINE, MarkerType.REFERENCE));
      markupStyles.addEntry("d", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.SECTION_HEADING));
      markupStyles.addEntry("sp", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.SECTION_HEADING));
      markupStyles.addEntry("lh", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH));
      markupStyles.addEntry("li", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.LIST));
      markupStyles.addEntry("li#", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.LIST));
      markupStyles.addEntry("lf", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.PARAGRAPH));
      markupStyles.addEntry("q", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.POETRY));
      markupStyles.addEntry("q#", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.POETRY));
      markupStyles.addEntry("qc", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.POETRY));
      markupStyles.addEntry("qr", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.POETRY));
      markupStyles.addEntry("qa", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.POETRY));
      markupStyles.addEntry("qm", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.POETRY));
      markupStyles.addEntry("qm#", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.POETRY));
      markupStyles.addEntry("qd", StyleType.PARAGRAPH_STYLE, EnumSet.of(MarkerType.POETRY));
      markupStyles.addEntry("qac", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.INLINE));
      markupStyles.addEntry("qs", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.SPECIAL_TEXT, MarkerType.INLINE));
      markupStyles.addEntry("rem", StyleType.NONE, EnumSet.of(MarkerType.COMMENT));
      markupStyles.addEntry("sts", StyleType.NONE, EnumSet.of(MarkerType.COMMENT));
      markupStyles.addEntry("usfm", StyleType.NONE, EnumSet.of(MarkerType.COMMENT));
      markupStyles.addEntry("ide", StyleType.NONE, EnumSet.of(MarkerType.COMMENT));
      markupStyles.addEntry("restore", StyleType.NONE, EnumSet.of(MarkerType.COMMENT));
      markupStyles.addEntry("periph", StyleType.NONE, EnumSet.of(MarkerType.COMMENT));
      markupStyles.addEntry("b", StyleType.NONE, EnumSet.of(MarkerType.BLANK_LINE));
      markupStyles.addEntry("ib", StyleType.NONE, EnumSet.of(MarkerType.BLANK_LINE, MarkerType.INTRODUCTION));
      markupStyles.addEntry("sd", StyleType.NONE, EnumSet.of(MarkerType.BLANK_LINE));
      markupStyles.addEntry("sd#", StyleType.NONE, EnumSet.of(MarkerType.BLANK_LINE));
      markupStyles.addEntry("c", StyleType.NONE, EnumSet.of(MarkerType.CHAPTER_NUMBER));
      markupStyles.addEntry("v", StyleType.NONE, EnumSet.of(MarkerType.VERSE_NUMBER));
      markupStyles.addEntry("va", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.CHARACTER_STYLING, MarkerType.INLINE));
      markupStyles.addEntry("cp", StyleType.NONE, EnumSet.of(MarkerType.CHAPTER_CHARACTER));
      markupStyles.addEntry("cl", StyleType.NONE, EnumSet.of(MarkerType.CHAPTER_LABEL));
      markupStyles.addEntry("f", StyleType.NONE, EnumSet.of(MarkerType.FOOTNOTE, MarkerType.INLINE));
      markupStyles.addEntry("fe", StyleType.NONE, EnumSet.of(MarkerType.FOOTNOTE, MarkerType.INLINE));
      markupStyles.addEntry("fr", StyleType.NONE, EnumSet.of(MarkerType.FOOTNOTE, MarkerType.INLINE));
      markupStyles.addEntry("fk", StyleType.NONE, EnumSet.of(MarkerType.FOOTNOTE, MarkerType.INLINE));
      markupStyles.addEntry("fq", StyleType.NONE, EnumSet.of(MarkerType.FOOTNOTE, MarkerType.INLINE));
      markupStyles.addEntry("fqa", StyleType.NONE, EnumSet.of(MarkerType.FOOTNOTE, MarkerType.INLINE));
      markupStyles.addEntry("fl", StyleType.NONE, EnumSet.of(MarkerType.FOOTNOTE, MarkerType.INLINE));
      markupStyles.addEntry("fp", StyleType.NONE, EnumSet.of(MarkerType.FOOTNOTE, MarkerType.INLINE));
      markupStyles.addEntry("fv", StyleType.NONE, EnumSet.of(MarkerType.FOOTNOTE, MarkerType.INLINE));
      markupStyles.addEntry("ft", StyleType.NONE, EnumSet.of(MarkerType.FOOTNOTE, MarkerType.INLINE));
      markupStyles.addEntry("fdc", StyleType.NONE, EnumSet.of(MarkerType.FOOTNOTE, MarkerType.INLINE));
      markupStyles.addEntry("fm", StyleType.NONE, EnumSet.of(MarkerType.FOOTNOTE, MarkerType.INLINE));
      markupStyles.addEntry("fw", StyleType.NONE, EnumSet.of(MarkerType.FOOTNOTE, MarkerType.INLINE));
      markupStyles.addEntry("x", StyleType.NONE, EnumSet.of(MarkerType.CROSS_REF, MarkerType.INLINE));
      markupStyles.addEntry("xo", StyleType.NONE, EnumSet.of(MarkerType.CROSS_REF, MarkerType.INLINE));
      markupStyles.addEntry("xk", StyleType.NONE, EnumSet.of(MarkerType.CROSS_REF, MarkerType.INLINE));
      markupStyles.addEntry("xq", StyleType.NONE, EnumSet.of(MarkerType.CROSS_REF, MarkerType.INLINE));
      markupStyles.addEntry("xt", StyleType.NONE, EnumSet.of(MarkerType.CROSS_REF, MarkerType.INLINE));
      markupStyles.addEntry("xta", StyleType.NONE, EnumSet.of(MarkerType.CROSS_REF, MarkerType.INLINE));
      markupStyles.addEntry("xot", StyleType.NONE, EnumSet.of(MarkerType.CROSS_REF, MarkerType.INLINE));
      markupStyles.addEntry("xnt", StyleType.NONE, EnumSet.of(MarkerType.CROSS_REF, MarkerType.INLINE));
      markupStyles.addEntry("xdc", StyleType.NONE, EnumSet.of(MarkerType.CROSS_REF, MarkerType.INLINE));
      markupStyles.addEntry("ef", StyleType.NONE, EnumSet.of(MarkerType.FOOTNOTE, MarkerType.INLINE));
      markupStyles.addEntry("ex", StyleType.NONE, EnumSet.of(MarkerType.CROSS_REF, MarkerType.INLINE));
      markupStyles.addEntry("esb", StyleType.NONE, EnumSet.of(MarkerType.SIDEBAR));
      markupStyles.addEntry("esbe", StyleType.NONE, EnumSet.of(MarkerType.SIDEBAR));
      markupStyles.addEntry("jmp", StyleType.NONE, EnumSet.of(MarkerType.LINK, MarkerType.INLINE));
      markupStyles.addEntry("w", StyleType.NONE, EnumSet.of(MarkerType.GLOSSARY, MarkerType.INLINE));
      markupStyles.addEntry("rb", StyleType.NONE, EnumSet.of(MarkerType.RUBY, MarkerType.INLINE));
      markupStyles.addEntry("fig", StyleType.NONE, EnumSet.of(MarkerType.ILLUSTRATION, MarkerType.INLINE));
      markupStyles.addEntry("add", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.SPECIAL_TEXT, MarkerType.INLINE));
      markupStyles.addEntry("bk", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.SPECIAL_TEXT, MarkerType.INLINE));
      markupStyles.addEntry("dc", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.SPECIAL_TEXT, MarkerType.INLINE));
      markupStyles.addEntry("k", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.SPECIAL_TEXT, MarkerType.INLINE));
      markupStyles.addEntry("nd", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.SPECIAL_TEXT, MarkerType.INLINE));
      markupStyles.addEntry("ord", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.SPECIAL_TEXT, MarkerType.INLINE));
      markupStyles.addEntry("pn", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.SPECIAL_TEXT, MarkerType.INLINE));
      markupStyles.addEntry("png", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.SPECIAL_TEXT, MarkerType.INLINE));
      markupStyles.addEntry("qt", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.SPECIAL_TEXT, MarkerType.INLINE));
      markupStyles.addEntry("sig", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.SPECIAL_TEXT, MarkerType.INLINE));
      markupStyles.addEntry("sls", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.SPECIAL_TEXT, MarkerType.INLINE));
      markupStyles.addEntry("tl", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.SPECIAL_TEXT, MarkerType.INLINE));
      markupStyles.addEntry("vp", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.SPECIAL_TEXT, MarkerType.INLINE));
      markupStyles.addEntry("wj", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.SPECIAL_TEXT, MarkerType.INLINE));
      markupStyles.addEntry("wg", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.SPECIAL_TEXT, MarkerType.INLINE));
      markupStyles.addEntry("wh", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.SPECIAL_TEXT, MarkerType.INLINE));
      markupStyles.addEntry("wa", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.SPECIAL_TEXT, MarkerType.INLINE));
      markupStyles.addEntry("em", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.CHARACTER_STYLING, MarkerType.INLINE));
      markupStyles.addEntry("bd", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.CHARACTER_STYLING, MarkerType.INLINE));
      markupStyles.addEntry("it", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.CHARACTER_STYLING, MarkerType.INLINE));
      markupStyles.addEntry("bdit", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.CHARACTER_STYLING, MarkerType.INLINE));
      markupStyles.addEntry("no", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.CHARACTER_STYLING, MarkerType.INLINE));
      markupStyles.addEntry("sc", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.CHARACTER_STYLING, MarkerType.INLINE));
      markupStyles.addEntry("sup", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.CHARACTER_STYLING, MarkerType.INLINE));
      markupStyles.addEntry("ul", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.CHARACTER_STYLING, MarkerType.INLINE));
      markupStyles.addEntry("tr", StyleType.NONE, EnumSet.of(MarkerType.TABLE));
      markupStyles.addEntry("th#", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.TABLE, MarkerType.INLINE));
      markupStyles.addEntry("thr#", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.TABLE, MarkerType.INLINE));
      markupStyles.addEntry("tc#", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.TABLE, MarkerType.INLINE));
      markupStyles.addEntry("tcr#", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.TABLE, MarkerType.INLINE));
      markupStyles.addEntry("tc#-#", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.TABLE, MarkerType.INLINE));
      markupStyles.addEntry("tcr#-#", StyleType.CHARACTER_STYLE, EnumSet.of(MarkerType.TABLE, MarkerType.INLINE));
      markupStyles.addEntry("zhr", StyleType.NONE, EnumSet.of(MarkerType.HORIZONTAL_LINE));
      markupStyles.addEntry("zbr", StyleType.NONE, EnumSet.of(MarkerType.INLINE));
      markupStyles.addEntry("zs", StyleType.NONE, EnumSet.of(MarkerType.INVISIBLE));
      markupStyles.addEntry("zon#", StyleType.NONE, EnumSet.of(MarkerType.LIST_ITEM_SETTINGS));
      markupStyles.addEntry("zoli", StyleType.NONE, EnumSet.of(MarkerType.LIST_ITEM));
      markupStyles.addEntry("zoli#", StyleType.NONE, EnumSet.of(MarkerType.LIST_ITEM));
      markupStyles.addEntry("zuli", StyleType.NONE, EnumSet.of(MarkerType.LIST_ITEM));
      markupStyles.addEntry("zuli#", StyleType.NONE, EnumSet.of(MarkerType.LIST_ITEM));
      markupStyles.addEntry("zblock", StyleType.NONE, EnumSet.of(MarkerType.BLOCK));
      markupStyles.addEntry("zblock#", StyleType.NONE, EnumSet.of(MarkerType.BLOCK));
      markupStyles.addEntry("zblocke", StyleType.NONE, EnumSet.of(MarkerType.BLOCK));
      markupStyles.addEntry("page", StyleType.NONE, EnumSet.of(MarkerType.STORY));
      markupStyles.addEntry("img", StyleType.NONE, EnumSet.of(MarkerType.STORY));
      markupStyles.addEntry("imgms", StyleType.NONE, EnumSet.of(MarkerType.STORY));
      markupStyles.addEntry("imgme", StyleType.NONE, EnumSet.of(MarkerType.STORY));
      markupStyles.addEntry("quiz", StyleType.NONE, EnumSet.of(MarkerType.QUIZ));
      markupStyles.addEntry("notes", StyleType.NONE, EnumSet.of(MarkerType.NOTES));
      markupStyles.addEntry("video", StyleType.NONE, EnumSet.of(MarkerType.VIDEO));
      // The map replaces any previous tagRules as a whole.
      this.tagRules = markupStyles;
      // This setter calls getSettings(), which at this point finds the freshly created settings
      // list empty and fills it with defaults for the current readingMode before clamping 20 into
      // the min/max range.
      this.setLandscapeTextSize(20);

      // rows flagged "S" apply outside RAB mode, rows flagged "R" within it
      for(int i = 0; i < BaseReaderFragment.entries.length; ++i) {
         String[][] entries = BaseReaderFragment.entries;
         String fl = entries[i][0];
         // This uses notRabMode, while getSettings() tests readingMode; the two agree only after
         // setReadingMode() has run.
         if (this.notRabMode && fl.contains("S") || !this.notRabMode && fl.contains("R")) {
            String scope = entries[i][1];
            EnumSet<Scope> ss = EnumSet.noneOf(Scope.class);
            if (scope.contains("A")) {
               ss.add(Scope.APP_LEVEL);
            }

            if (scope.contains("C")) {
               ss.add(Scope.BOOK_COLLECTION_LEVEL);
            }

            if (scope.contains("B")) {
               ss.add(Scope.BOOK_LEVEL);
            }

            // Row layout as read here: flags, scope letters, origin type, style name, keyword and
            // declaration text.
            String[] row = entries[i];
            String type = row[2];
            String styleName = row[3];
            String keyword = row[4];
            String declarations = row[5];
            CssRule rule;
            // A named rule already in the sheet has its declarations cleared and reparsed from the
            // row, so the row replaces the old values rather than merging with them; an unknown
            // name is added as a new rule.
            if (StringUtils.isNotBlank(styleName)) {
               rule = this.styleSheet.findRule(styleName);
               if (rule != null) {
                  Declarations decl = (Declarations)rule.declarations;
                  decl.clear();
                  // The first pattern splits "name:value;" pairs, with names made of letters and
                  // hyphens; the second matches a content declaration whose single-quoted value
                  // may contain escaped quotes.
                  decl.parse(declarations, Pattern.compile("((?:[a-zA-Z]|-)+):(.*?)(?:;|$)", 0),
                          Pattern.compile("content\\s*:\\s*'(\\\\'|[^'])*?'"));
               } else {
                  rule = this.styleSheet.addRule(styleName, keyword, declarations, type);
               }

               rule.enabled = true;
            } else {
               // A row with a blank style name becomes an unnamed rule whose scope is the row's
               // keyword; each such row adds another rule, since there is no name to find it
               // again.
               rule = new CssRule("");
               rule.scope = keyword;
               rule.enabled = true;
               this.styleSheet.add(rule);
            }

            // Records which row type produced the rule, overwriting the origin of a reused rule.
            rule.origin = type;
         }
      }

      // Applies the first 40 dialog styles with the same replace-or-add logic, so
      // DialogStyles.STYLES must hold at least 40 rows; here the rows have three columns and each
      // rule's origin is "text".
      for(int i = 0; i < 40; ++i) {
         String[] style = DialogStyles.STYLES[i];
         EnumSet.noneOf(Scope.class).add(Scope.APP_LEVEL);
         String styleName = style[0];
         String keyword = style[1];
         String declarations = style[2];
         CssRule rule;
         if (StringUtils.isNotBlank(styleName)) {
            rule = this.styleSheet.findRule(styleName);
            if (rule != null) {
               Declarations decl = (Declarations)rule.declarations;
               decl.clear();
               decl.parse(declarations, Pattern.compile("((?:[a-zA-Z]|-)+):(.*?)(?:;|$)", 0),
                       Pattern.compile("content\\s*:\\s*'(\\\\'|[^'])*?'"));
            } else {
               rule = this.styleSheet.addRule(styleName, keyword, declarations, "text");
            }

            rule.enabled = true;
         } else {
            rule = new CssRule("");
            rule.scope = keyword;
            rule.enabled = true;
            this.styleSheet.add(rule);
         }

         rule.origin = "text";
      }

      // Only "Normal" is switched on among the six theme flags; the colour registry is then
      // applied for the current state.
      this.themes = new LanguageList(1);
      ThemeUtils.setFlag(this, "Normal", true);
      ThemeUtils.setFlag(this, "Sepia", false);
      ThemeUtils.setFlag(this, "Dark", false);
      ThemeUtils.setFlag(this, "Sage", false);
      ThemeUtils.setFlag(this, "Rose", false);
      ThemeUtils.setFlag(this, "Charcoal", false);
      ThemeColors.applyTheme(this, this.fontRegistry);
      // Filled from name/value pairs; an entry repeated in the table is passed to addEntry again
      // rather than skipped.
      SettingsList defaults = this.defaults = new SettingsList();

      for(String[] d : DefaultSettings.epubTocDefaults) {
         defaults.addEntry(d[0], d[1]);
      }

      // These two tags are added after the eight added earlier, so assetNames ends with ten tags
      // in that order.
      this.assetNames.addTag("background");
      this.assetNames.addTag("watermark");
      this.bookLayout = new ContentsRegistry(5);

      for(int i = 0; i < LayoutRenderer.rows.length; ++i) {
         String[] row = LayoutRenderer.rows[i];
         String searchNames = row[0];
         // Same "S"/"R" row choice as above; each selected row becomes a translation group named
         // by column 1, added to fontStore's list and its byName index, with column 2 as the
         // English text.
         if (this.notRabMode && searchNames.contains("S") || !this.notRabMode && searchNames.contains("R")) {
            LanguageList fontStore = this.fontStore;
            String name = row[1];
            TranslationGroup group = new TranslationGroup(name);
            fontStore.add(group);
            // The list and its name index are updated together so that lookups by name find the
            // group.
            fontStore.byName.put(name, group);
            String text = row[2];
            group.translations.addTranslation("en", text);
         }
      }

      this.fontOptions = null;
   }

   /**
    * Dark or light is decided by the preset name alone, through ThemeUtils.
    */
   public final boolean isNightTheme() {
      return ThemeUtils.isDarkTheme(this.getPresetName());
   }

   /**
    * Quiz audio is on unless the "quiz-audio" flag is explicitly set false.
    */
   public final boolean isQuizAudioEnabled() {
      return this.featureFlags.getBoolean("quiz-audio", true);
   }

   /**
    * Text can be adjusted when either slider setting is on or more than one preset is visible to
    * choose from.
    */
   public final boolean hasAdjustableText() {
      ArrayList presets = this.getVisiblePresets();
      return this.settingsMap.getBoolean("text-font-size-slider") || this.settingsMap.getBoolean("text-line-height-slider") || presets.size() > 1;
   }

   /**
    * Turns a style value into a "#" colour for the given preset. A blank value is returned as is;
    * a "#" value is kept. Any other value is first looked up as a registry name, whose per-preset
    * value is followed recursively while it is neither a "#" colour nor the same name. What
    * remains is matched against the 140 named colours, ignoring case. An unmatched value becomes
    * "".
    */
   public final String resolveStyleValue(String value, String presetName) {
      if (StringUtils.isNotBlank(value)) {
         if (!value.startsWith("#")) {
            KeyValueList kv = this.fontRegistry.findLanguage(value);
            if (kv != null) {
               String replacement = kv.getValue(presetName);
               // For example, if "Accent" maps to "Highlight" under the preset and "Highlight"
               // maps to "#AA3300", the recursion returns "#AA3300"; a name that maps to itself
               // stops here and goes on to the named-colour check.
               if (!replacement.startsWith("#") && !replacement.equals(value)) {
                  value = this.resolveStyleValue(replacement, presetName);
               } else {
                  value = replacement;
               }
            }
         }

         if (!value.startsWith("#")) {
            String[][] namedColors = Clock.namedColors;

            // Exactly 140 rows are read, so Clock.namedColors must hold at least that many; the
            // first row whose name matches, ignoring case, wins.
            for(int i = 0; i < 140; ++i) {
               String[] c = namedColors[i];
               if (c[0].equalsIgnoreCase(value)) {
                  return c[1];
               }
            }

            // Any value that is neither a "#" colour nor a known colour name resolves to "", the
            // same result as a missing rule.
            value = "";
         }
      }

      return value;
   }

   /**
    * Same clamp as the landscape and font size setters: above the "text-size-max" value it becomes
    * that value, below "text-size-min" it becomes the minimum, with the minimum checked last.
    */
   public final void setPortraitTextSize(int portraitTextSize) {
      this.portraitTextSize = portraitTextSize;
      if (portraitTextSize > this.getMaxTextSize()) {
         this.portraitTextSize = this.getMaxTextSize();
      }

      if (this.portraitTextSize < this.getMinTextSize()) {
         this.portraitTextSize = this.getMinTextSize();
      }

   }

   /**
    * Clamps the general font size like the other two size setters; with the default bounds, 8
    * becomes 10 and 90 becomes 60.
    */
   public final void setFontSize(int fontSize) {
      this.fontSize = fontSize;
      if (fontSize > this.getMaxTextSize()) {
         this.fontSize = this.getMaxTextSize();
      }

      if (this.fontSize < this.getMinTextSize()) {
         this.fontSize = this.getMinTextSize();
      }

   }

   /**
    * The theme's text colour for the current preset (the "TextColor" entry of the colour registry).
    */
   public final String getTextColor() {
      return this.fontRegistry.getString("TextColor", this.getPresetName());
   }

   /**
    * On when the book and chapter selectors (in the toolbar and in the book popup) are drawn as an
    * HTML page in a web view; off for the plain native views.
    */
   public final app.fonts.FeatureFlags selectorWebView = new app.fonts.FeatureFlags();

   /** The keys of the app's configured keyboards (KeyboardEntry items), in configuration order. */
   public final java.util.ArrayList keyboardEntries = new java.util.ArrayList();

   /** The reader's text size button is shown unless the app turns it off. */
   public final boolean showTextSizeButton() {
      // A key that is present with a false value hides the button; the hasKey test makes an absent
      // key count as shown.
      return this.getSettings().getBoolean("show-text-size-button") || !this.getSettings().hasKey("show-text-size-button");
   }

   /**
    * Whether pictures may be shown with the text: only the "display-images-in-bible-text" value
    * of PlayButtonSize.HIDDEN turns them off; an unknown value leaves them on, as in
    * HtmlRenderer's verse images.
    */
   public final boolean areImagesEnabled() {
      String raw = this.getSettings().getString("display-images-in-bible-text", "normal");
      // A null setting and an unknown value both give a null lookup, which is not HIDDEN, so
      // images stay on.
      PlayButtonSize imageSetting = raw != null ? (PlayButtonSize) PlayButtonSize.byValue.get(raw) : null;
      return imageSetting != PlayButtonSize.HIDDEN;
   }
}
