/*
 * Lists CSS length units, each with its suffix text, and builds a static map from each suffix back
 * to its unit once, when the enum class loads. A suffix that is not listed looks up as null.
 */
package app.fonts;

import java.util.EnumSet;
import java.util.HashMap;

public enum CssUnit {
    PIXELS("px"),
    POINTS("pt"),
    PERCENT("%"),
    RELATIVE_EM("em"),
    RELATIVE_REM("rem"),
    RELATIVE_VW("vw"),
    RELATIVE_VH("vh");

    public final String abbreviation;

    CssUnit(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public static final HashMap<String, CssUnit> unitsByAbbreviation = new HashMap<>();
    static {
        for (CssUnit unit : EnumSet.allOf(CssUnit.class)) {
            unitsByAbbreviation.put(unit.abbreviation, unit);
        }
    }
}
