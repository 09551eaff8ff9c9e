/*
 * Gson-mapped language entry holding names, scripts, countries, populations, text direction and a
 * default Bible id. Display names are kept as a map from language tag to name. getDisplayName and
 * getDisplayNameIn pass that map and the id to BibleCatalog.resolveLanguageName, and
 * getEnglishName reads the "en" entry through a fixed alias table.
 */
package app.bible.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

import app.network2.BibleCatalog;

public class Language {

  @SerializedName("aliases")
  private List<String> aliases;

  @SerializedName("countries")
  private List<String> countries;

  /**
   * A primitive int, so a missing key reads as 0, which hasDefaultBible treats as no default.
   */
  @SerializedName("default_bible_id")
  private int defaultBibleId;

  @SerializedName("display_names")
  private Map<String, String> displayNames;

  @SerializedName("id")
  private String id;

  @SerializedName("language")
  private String language;

  @SerializedName("script")
  private String script;

  @SerializedName("script_name")
  private String scriptName;

  @SerializedName("scripts")
  private List<String> scripts;

  /**
   * Populations are long values that read 0 when absent.
   */
  @SerializedName("speaking_population")
  private long speakingPopulation;

  @SerializedName("text_direction")
  private String textDirection;

  @SerializedName("variants")
  private List<String> variants;

  @SerializedName("writing_population")
  private long writingPopulation;

  public Language() {
    super();
  }

  public List<String> getAliases() {
    return aliases;
  }

  public List<String> getCountries() {
    return countries;
  }

  public int getDefaultBibleId() {
    return defaultBibleId;
  }

  public Map<String, String> getDisplayNames() {
    return displayNames;
  }

  /**
   * Returns "" when there is no map or no "en" key. Otherwise it compares the English name,
   * ignoring case, with alias[0] of the first four rows of BibleCatalog.languageAliases and
   * returns that row's alias[1] on a match, or the English name unchanged. The table therefore
   * needs at least four rows, each with two entries.
   */
  public String getEnglishName() {
    var names = getDisplayNames();
    getId();
    if (names != null && names.containsKey("en")) {
      var englishName = names.get("en");
      for (int i = 0; i < 4; i++) {
        var alias = BibleCatalog.languageAliases[i];
        if (englishName.equalsIgnoreCase(alias[0])) {
          return alias[1];
        }
      }
      return englishName;
    }
    return "";
  }

  public String getId() {
    return id;
  }

  public String getLanguage() {
    return language;
  }

  public String getDisplayName() {
    return BibleCatalog.resolveLanguageName(getDisplayNames(), getId(), null);
  }

  /**
   * Same lookup as getDisplayName, but passes the requested language tag instead of null.
   */
  public String getDisplayNameIn(String languageTag) {
    return BibleCatalog.resolveLanguageName(getDisplayNames(), getId(), languageTag);
  }

  public String getScript() {
    return script;
  }

  public String getScriptName() {
    return scriptName;
  }

  public List<String> getScripts() {
    return scripts;
  }

  public long getSpeakingPopulation() {
    return speakingPopulation;
  }

  public String getTextDirection() {
    return textDirection;
  }

  public List<String> getVariants() {
    return variants;
  }

  public long getWritingPopulation() {
    return writingPopulation;
  }

  /**
   * Any id of 0 or below counts as no default Bible.
   */
  public boolean hasDefaultBible() {
    return getDefaultBibleId() > 0;
  }

  /**
   * A null direction gives false, and "rtl" matches in any letter case.
   */
  public boolean isRightToLeft() {
    return getTextDirection() != null && getTextDirection().equalsIgnoreCase("rtl");
  }

}
