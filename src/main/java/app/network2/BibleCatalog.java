/*
 * Keeps fixed catalog tables and resolves one display name from a map of localized language names.
 * resolveLanguageName walks a fallback chain through lookupValue and then applies the
 * languageDisplayNames renames.
 */
package app.network2;

import java.util.Map;

import app.util3.StringUtils;

// Static catalog data: publisher entries (id, name, versions, flag), default version ids
// and language name replacements.
public abstract class BibleCatalog {
   /**
    * Each row is positional: an Integer id, a publisher name, a sample of version abbreviations
    * and a Boolean flag.
    */
   public static final Object[][] versions = new Object[][]{
      {
         2,
         "Biblica",
         "CCB, APD, BDS, HD, EIV, SCB and more",
         Boolean.FALSE
      },
      {
         3,
         "Lockman",
         "LBLA, NASB1995, NBLA, AMP, NASB2020",
         Boolean.FALSE
      },
      {
         4,
         "Broadsheet",
         "TPT",
         Boolean.TRUE
      },
      {
         5,
         "Mission Assist",
         "EASY",
         Boolean.TRUE
      },
      {
         6,
         "SIL",
         "aix, fag, mxm, bxh, lbv, ggaNTP and more",
         Boolean.TRUE
      },
      {
         7,
         "Wycliffe",
         "acr, acuNT, cakSMJ, cle, cpa, nhe and more",
         Boolean.TRUE
      },
      {
        38,
        "Biblion",
        "B21",
        Boolean.TRUE
      },
      {
        39,
        "Hawaii Pidgin",
        "HPB",
        Boolean.TRUE
      }
   };

   public static final int[] defaultVersionIds = new int[]{
     1849
   };

   public static final String[][] languageAliases = new String[][]{
      {
         "Chinese (Simplified, China)",
         "Chinese (China)"
      },
      {
         "Dyula",
         "Jula (Dyula)"
      },
      {
         "Estonian, Standard",
         "Estonian"
      },
      {
         "Mamara Senoufo",
         "Minyanka"
      }
   };
   /**
    * Pairs of a resolved name and the name to show; matching ignores case and stops at the first
    * hit.
    */
   public static final String[][] languageDisplayNames = new String[][]{
      {
         "Dyula",
         "Dioula"
      },
      {
         "Espa\u00f1ol (Am\u00e9rica Latina)",
         "Espa\u00f1ol"
      },
      {
         "Mamara Senoufo",
         "Mamara (Minianka)"
      },
      {
         "Supyire Senoufo",
         "S\u00e9noufo, Supyire"
      }
   };
   /**
    * Gives "" for a blank key, a missing key or a key mapped to null, so callers can test the
    * result with isBlank alone.
    */
   public static String lookupValue(Map<String, String> table, String key) {
      String result = "";
      if (StringUtils.isNotBlank(key) && table.containsKey(key)) {
         result = table.get(key);
         if (result == null) {
            result = "";
         }
      }
      return result;
   }

   /**
    * Tries code, then alt, then "en". For example, names {"en": "Dyula"} with code "xx" and alt
    * null give "Dyula", which the display table renames to "Dioula". A null map skips all lookups.
    */
   public static String resolveLanguageName(Map<String, String> names, String code, String alt) {
      String result = "";
      if (names != null) {
         result = lookupValue(names, code);
         if (StringUtils.isBlank(result)) {
            result = lookupValue(names, alt);
         }
         if (StringUtils.isBlank(result)) {
            result = lookupValue(names, "en");
         }
         if (StringUtils.isNotBlank(result)) {
            for (int i = 0; i < languageDisplayNames.length; i++) {
               String[] alias = languageDisplayNames[i];
               if (result.equalsIgnoreCase(alias[0])) {
                  result = alias[1];
                  break;
               }
            }
         }
      }
      // If nothing is found, the code itself is used; with a blank code the result stays "".
      if (StringUtils.isBlank(result) && StringUtils.isNotBlank(code)) {
         result = code;
      }
      return result;
   }
}
