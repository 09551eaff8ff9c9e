/*
 * Static table of known resource collections, one six-column String row each, read by
 * Note.getResourceType. That method matches column 0 case-insensitively against a note's resource
 * name and turns column 3 into a ResourceType. Column 4 holds "api" or "github", and column 5 is
 * either a slash-separated path or empty.
 */
package app.notes;

public abstract class BibleResources {

    public static final String[][] rows;
    // the fourth column is the resource type name
    static
    {
        // Each type name used here ("StudyNotes", "Dictionary") must equal a ResourceType value
        // exactly, because ResourceType.lookup is a case-sensitive HashMap. An unmatched name
        // would give a null type.
        rows = new String[][]
        {
            {
                "BiblicaStudyNotes",
                "Biblica Study Notes",
                "BSN",
                "StudyNotes",
                "api",
                ""
            },
            {
                "BiblicaStudyNotesKeyTerms",
                "Biblica Bible Dictionary",
                "BSNW",
                "Dictionary",
                "api",
                ""
            },
            {
                "AquiferOpenStudyNotes",
                "Aquifer Open Study Notes",
                "AOSN",
                "StudyNotes",
                "api",
                "BibleAquifer/AquiferOpenStudyNotes"
            },
            {
                "SILOpenTranslatorsNotes",
                "SIL Open Translator's Notes",
                "SOTN",
                "StudyNotes",
                "api",
                "BibleAquifer/SILOpenTranslatorsNotes"
            },
            {
                "UWTranslationNotes",
                "unfoldingWord Translation Notes",
                "UWTN",
                "StudyNotes",
                "github",
                "BibleAquifer/UWTranslationNotes"
            },
            {
                "TyndaleStudyNotes",
                "Tyndale Study Notes",
                "TSN",
                "StudyNotes",
                "api",
                ""
            }
        };
    }

}
