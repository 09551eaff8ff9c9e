/*
 * Holds a fixed table of book rows and indexes it three ways at class load: by three-letter id, by
 * the two-character code in the fifth column, and by abbreviation. The static block runs once
 * before any static member is used, so the maps are full by the time getTestament, getChapterCount
 * or isCanonical read them. Each lookup goes through BY_ID and reads one column of the stored row;
 * the other two maps translate a code or abbreviation into the id that BY_ID needs.
 */
package app.reader2;

import java.util.HashMap;

/**
 * Has only static members; all state lives in the three maps below, which every caller shares.
 */
public abstract class BibleBooks {

    /**
     * Maps an id such as "GEN" to its whole row, so callers read columns by index; the stored
     * arrays are the table's own, so writing into one changes it for every later lookup.
     */
    public static final HashMap<String, String[]> BY_ID = new HashMap<>();
    /**
     * Maps the fifth-column code to an id, e.g. "02" to "EXO"; "A1" appears on two rows, and since
     * put replaces, it resolves to "OTH", the later row.
     */
    public static final HashMap<String, String> BY_NUMBER_CODE = new HashMap<>();
    /**
     * Maps an abbreviation such as "Exod" to "EXO"; the non-book rows all carry an empty
     * abbreviation, so they share one key and only the last of them is kept.
     */
    public static final HashMap<String, String> BY_ABBREVIATION = new HashMap<>();

    static {
        // Each row has eight columns in a fixed order: id, abbreviation, full name, a numeric
        // code, the code keyed in BY_NUMBER_CODE, testament group, category, and chapter count.
        // Only columns 0, 1, 4, 5 and 7 are read here; non-book rows leave testament, category and
        // chapter count empty, which the lookups below turn into "" or 0.
        String[][] rows = {
            {"FRT", "",     "Front Matter",          "1",   "A0", "",    "",              ""},
            {"INT", "",     "Introduction Matter",   "2",   "A7", "",    "",              ""},
            {"GEN", "Gen",  "Genesis",               "11",  "01", "OT",  "Pentateuch",    "50"},
            {"EXO", "Exod", "Exodus",                "12",  "02", "OT",  "Pentateuch",    "40"},
            {"LEV", "Lev",  "Leviticus",             "13",  "03", "OT",  "Pentateuch",    "27"},
            {"NUM", "Num",  "Numbers",               "14",  "04", "OT",  "Pentateuch",    "36"},
            {"DEU", "Deut", "Deuteronomy",           "15",  "05", "OT",  "Pentateuch",    "34"},
            {"JOS", "Josh", "Joshua",                "16",  "06", "OT",  "Historical",    "24"},
            {"JDG", "Judg", "Judges",                "17",  "07", "OT",  "Historical",    "21"},
            {"RUT", "Ruth", "Ruth",                  "18",  "08", "OT",  "Historical",    "4"},
            {"1SA", "1Sam", "1 Samuel",              "19",  "09", "OT",  "Historical",    "31"},
            {"2SA", "2Sam", "2 Samuel",              "20",  "10", "OT",  "Historical",    "25"},
            {"1KI", "1Kgs", "1 Kings",               "21",  "11", "OT",  "Historical",    "22"},
            {"2KI", "2Kgs", "2 Kings",               "22",  "12", "OT",  "Historical",    "25"},
            {"1CH", "1Chr", "1 Chronicles",          "23",  "13", "OT",  "Historical",    "29"},
            {"2CH", "2Chr", "2 Chronicles",          "24",  "14", "OT",  "Historical",    "36"},
            {"EZR", "Ezra", "Ezra",                  "25",  "15", "OT",  "Historical",    "10"},
            {"NEH", "Neh",  "Nehemiah",              "26",  "16", "OT",  "Historical",    "13"},
            {"EST", "Esth", "Esther",                "27",  "17", "OT",  "Historical",    "16"},
            {"JOB", "Job",  "Job",                   "28",  "18", "OT",  "PoetryWisdom",  "42"},
            {"PSA", "Ps",   "Psalms",                "29",  "19", "OT",  "PoetryWisdom",  "150"},
            {"PRO", "Prov", "Proverbs",              "30",  "20", "OT",  "PoetryWisdom",  "31"},
            {"ECC", "Eccl", "Ecclesiastes",          "31",  "21", "OT",  "PoetryWisdom",  "14"},
            {"SNG", "Song", "Song of Songs",         "32",  "22", "OT",  "PoetryWisdom",  "8"},
            {"ISA", "Isa",  "Isaiah",                "33",  "23", "OT",  "MajorProphet",  "66"},
            {"JER", "Jer",  "Jeremiah",              "34",  "24", "OT",  "MajorProphet",  "52"},
            {"LAM", "Lam",  "Lamentations",          "35",  "25", "OT",  "MajorProphet",  "5"},
            {"EZK", "Ezek", "Ezekiel",               "36",  "26", "OT",  "MajorProphet",  "48"},
            {"DAN", "Dan",  "Daniel",                "37",  "27", "OT",  "MajorProphet",  "14"},
            {"HOS", "Hos",  "Hosea",                 "38",  "28", "OT",  "MinorProphet",  "14"},
            {"JOL", "Joel", "Joel",                  "39",  "29", "OT",  "MinorProphet",  "4"},
            {"AMO", "Amos", "Amos",                  "40",  "30", "OT",  "MinorProphet",  "9"},
            {"OBA", "Obad", "Obadiah",               "41",  "31", "OT",  "MinorProphet",  "1"},
            {"JON", "Jonah","Jonah",                 "42",  "32", "OT",  "MinorProphet",  "4"},
            {"MIC", "Mic",  "Micah",                 "43",  "33", "OT",  "MinorProphet",  "7"},
            {"NAM", "Nah",  "Nahum",                 "44",  "34", "OT",  "MinorProphet",  "3"},
            {"HAB", "Hab",  "Habbakuk",              "45",  "35", "OT",  "MinorProphet",  "3"},
            {"ZEP", "Zeph", "Zephaniah",             "46",  "36", "OT",  "MinorProphet",  "3"},
            {"HAG", "Hag",  "Haggai",                "47",  "37", "OT",  "MinorProphet",  "2"},
            {"ZEC", "Zech", "Zechariah",             "48",  "38", "OT",  "MinorProphet",  "14"},
            {"MAL", "Mal",  "Malachi",               "49",  "39", "OT",  "MinorProphet",  "4"},
            {"TOB", "Tob",  "Tobit",                 "80",  "68", "DC",  "Deuterocanonical", "14"},
            {"JDT", "Jdt",  "Judith",                "81",  "69", "DC",  "Deuterocanonical", "16"},
            {"ESG", "EsthGr","Greek Esther",         "82",  "70", "DC",  "Deuterocanonical", "10"},
            {"WIS", "Wis",  "Wisdom",                "83",  "71", "DC",  "Deuterocanonical", "19"},
            {"SIR", "Sir",  "Sirach",                "84",  "72", "DC",  "Deuterocanonical", "51"},
            {"BAR", "Bar",  "Baruch",                "85",  "73", "DC",  "Deuterocanonical", "6"},
            {"LJE", "EpJer","Letter of Jeremiah",    "86",  "74", "DC",  "Deuterocanonical", "1"},
            {"S3Y", "PsAzar","Prayer of Azariah",    "87",  "75", "DC",  "Deuterocanonical", "1"},
            {"SUS", "Sus",  "Susanna",               "88",  "76", "DC",  "Deuterocanonical", "1"},
            {"BEL", "Bel",  "Bel and the Dragon",    "89",  "77", "DC",  "Deuterocanonical", "1"},
            {"1MA", "1Macc","1 Maccabees",           "90",  "78", "DC",  "Deuterocanonical", "16"},
            {"2MA", "2Macc","2 Maccabees",           "91",  "79", "DC",  "Deuterocanonical", "15"},
            {"1ES", "1Esd", "1 Esdras",              "92",  "82", "DC",  "Deuterocanonical", "9"},
            {"MAN", "PrMan","Prayer of Manasseh",    "93",  "84", "DC",  "Deuterocanonical", "1"},
            {"PS2", "AddPs","Psalm 151",             "94",  "85", "DC",  "Deuterocanonical", "1"},
            {"3MA", "3Macc","3 Maccabees",           "95",  "80", "DC",  "Deuterocanonical", "7"},
            {"2ES", "2Esd", "2 Esdras",              "96",  "83", "DC",  "Deuterocanonical", "16"},
            {"4MA", "4Macc","4 Maccabees",           "97",  "81", "DC",  "Deuterocanonical", "18"},
            {"ODA", "Odes", "Odes",                  "98",  "86", "DC",  "Deuterocanonical", "14"},
            {"PSS", "PssSol","Psalms of Solomon",    "99",  "87", "DC",  "Deuterocanonical", "18"},
            {"MAT", "Matt", "Matthew",              "140",  "41", "NT",  "Gospel",        "28"},
            {"MRK", "Mark", "Mark",                 "141",  "42", "NT",  "Gospel",        "16"},
            {"LUK", "Luke", "Luke",                 "142",  "43", "NT",  "Gospel",        "24"},
            {"JHN", "John", "John",                 "143",  "44", "NT",  "Gospel",        "21"},
            {"ACT", "Acts", "Acts",                 "144",  "45", "NT",  "Acts",          "28"},
            {"ROM", "Rom",  "Romans",               "145",  "46", "NT",  "PaulineEpistle","16"},
            {"1CO", "1Cor", "1 Corinthians",        "146",  "47", "NT",  "PaulineEpistle","16"},
            {"2CO", "2Cor", "2 Corinthians",        "147",  "48", "NT",  "PaulineEpistle","13"},
            {"GAL", "Gal",  "Galatians",            "148",  "49", "NT",  "PaulineEpistle","6"},
            {"EPH", "Eph",  "Ephesians",            "149",  "50", "NT",  "PaulineEpistle","6"},
            {"PHP", "Phil", "Philippians",          "150",  "51", "NT",  "PaulineEpistle","4"},
            {"COL", "Col",  "Colossians",           "151",  "52", "NT",  "PaulineEpistle","4"},
            {"1TH", "1Thess","1 Thessalonians",     "152",  "53", "NT",  "PaulineEpistle","5"},
            {"2TH", "2Thess","2 Thessalonians",     "153",  "54", "NT",  "PaulineEpistle","3"},
            {"1TI", "1Tim", "1 Timothy",            "154",  "55", "NT",  "PaulineEpistle","6"},
            {"2TI", "2Tim", "2 Timothy",            "155",  "56", "NT",  "PaulineEpistle","4"},
            {"TIT", "Titus","Titus",                "156",  "57", "NT",  "PaulineEpistle","3"},
            {"PHM", "Phlm", "Philemon",             "157",  "58", "NT",  "PaulineEpistle","1"},
            {"HEB", "Heb",  "Hebrews",              "158",  "59", "NT",  "GeneralEpistle","13"},
            {"JAS", "Jas",  "James",                "159",  "60", "NT",  "GeneralEpistle","5"},
            {"1PE", "1Pet", "1 Peter",              "160",  "61", "NT",  "GeneralEpistle","5"},
            {"2PE", "2Pet", "2 Peter",              "161",  "62", "NT",  "GeneralEpistle","3"},
            {"1JN", "1John","1 John",               "162",  "63", "NT",  "GeneralEpistle","5"},
            {"2JN", "2John","2 John",               "163",  "64", "NT",  "GeneralEpistle","1"},
            {"3JN", "3John","3 John",               "164",  "65", "NT",  "GeneralEpistle","1"},
            {"JUD", "Jude", "Jude",                 "165",  "66", "NT",  "GeneralEpistle","1"},
            {"REV", "Rev",  "Revelation",           "166",  "67", "NT",  "Revelation",    "22"},
            {"BAK", "",     "Back Matter",          "500",  "A1", "",    "",              ""},
            {"OTH", "",     "Other Matter",         "501",  "A1", "",    "",              ""},
            {"CNC", "",     "Concordance",          "502",  "A8", "",    "",              ""},
            {"GLO", "",     "Glossary",             "503",  "A9", "",    "",              ""},
            {"TDX", "",     "Topical Index",        "504",  "B0", "",    "",              ""},
            {"NDX", "",     "Names Index",          "505",  "B1", "",    "",              ""}
        };

        // Every row goes into all three maps in table order, and that order decides which row wins
        // when two rows share a key.
        for (String[] r : rows) {
            // Ids are distinct across the table, so every row stays reachable through BY_ID.
            BY_ID.put(r[0], r);           
            // Stores the id rather than the row, so a caller resolves the row with a second BY_ID
            // lookup.
            BY_NUMBER_CODE.put(r[4], r[0]); 
            // Same scheme as the code map: abbreviation in, id out.
            BY_ABBREVIATION.put(r[1], r[0]); 
        }
    }
    

    /**
     * Returns "OT", "NT" or "DC" for book rows and "" for non-book rows; an unknown code, or null,
     * also gives "" because HashMap.get then returns null.
     */
    public static String getTestament(String bookCode) {
        String[] row = BY_ID.get(bookCode);
        return row != null ? row[5] : "";
    }

    /**
     * Parses the last column, e.g. "PSA" gives 150 and "OBA" gives 1; unknown codes and rows with
     * an empty count give 0, so 0 means no chapter count rather than an error.
     */
    public static int getChapterCount(String bookCode) {
        String[] row = BY_ID.get(bookCode);
        // The isEmpty check keeps Integer.parseInt from throwing NumberFormatException on the
        // blank counts of the front and back matter rows.
        if (row != null && !row[7].isEmpty()) {
            return Integer.parseInt(row[7]);
        }
        // Reached for unknown ids, null, and non-book rows such as "FRT" or "NDX".
        return 0;
    }

    /**
     * True only for rows whose testament column is OT, NT or DC; "FRT", "GLO" or any unknown code
     * gives false.
     */
    public static boolean isCanonical(String bookCode) {
        // Each comparison calls getTestament again, so a call may do up to three map lookups; the
        // || stops at the first match, so "NT" books take two.
        return getTestament(bookCode).equals("NT")
                || getTestament(bookCode).equals("OT")
                || getTestament(bookCode).equals("DC");
    }
}
