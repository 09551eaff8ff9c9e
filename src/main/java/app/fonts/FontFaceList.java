/*
 * Answers font lookups on a raw list of faces, reading each face's weight and style from its
 * declarations under "font-weight" and "font-style". Matching moves from exact family, weight and
 * style down through looser passes, ending at the face in slot 0. Family names are collected in
 * first-seen order with internal "font-kb-" families hidden. The same list type also carries
 * content entries and an optional name, which are checked without any font casts.
 */
package app.fonts;

import java.util.ArrayList;

import app.css.Declarations;
import app.reader2.ContentEntry;
import app.util3.StringUtils;

/**
 * Raw list: holds FontFace items as the font list, and ContentEntry items as a page's, block's or
 * sidebar's entries.
 */
public final class FontFaceList extends ArrayList {
    public static final int DEFAULT_INDEX = 0;

    public Object name;

    /**
     * Returns null on an empty list rather than throwing.
     */
    public final FontFace firstFace() {
        if (!isEmpty()) {
            return (FontFace) get(DEFAULT_INDEX);
        }

        return null;
    }

    /**
     * The match is exact and case-sensitive, and the first face in list order wins; a blank name
     * returns null without scanning.
     */
    public final FontFace findByFamily(String familyName) {
        if (StringUtils.isNotBlank(familyName)) {
            for (FontFace item : (ArrayList<FontFace>) this) {
                if (familyName.equals(item.family)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Returns "" when no visible family remains. A null family is kept by listFamilies, so it
     * comes back as null if it is first.
     */
    public final String getFirstFamily() {
        ArrayList<String> families = listFamilies();
        if (families.isEmpty()) {
            return "";
        } else {
            return families.get(DEFAULT_INDEX);
        }
    }

    // Tries an exact family/weight/style match, then family only, then weight only, then the first face.
    public final FontFace findBestMatch(String family, String weight, String style) {
        // Null arguments become "" so the equalsIgnoreCase calls below are made on non-null
        // strings.
        if (family == null) {
            family = "";
        }

        if (weight == null) {
            weight = "";
        }

        if (style == null) {
            style = "";
        }

        FontFace match = null;
        for (FontFace item : (ArrayList<FontFace>) this) {

            String foundWeight = ((Declarations) item.declarations).getValue("font-weight");
            String foundStyle = ((Declarations) item.declarations).getValue("font-style");
            if (family.equalsIgnoreCase(item.family) && weight.equalsIgnoreCase(foundWeight)) {
                // An empty style also accepts a face declared "normal". For example,
                // findBestMatch("Lato", "700", null) picks a Lato face with weight 700 and style
                // "normal".
                if (style.equalsIgnoreCase(foundStyle) || (style.equals("") && foundStyle.equals("normal"))) {
                    match = item;
                    break;
                }
            }
        }

        // The second pass ignores weight and style and takes the first face of the same family,
        // case-insensitively.
        if (match == null) {
            for (FontFace item : (ArrayList<FontFace>) this) {
                if (family.equalsIgnoreCase(item.family)) {
                    match = item;
                    break;
                }
            }
        }

        // The third pass ignores family. For example, weight "700" with no Lato face at all picks
        // the first 700 face of any family.
        if (match == null) {
            for (FontFace item4 : (ArrayList<FontFace>) this) {
                String foundWeight = ((Declarations) item4.declarations).getValue("font-weight");
                if (weight.equalsIgnoreCase(foundWeight)) {
                    match = item4;
                    break;
                }
            }
        }

        // Falls back to slot 0, which is null when the list is empty.
        if (match == null) {
            return firstFace();
        } else {
            return match;
        }
    }

    /**
     * Removes duplicates first while keeping first-seen order; the contains check is linear, so
     * the cost grows with the square of the face count.
     */
    public final ArrayList<String> listFamilies() {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> families = new ArrayList<>();

        for (FontFace item : (ArrayList<FontFace>) this) {
            String itemFamily = item.family;
            if (!families.contains(itemFamily)) {
                families.add(itemFamily);
            }
        }

        for (String family : families) {
            if (family != null) {
                // Families starting with "font-kb-" are dropped from the result, while null
                // families pass through.
                if (family.startsWith("font-kb-")) {
                    continue;
                }
            }

            items.add(family);
        }

        return items;
    }

    /**
     * The blank check runs first, so findByFamily is never called for a blank name.
     */
    public final boolean containsFamily(String familyName) {
        return StringUtils.isNotBlank(familyName) && findByFamily(familyName) != null;
    }

    /**
     * Uses the same test as the first pass of findBestMatch, but the arguments are not normalised,
     * so callers must pass non-null strings.
     */
    public final boolean hasFace(String family, String fontWeight, String fontStyle) {
        boolean foundFace = false;
        for (FontFace item : (ArrayList<FontFace>) this) {
            String foundWeight = ((Declarations) item.declarations).getValue("font-weight");
            String foundStyle = ((Declarations) item.declarations).getValue("font-style");
            if (family.equalsIgnoreCase(item.family) && fontWeight.equalsIgnoreCase(foundWeight)) {
                if (fontStyle.equalsIgnoreCase(foundStyle) || (fontStyle.equals("") && foundStyle.equals("normal"))) {
                    foundFace = true;
                    break;
                }
            }
        }
        return foundFace;
    }

    /**
     * Casts every element to ContentEntry, so this is only meant for lists holding entries. It
     * returns true as soon as any entry has type "v".
     */
    public final boolean hasVariableFont() {
        boolean hasVariable = false;
        for (Object entry : this) {
            if (((ContentEntry) entry).type.equals("v")) {
                hasVariable = true;
                break;
            }
        }
        return hasVariable;
    }

    /**
     * name is cast to String; a null name always gives false.
     */
    public final boolean isNamed(String name) {
        String currentName = (String) this.name;
        return (currentName != null) && currentName.equals(name);
    }
}
