/*
 * Builds the settings screen as an ordered list of form fields, decides whether an audio or video
 * resource should be streamed, expands %code% placeholders in text, and lists the files of an
 * asset folder as documents. Most methods cast this object to ReaderSession and read its
 * readerSettings, books and videos, so they only work when the instance is a ReaderSession.
 * getFields fills the settings field on its first call and returns that same list afterwards, with
 * entries in the order the blocks add them. loadAssetFiles fills assetFiles and documents side by
 * side, one entry in each per file name.
 */
package app.settings;

import app.notes.SectionList;

import app.reader.RecycleDispatcher;

import app.captions.CachePolicy;
import app.captions.DirectionSetting;
import app.captions.InstallLocation;
import app.captions.MediaItem2;
import app.captions.MediaType2;
import app.captions.OrderedMap;
import app.captions.PreloadMode;
import app.captions.ResourceEntry;
import app.captions.ResourceType;
import app.captions.SettingsList;
import app.captions.StorageLocation;
import app.captions.TextDirection;
import app.captions.TranslationList;
import app.captions.UpdateMode;
import app.captions.DownloadPolicy;

import app.pool.TypedDispatcher;

import app.annotations.AnnotationList;

import app.reader2.BookModel;
import app.reader2.ReaderSession;

import app.media4.SourceList;

import app.settings2.PlayButtonSize;
import app.settings2.ReaderSettings;

import app.util3.StringUtils;

import fields.FieldType;
import fields.FormField;

import app.selection.CurrentSelection;

import app.captions.Cell;

import com.bumptech.glide.manager.s;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Settings provider for the application.
// Exports the settings as an ordered list of setting entry definitions.
public abstract class SettingsProvider {

  // ==========================
  // === Accessor Methods ===
  // ==========================
  
  public final String getDefaultValue() {
    // An empty values list gives "" without a lookup; otherwise the text stored under the key
    // "default" is returned, and expandPlaceholders uses this result for %app-name%.
    return values.isEmpty() ? "" : values.getTextFor("default");
  }

  public final ResourceEntry findBook(MediaItem2 bookCode) {
    // A null argument returns null before the ReaderSession cast, so the cast only runs for a real
    // lookup, which searches the reader settings' rules by the item's typeCode.
    return bookCode != null ? ((ReaderSession)this).readerSettings.rules.findById(bookCode.typeCode) : null;
  }

  // ========================
  // === Public Methods ===
  // ========================  

  public final TypedDispatcher getCachedList() {
    // The constructor leaves cachedList null, so the first call creates the dispatcher and every
    // later call returns that same instance.
    if (cachedList == null) {
      TypedDispatcher list = new TypedDispatcher(11);
      HashMap updateModes = UpdateMode.BY_VALUE;
      HashMap cachePolicies = CachePolicy.BY_VALUE;
      new AnnotationList();
      new OrderedMap();
      cachedList = list;
    }

    return cachedList;
  }

  // Returns the settings, building them if needed.
  public final AnnotationList getFields() {
    // The list is built only while the field is null; later calls skip all the reads below and
    // return the stored list, so changes to the reader settings made after the first call are not
    // picked up unless settings is set back to null.
    if (this.settings == null) {

      this.settings = new AnnotationList();

      // This casts to ReaderSession, so getFields only works on instances that are
      // ReaderSession subclasses.
      ReaderSession pvm = (ReaderSession)this;
      ReaderSettings settings2 = pvm.readerSettings;
      SettingsList settings = settings2.getSettings();
      // notRabMode is part of the condition for most text, video, notification and navigation
      // entries, but not for the audio, daily reminder or interface entries.
      boolean notRabMode = settings2.notRabMode;

      // Clear the settings list.
      this.settings.clear();

      // === Verse Numbers ===
      boolean hasVN = settings2.isFeatureDisabled("has-verse-numbers");
      // Needs the settings-verse-numbers switch, notRabMode, and
      // isFeatureDisabled("has-verse-numbers") returning true; the same hasVN result also gates
      // verse layout, the three verse-of-the-day entries and verse selection.
      if (settings.getBoolean("settings-verse-numbers") && notRabMode && hasVN) { // settings-verse-numbers
        FormField vn = this.settings.addRange(FieldType.CHECKBOX);
        vn.label = "Settings_Category_Text_Display";
        vn.hint = "Settings_Verse_Numbers";
        vn.placeholder = "verse-numbers";
        vn.setChecked(settings.getBoolean("show-verse-numbers"));
      }

      // === Verse Layout ===
      if (settings.getBoolean("settings-verse-layout") && notRabMode && hasVN) {
        FormField vl = this.settings.addRange(FieldType.LIST);
        vl.label = "Settings_Category_Text_Display";
        vl.hint = "Settings_Verse_Layout";
        vl.placeholder = "verse-layout";
        // A missing verse-layout value becomes "", which matches neither option key.
        vl.value = settings.getString("verse-layout", "");
        
        final String[] choices = {
          "Settings_Verse_Layout_Paragraphs", 
          "Settings_Verse_Layout_One_Per_Line"
        };
        final String[] choiceValues = {
          "paragraphs", 
          "one-per-line"
        };

        // optionValues holds the label keys shown to the user and optionKeys the values stored, as
        // parallel arrays: index 0 pairs the paragraphs label with "paragraphs", index 1 the
        // one-per-line label with "one-per-line".
        vl.optionValues = choices;
        vl.optionKeys = choiceValues;
      }


      // === Show Border ===
      if (settings.getBoolean("settings-show-border") && settings2.hasExtras()) {
        FormField sb = this.settings.addRange(FieldType.CHECKBOX);
        sb.label = "Settings_Category_Text_Display";
        sb.hint = "Settings_Show_Border";
        sb.title = "Settings_Show_Border_Summary";
        sb.placeholder = "show-border";
        // The checked state comes from featureFlags rather than the settings list, and defaults to
        // true when border-enabled is absent.
        sb.setChecked(settings2.featureFlags.getBoolean("border-enabled", true));
      }

      // === Red Letters ===
      if (settings.getBoolean("settings-red-letters")) {
        // Both the settings-red-letters switch and wj-enabled must be true, and notRabMode must
        // hold, before the red letters entry is added.
        if (settings.getBoolean("wj-enabled") && notRabMode) {
          FormField rl = this.settings.addRange(FieldType.CHECKBOX);
          rl.label = "Settings_Category_Text_Display";
          rl.hint = "Settings_Red_Letters";
          rl.title = "Settings_Red_Letters_Summary";
          rl.placeholder = "red-letters";
          rl.setChecked(settings.getBoolean("show-red-letters"));
        }
      }

      // === Glossary Links ===
      if (settings.getBoolean("settings-glossary-links") && notRabMode) {
        boolean hasGlossaryWords = false;
        // The loop stops at the first book whose glossarySection is not null; an empty book list
        // leaves the flag false and no entry is added.
        for (BookModel book : pvm.books) {
          if (book.glossarySection() != null) {
            hasGlossaryWords = true;
            break;
          }
        }
        if (hasGlossaryWords) {
          FormField gl = this.settings.addRange(FieldType.CHECKBOX);
          gl.label = "Settings_Category_Text_Display";
          gl.hint = "Settings_Glossary_Words";
          gl.placeholder = "glossary-words";
          gl.setChecked(settings.getBoolean("show-glossary-words"));
        }
      }

      // === Display Images In Bible Text ===
      if (settings.getBoolean("settings-display-images-in-bible-text") && notRabMode) {
        AbstractCollection illustrations = settings2.assetNames.findTagByName("illustration");
        // The entry appears only when an illustration tag exists and holds at least one asset.
        if (illustrations != null && !illustrations.isEmpty()) {
          FormField dibt = this.settings.addRange(FieldType.LIST);
          dibt.label = "Settings_Category_Text_Display";
          dibt.hint = "Settings_Display_Images_In_Bible_Text";
          dibt.placeholder = "display-images-in-bible-text";
          PlayButtonSize hidden = PlayButtonSize.HIDDEN;
          // A missing value defaults to "normal", which is the first option key.
          dibt.value = settings.getString("display-images-in-bible-text", "normal");
          dibt.optionValues = new String[] { "Settings_Display_Images_Normal", "Settings_Display_Images_Hidden" };
          dibt.optionKeys = new String[] { "normal", "hidden" };
        }
      }

      // === Audio Highlight Phrase ===
      if (settings.getBoolean("settings-audio-highlight-phrase") && settings2.isFeatureDisabled("has-sync-audio")) {  // settings-audio-highlight-phrase
        FormField ns = this.settings.addRange(FieldType.CHECKBOX);
        ns.label = "Settings_Category_Audio";
        ns.hint = "Settings_Audio_Highlight_Phrase";
        ns.title = "Settings_Audio_Highlight_Phrase_Summary";
        ns.placeholder = "audio-highlight-phrase";
        ns.setChecked(settings.getBoolean("audio-highlight-phrase"));
      }

      // === Audio Speed ===
      if (settings.getBoolean("settings-audio-speed") && settings2.isFeatureDisabled("has-audio")) { // settings-audio-speed
        FormField as = this.settings.addRange(FieldType.LIST);
        as.label = "Settings_Category_Audio";
        as.hint = "Settings_Audio_Speed";
        as.placeholder = "audio-speed";
        // Eleven labels pair by index with eleven keys; index 5 pairs the
        // Settings_Audio_Speed_Normal label with "1.0", the others show their key with an x
        // appended.
        as.optionValues = new String[] { "0.4x", "0.6x", "0.7x", "0.8x", "0.9x", "Settings_Audio_Speed_Normal", "1.1x", "1.2x", "1.3x", "1.4x", "1.6x" };
        as.optionKeys = new String[] { "0.4", "0.6", "0.7", "0.8", "0.9", "1.0", "1.1", "1.2", "1.3", "1.4", "1.6"};
        // The value is always "1.0" here and is not read from the saved settings.
        as.value = "1.0";
      }

      // === Audio Access Method ===
      if (settings.getBoolean("settings-audio-access-method") && settings2.rules.hasDownloadAndStream()) { // settings-audio-access-method
        FormField aa = this.settings.addRange(FieldType.LIST);
        aa.label = "Settings_Category_Audio";
        aa.hint = "Settings_Audio_Access_Method";
        aa.placeholder = "audio-access-method";
        // A missing saved method gives "", matching neither "stream" nor "download".
        aa.value = settings.getString("audio-access-method", "");
        PreloadMode download = PreloadMode.DOWNLOAD;
        aa.optionValues = new String[] { "Settings_Audio_Access_Method_Stream", "Settings_Audio_Access_Method_Download" };
        aa.optionKeys = new String[] { "stream", "download" };
      }

      // === Audio Automatic Download ===
      if (settings.getBoolean("settings-audio-download-mode")) { // settings-audio-download-mode
        // Walks the rules as a list and adds one entry for the first resource that is a DOWNLOAD
        // type, or an FCBH type that can download, then breaks; with rules [FCBH stream-only,
        // DOWNLOAD, DOWNLOAD] the second entry matches and exactly one field is added.
        for (ResourceEntry resource : (List<ResourceEntry>) settings2.rules) {
          if (resource.type == ResourceType.DOWNLOAD
              || (resource.type == ResourceType.FCBH && resource.capabilities.contains(PreloadMode.DOWNLOAD))) {
            FormField ad = this.settings.addRange(FieldType.LIST);
            ad.label =  "Settings_Category_Audio";
            ad.hint =  "Settings_Audio_Download_Mode";
            ad.placeholder =  "audio-auto-download";
            DownloadPolicy alwaysPrompt = DownloadPolicy.ALWAYS_PROMPT;
            // The value is always "prompt", the first option key, rather than a saved choice.
            ad.value = "prompt";
            ad.optionValues = new String[] { "Settings_Audio_Download_Prompt", "Settings_Audio_Download_Automatic", "Settings_Audio_Download_Automatic_Wifi" };
            ad.optionKeys = new String[] { "prompt", "auto", "auto-wifi" };
            break;
          }
        }
      }

      // === Video Settings ===
      if (settings.getBoolean("settings-display-videos-in-bible-text") && notRabMode && !pvm.videos.isEmpty()) { // settings-display-videos-in-bible-text
        FormField dvbt = this.settings.addRange(FieldType.LIST);
        dvbt.label = "Settings_Category_Video";
        dvbt.hint = "Settings_Display_Videos_In_Bible_Text";
        dvbt.placeholder = "display-videos-in-bible-text";
        PlayButtonSize hidden = PlayButtonSize.HIDDEN;
        // A missing value defaults to "normal".
        dvbt.value = settings.getString("display-videos-in-bible-text", "normal");
        dvbt.optionValues = new String[] { "Settings_Display_Videos_Normal", "Settings_Display_Videos_Hidden" };
        dvbt.optionKeys = new String[] { "normal", "hidden" };
      }

      // === Video Access Method ===
      if (!pvm.videos.isEmpty() && settings.getBoolean("settings-video-access-method") && settings2.rules.hasDownloadAndStream()) { // settings-video-access-method
        FormField va = this.settings.addRange(FieldType.LIST);
        va.label = "Settings_Category_Video";
        va.hint = "Settings_Video_Access_Method";
        va.placeholder = "video-access-method";
        va.value = settings.getString("video-access-method", "");
        PreloadMode download = PreloadMode.DOWNLOAD;
        va.optionValues = new String[] { "Settings_Video_Access_Method_Stream", "Settings_Video_Access_Method_Download" };
        va.optionKeys = new String[] { "stream", "download" };
      }

      // === Verse of the Day ===
      if (settings.getBoolean("settings-verse-of-the-day") && notRabMode && hasVN) { // settings-verse-of-the-day
        FormField vday = this.settings.addRange(FieldType.CHECKBOX);
        vday.label =  "Settings_Category_Notifications";
        vday.hint =  "Settings_Verse_Of_The_Day";
        vday.placeholder = "verse-of-the-day";
        vday.setChecked(settings.getBoolean("verse-of-the-day-default"));
      }

      // === Verse of the Day Time ===
      if (settings.getBoolean("settings-verse-of-the-day-time") && notRabMode && hasVN) { // settings-verse-of-the-day-time
        FormField vdayt = this.settings.addRange(FieldType.TIME);
        vdayt.label =  "Settings_Category_Notifications";
        vdayt.hint =  "Settings_Verse_Of_The_Day_Time";
        vdayt.placeholder  = "verse-of-the-day-time";
        vdayt.value = settings.getString("verse-of-the-day-time", "");
      }

      // === Verse of the Day Book Collection ===
      if (settings.getBoolean("settings-verse-of-the-day-book-collection") && notRabMode && hasVN) { // settings-verse-of-the-day-book-collection
        // Collects, in book order, every book whose features allow it for verse of the day.
        List<BookModel> books = new ArrayList<>();
        for (BookModel book : pvm.books) {
          if (book.features.getBoolean("bc-allow-verse-of-the-day")) {
            books.add(book);
          }
        }
        // The choice is only offered when more than one book qualifies; with zero or one there is
        // nothing to pick and no entry is added.
        if (books.size() > 1) {
          FormField vdayBookCat = this.settings.addRange(FieldType.LIST);
          vdayBookCat.label = "Settings_Category_Notifications";
          vdayBookCat.hint = "Settings_Verse_Of_The_Day_Book_Collection";
          vdayBookCat.placeholder = "verse-of-the-day-book-collection";
          String defaultBook = settings.getString("verse-of-the-day-book-collection", "");
          // A blank saved choice falls back to the id of the session's first book, which need not
          // be one of the qualifying books.
          vdayBookCat.value = StringUtils.isBlank(defaultBook) ? pvm.getFirstBook().getBookId() : defaultBook;
          String[] options = new String[books.size()];
          String[] keys = new String[books.size()];
          // i keeps options and keys aligned, so label i is the first fontMap text of book i and
          // key i is that book's id.
          int i = 0;
          for (BookModel book : books) {
            options[i] = book.fontMap.getFirstText();
            keys[i] = book.getBookId();
            i++;
          }
          vdayBookCat.optionValues = options;
          vdayBookCat.optionKeys = keys;
        }
      }

      // === Daily Reminder ===
      if (settings.getBoolean("settings-daily-reminder")) { // settings-daily-reminder
        FormField dr = this.settings.addRange(FieldType.CHECKBOX);
        dr.label = "Settings_Category_Notifications";
        dr.hint = "Settings_Daily_Reminder";
        dr.placeholder = "daily-reminder";
        dr.setChecked(settings.getBoolean("daily-reminder-default"));
      }

      // === Daily Reminder Time ===
      if (settings.getBoolean("settings-daily-reminder-time")) { // settings-daily-reminder-time
        FormField drt = this.settings.addRange(FieldType.TIME);
        drt.label = "Settings_Category_Notifications";
        drt.hint = "Settings_Daily_Reminder_Time";
        drt.placeholder = "daily-reminder-time";
        drt.value = settings.getString("daily-reminder-time", "");
      }

      // === Book Selection ===
      if (settings.getBoolean("settings-book-selection") && notRabMode && settings2.isFeatureDisabled("has-multiple-books")) { // settings-book-selection
        FormField book = this.settings.addRange(FieldType.LIST);
        book.label =  "Settings_Category_Navigation";
        book.hint =  "Settings_Book_Selection";
        book.placeholder = "book-selection";
        book.value = settings.getString("book-select", "");
        book.optionValues = new String[] { "Settings_Book_Selection_List", "Settings_Book_Selection_Grid" };
        book.optionKeys = new String[] { "list", "grid" };
      }

      // === Verse Selection ===
      if (settings.getBoolean("settings-verse-selection") && notRabMode && hasVN) {
        FormField bc = this.settings.addRange(FieldType.CHECKBOX);
        bc.label = "Settings_Category_Navigation";
        bc.hint = "Settings_Verse_Selection";
        bc.placeholder = "verse-selection";
        bc.setChecked(settings.getBoolean("show-verse-selector"));
      }

      // === Keep Screen On ===
      if (settings.getBoolean("settings-keep-screen-on")) { // settings-keep-screen-on
        FormField ko = this.settings.addRange(FieldType.CHECKBOX);
        ko.label =  "Settings_Category_Interface";
        ko.hint =  "Settings_Keep_Screen_On";
        ko.placeholder = "keep-screen-on";
        // The initial state is the string "false" set directly, not a saved setting read through
        // setChecked.
        ko.value = "false";
      }

      // === Share Usage Data ===
      RecycleDispatcher dataSharingSession = settings2.analytics;
      if (settings.getBoolean("settings-share-usage-data")) { // settings-share-usage-data
        AnnotationList handler = (AnnotationList) settings2.analytics.handler;
        // The entry is added when the analytics handler list is non-empty, or otherwise when the
        // session has any playable chapter; a null handler leaves only the second test.
        if ((handler != null && !handler.isEmpty()) || pvm.hasAnyPlayableChapter()) {
          FormField shareData = this.settings.addRange(FieldType.CHECKBOX);
          shareData.label = "Settings_Category_Interface";
          shareData.hint = "Settings_Share_Usage_Data";
          shareData.placeholder = "share-usage-data";
          shareData.setChecked(dataSharingSession.enabled);
        }
      }

      // === Interface Language ===
      int numAvailable = 0;
      for (CurrentSelection curLang : settings2.fontLookup) {
        if (curLang.enabled) {
          numAvailable++;
        }
      }
      // A choice is shown only with at least two enabled languages.
      if (settings.getBoolean("settings-interface-language") && numAvailable > 1) { // settings-interface-language
        FormField Lang = this.settings.addRange(FieldType.LIST);
        Lang.label = "Settings_Category_Interface";
        Lang.hint = "Settings_Interface_Language";
        Lang.placeholder  = "interface-language";
        // The current value is whatever fontStore.cache holds, cast to String.
        Lang.value = (String) settings2.fontStore.cache;

        String[] options = new String[numAvailable];
        String[] keys = new String[numAvailable];
        int i = 0;
        // This second pass visits the same enabled languages in the same order as the count, so i
        // ends at numAvailable and never goes past the arrays.
        for (CurrentSelection curLang : settings2.fontLookup) {
          if (curLang.enabled) {
            // The label key is the language code after "Language_", so a code of fr gives
            // Language_fr, and the code itself is the stored key.
            options[i] = "Language_".concat(curLang.language.getCode());
            keys[i] = curLang.language.getCode();
            i++;
          }
        }
        Lang.optionValues = options;
        Lang.optionKeys = keys;
      }

      // === Application Layout Direction ===
      if (settings.getBoolean("settings-app-layout-direction")) { // settings-app-layout-direction
        FormField Dir = this.settings.addRange(FieldType.LIST);
        Dir.label =  "Settings_Category_Interface";
        Dir.hint =  "Settings_Layout_Direction";
        Dir.placeholder = "app-layout-direction";
        Dir.value = settings.getString("app-layout-direction", "");
        HashMap directions = DirectionSetting.lookup;
        // Four labels pair by index with the keys ltr, rtl, interface-language and text.
        Dir.optionValues = new String[] { "Settings_Layout_Direction_LTR", "Settings_Layout_Direction_RTL",
          "Settings_Layout_Direction_Interface_Language", "Settings_Layout_Direction_Text" };
        Dir.optionKeys = new String[] { "ltr", "rtl", "interface-language", "text" };
      }

      // === Resize Keyboard ===
      if (settings.getBoolean("settings-resize-keyboard") && !settings2.fallbackFonts.isEmpty()) { // settings-resize-keyboard
        FormField RK = this.settings.addRange(FieldType.RESIZE_KEYBOARD);
        RK.label = "Settings_Category_Interface";
        RK.hint = "Settings_Resize_Keyboard";
        RK.placeholder = "resize-keyboard";
        // The initial value is the fixed text "100% Portrait, 100% Landscape".
        RK.value = "100% " + "Portrait" + ", " + "100% " + "Landscape";
      }
    }

    // Returns the list built on this call or on an earlier one.
    return this.settings;
  }

  // === Stream/Download Access Method ===
  public final boolean usesStreamAccess(ResourceEntry book, MediaType2 season) {
    // Only non-null DOWNLOAD or FCBH resources that can stream go on; any other resource returns
    // false at the end.
    if (book != null && (book.type == ResourceType.DOWNLOAD || book.type == ResourceType.FCBH) && book.capabilities.contains(PreloadMode.STREAM)) {
      PreloadMode accessMethod;
      // When a resource can both stream and download, the user's saved choice decides, read from
      // video-access-method for video and audio-access-method otherwise, with "download" used when
      // the key is missing.
      if (book.capabilities.contains(PreloadMode.DOWNLOAD)) {
        String key = season.isVideo() ? "video-access-method" : "audio-access-method";
        String method = ((ReaderSession)this).readerSettings.getSettings().getString(key, "download");
        // The string is mapped through PreloadMode.BY_VALUE; a string with no mapping yields null,
        // which is not STREAM, so the method returns false.
        accessMethod = method != null ? (PreloadMode) PreloadMode.BY_VALUE.get(method) : null;
      } else {
        // A stream-only resource always streams, with no settings read.
        accessMethod = PreloadMode.STREAM;
      }
      // For a resource with both capabilities, a saved audio choice of "stream" returns true here,
      // while a missing choice falls back to "download".
      if (accessMethod == PreloadMode.STREAM) {
        return true;
      }
    }
    return false;
  }

  // ===========================
  // === Private/Helpers ===
  // ===========================
  
  // Replaces %variable% placeholders with their values.
  public final String expandPlaceholders(String val) {
    // The non-greedy group makes "%a% and %b%" two matches with codes a and b, rather than one
    // match from the first % to the last.
    Pattern pattern = Pattern.compile("%(.+?)%");

    Matcher matcher = pattern.matcher(val);
    // Matcher.appendReplacement and appendTail here take a StringBuffer, which collects the text
    // between matches and the replacements.
    StringBuffer sb = new StringBuffer(val.length());

    while(matcher.find()) {
      String code = matcher.group(1);
      String replacement = "";
      switch (code) {
        case "app-name":
          replacement = ((ReaderSession) this).getDefaultValue();
          break;
        case "version-name":
          replacement = ((ReaderSession) this).versionName;
          break;
        case "program-version":
          replacement = ((ReaderSession) this).title;
          break;
        case "program-type":
          replacement = ((ReaderSession) this).readerSettings.readingMode.name;
          break;
        default:
          break;
      }
      if (code.startsWith("copyright")) {
        Matcher replacementMatcher = Pattern.compile("copyright-(\\w*)(?::(.*))?").matcher(code);
        if (replacementMatcher.find()) {
          String cat = replacementMatcher.group(1);
          String lim = replacementMatcher.group(2);

          if (StringUtils.isNotBlank(cat)) {
            StringBuilder ret = new StringBuilder();
            // With a limit only the book found by that name is used; a name matching no book gives
            // "".
            if (StringUtils.isNotBlank(lim)) {
              BookModel book = ((ReaderSession) this).findBookByName(lim);
              if (book != null) {
                ReaderSession.appendCopyright(ret, book, cat);
              }
            } else {
              for (BookModel book : ((ReaderSession) this).books) {
                ReaderSession.appendCopyright(ret, book, cat);
              }
            }
            replacement = ret.toString();
          }
        }
      }

      // quoteReplacement keeps $ and \ in the values literal instead of being read as group
      // references.
      matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
    }
    // Copies the text after the last match; a string with no placeholders is returned unchanged.
    matcher.appendTail(sb);

    return sb.toString();
  }
  
  // ============================
  // === Common Properties ===
  // ============================
  // The settings list, built on first use.
  public              AnnotationList  settings         =  null;

  public              String          name             = "";
  public              String          prefix           = "";
  public              String          tag              = "";
  public              boolean         initialized;
  public              boolean         active           = false;
  // Text assets are compressed and are read through FileManager.readAsset.
  public              boolean         compressedAssets;
  // The app's package name, for callers that have no Context (FileManager, PlatformCallback).
  public              String          packageName;
  public              String          versionName;
  /**
   * Read by getDefaultValue, which gives "" while this list is empty.
   */
  public              final TranslationList values 	   = new TranslationList();

  public              boolean         visible;
  public              ArrayList       items;
  public              final s    cacheConfig;
  public              TypedDispatcher cachedList;
  public              String          title;
  public              final AnnotationList flags;
  public              final AnnotationList feeds;
  public              final SourceList videos;
  public              final SectionList config;
  public              int apiLevel;
  public              final TypedDispatcher smallCache;
  public              final TypedDispatcher largeCache;
  public              final Cell       pending;
  public              final TypedDispatcher requests;

  // ===================
  // === Constructor ===
  // ===================

  public SettingsProvider() {
    s cache = new s(3);
    cache.d = "";
    cache.c = true;
    this.cacheConfig = cache;
    this.smallCache = new TypedDispatcher(14);
    this.largeCache = new TypedDispatcher(13);
    this.visible = true;
    this.pending = new Cell(0);
    this.flags = new AnnotationList();
    AnnotationList feeds = new AnnotationList();
    SettingsList feedSettings = new SettingsList();
    feedSettings.putValue("feed-images-resize", "true");
    feedSettings.putValue("feed-images-resize-width", Integer.toString(1080));
    this.feeds = feeds;
    this.videos = new SourceList();

    SectionList config = new SectionList();
    config.styles = new SettingsList();
    this.config = config;
    this.cachedList = null;
    // Starts as "1.0" and is what %version-name% expands to until changed.
    this.versionName = "1.0";
    this.initialized = true;
    this.apiLevel = Math.max(21, 21);
    HashMap installLocations = InstallLocation.BY_VALUE;
    HashMap storageLocations = StorageLocation.BY_VALUE;
    TypedDispatcher requests = new TypedDispatcher(12);
    TextDirection initDirection = TextDirection.LEFT_TO_RIGHT;
    this.requests = requests;
  }

  /**
   * The app's own items for the side drawer's overflow group (TextResolver entries: kind, titles
   * and icons), in configuration order. The drawer gives item i the id 1000 + i.
   */
  public final app.menu.MenuItemList menuItems = new app.menu.MenuItemList();

  /** The documents (PDF files) shipped in the app's assets, which PdfViewerFragment opens by file name. */
  public final ArrayList<app.assets.AssetFile> assetFiles = new ArrayList<>();

  /** The same documents with the title the document screen shows for each (the file name without its extension). */
  public final ArrayList<app.books.BookEntry> documents = new ArrayList<>();

  /**
   * Lists the files of an asset folder into assetFiles, each with its name (fileOnDisk) and its
   * path from the asset root (assetPath). A missing folder adds nothing.
   */
  public final void loadAssetFiles(android.content.res.AssetManager assets, String folder) {
    String[] names;
    try {
      // An IOException from the asset manager ends the call with nothing added.
      names = assets.list(folder);
    } catch (java.io.IOException e) {
      return;
    }
    // A null listing is treated like a missing folder and adds nothing.
    if (names == null) {
      return;
    }
    // Each name adds one AssetFile and one BookEntry, so both lists grow in step; repeated calls
    // append again without checking for duplicates.
    for (String name : names) {
      app.assets.AssetFile file = new app.assets.AssetFile();
      file.fileOnDisk = name;
      // The path joins the folder and the name with a slash, so folder docs and file a.pdf give
      // docs/a.pdf.
      file.assetPath = folder + "/" + name;
      this.assetFiles.add(file);
      app.books.BookEntry document = new app.books.BookEntry();
      document.fileName = name;
      // The shown title is the file name without its extension, so a.pdf is shown as a.
      document.name = app.util3.StringUtils.removeExtension(name);
      this.documents.add(document);
    }
  }
}
