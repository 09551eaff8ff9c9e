package app.util3;

import app.util.ExpressionParser;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers for dates, calculator expressions, digit normalising and colours.
 */
public final class Clock {
    /** The calculator's operators: add, subtract (also the sign), multiply, divide. */
    public static final String OPERATORS = "+\u2212\u00d7\u00f7";

    /** The 140 CSS colour names with their "#rrggbb" values. */
    public static final String[][] namedColors = {
            {"AliceBlue", "#F0F8FF"}, {"AntiqueWhite", "#FAEBD7"}, {"Aqua", "#00FFFF"}, {"Aquamarine", "#7FFFD4"},
            {"Azure", "#F0FFFF"}, {"Beige", "#F5F5DC"}, {"Bisque", "#FFE4C4"}, {"Black", "#000000"},
            {"BlanchedAlmond", "#FFEBCD"}, {"Blue", "#0000FF"}, {"BlueViolet", "#8A2BE2"}, {"Brown", "#A52A2A"},
            {"BurlyWood", "#DEB887"}, {"CadetBlue", "#5F9EA0"}, {"Chartreuse", "#7FFF00"}, {"Chocolate", "#D2691E"},
            {"Coral", "#FF7F50"}, {"CornflowerBlue", "#6495ED"}, {"Cornsilk", "#FFF8DC"}, {"Crimson", "#DC143C"},
            {"Cyan", "#00FFFF"}, {"DarkBlue", "#00008B"}, {"DarkCyan", "#008B8B"}, {"DarkGoldenRod", "#B8860B"},
            {"DarkGray", "#A9A9A9"}, {"DarkGreen", "#006400"}, {"DarkKhaki", "#BDB76B"}, {"DarkMagenta", "#8B008B"},
            {"DarkOliveGreen", "#556B2F"}, {"DarkOrange", "#FF8C00"}, {"DarkOrchid", "#9932CC"}, {"DarkRed", "#8B0000"},
            {"DarkSalmon", "#E9967A"}, {"DarkSeaGreen", "#8FBC8F"}, {"DarkSlateBlue", "#483D8B"}, {"DarkSlateGray", "#2F4F4F"},
            {"DarkTurquoise", "#00CED1"}, {"DarkViolet", "#9400D3"}, {"DeepPink", "#FF1493"}, {"DeepSkyBlue", "#00BFFF"},
            {"DimGray", "#696969"}, {"DodgerBlue", "#1E90FF"}, {"FireBrick", "#B22222"}, {"FloralWhite", "#FFFAF0"},
            {"ForestGreen", "#228B22"}, {"Fuchsia", "#FF00FF"}, {"Gainsboro", "#DCDCDC"}, {"GhostWhite", "#F8F8FF"},
            {"Gold", "#FFD700"}, {"GoldenRod", "#DAA520"}, {"Gray", "#808080"}, {"Green", "#008000"},
            {"GreenYellow", "#ADFF2F"}, {"HoneyDew", "#F0FFF0"}, {"HotPink", "#FF69B4"}, {"IndianRed", "#CD5C5C"},
            {"Indigo", "#4B0082"}, {"Ivory", "#FFFFF0"}, {"Khaki", "#F0E68C"}, {"Lavender", "#E6E6FA"},
            {"LavenderBlush", "#FFF0F5"}, {"LawnGreen", "#7CFC00"}, {"LemonChiffon", "#FFFACD"}, {"LightBlue", "#ADD8E6"},
            {"LightCoral", "#F08080"}, {"LightCyan", "#E0FFFF"}, {"LightGoldenRodYellow", "#FAFAD2"}, {"LightGray", "#D3D3D3"},
            {"LightGreen", "#90EE90"}, {"LightPink", "#FFB6C1"}, {"LightSalmon", "#FFA07A"}, {"LightSeaGreen", "#20B2AA"},
            {"LightSkyBlue", "#87CEFA"}, {"LightSlateGray", "#778899"}, {"LightSteelBlue", "#B0C4DE"}, {"LightYellow", "#FFFFE0"},
            {"Lime", "#00FF00"}, {"LimeGreen", "#32CD32"}, {"Linen", "#FAF0E6"}, {"Magenta", "#FF00FF"},
            {"Maroon", "#800000"}, {"MediumAquaMarine", "#66CDAA"}, {"MediumBlue", "#0000CD"}, {"MediumOrchid", "#BA55D3"},
            {"MediumPurple", "#9370DB"}, {"MediumSeaGreen", "#3CB371"}, {"MediumSlateBlue", "#7B68EE"}, {"MediumSpringGreen", "#00FA9A"},
            {"MediumTurquoise", "#48D1CC"}, {"MediumVioletRed", "#C71585"}, {"MidnightBlue", "#191970"}, {"MintCream", "#F5FFFA"},
            {"MistyRose", "#FFE4E1"}, {"Moccasin", "#FFE4B5"}, {"NavajoWhite", "#FFDEAD"}, {"Navy", "#000080"},
            {"OldLace", "#FDF5E6"}, {"Olive", "#808000"}, {"OliveDrab", "#6B8E23"}, {"Orange", "#FFA500"},
            {"OrangeRed", "#FF4500"}, {"Orchid", "#DA70D6"}, {"PaleGoldenRod", "#EEE8AA"}, {"PaleGreen", "#98FB98"},
            {"PaleTurquoise", "#AFEEEE"}, {"PaleVioletRed", "#DB7093"}, {"PapayaWhip", "#FFEFD5"}, {"PeachPuff", "#FFDAB9"},
            {"Peru", "#CD853F"}, {"Pink", "#FFC0CB"}, {"Plum", "#DDA0DD"}, {"PowderBlue", "#B0E0E6"},
            {"Purple", "#800080"}, {"Red", "#FF0000"}, {"RosyBrown", "#BC8F8F"}, {"RoyalBlue", "#4169E1"},
            {"SaddleBrown", "#8B4513"}, {"Salmon", "#FA8072"}, {"SandyBrown", "#F4A460"}, {"SeaGreen", "#2E8B57"},
            {"SeaShell", "#FFF5EE"}, {"Sienna", "#A0522D"}, {"Silver", "#C0C0C0"}, {"SkyBlue", "#87CEEB"},
            {"SlateBlue", "#6A5ACD"}, {"SlateGray", "#708090"}, {"Snow", "#FFFAFA"}, {"SpringGreen", "#00FF7F"},
            {"SteelBlue", "#4682B4"}, {"Tan", "#D2B48C"}, {"Teal", "#008080"}, {"Thistle", "#D8BFD8"},
            {"Tomato", "#FF6347"}, {"Turquoise", "#40E0D0"}, {"Violet", "#EE82EE"}, {"Wheat", "#F5DEB3"},
            {"White", "#FFFFFF"}, {"WhiteSmoke", "#F5F5F5"}, {"Yellow", "#FFFF00"}, {"YellowGreen", "#9ACD32"},
    };

    /** The base (level 500) colour of each colour family that the themes name. */
    public static final String[][] FAMILY_COLORS = {
            {"Red", "#F44336"}, {"Pink", "#E91E63"}, {"Purple", "#9C27B0"}, {"Deep Purple", "#673AB7"},
            {"Indigo", "#3F51B5"}, {"Blue", "#2196F3"}, {"Light Blue", "#03A9F4"}, {"Cyan", "#00BCD4"},
            {"Teal", "#009688"}, {"Green", "#4CAF50"}, {"Light Green", "#8BC34A"}, {"Lime", "#CDDC39"},
            {"Yellow", "#FFEB3B"}, {"Amber", "#FFC107"}, {"Orange", "#FF9800"}, {"Deep Orange", "#FF5722"},
            {"Brown", "#795548"}, {"Grey", "#9E9E9E"}, {"Blue Grey", "#607D8B"},
            {"India Green", "#138808"}, {"Pakistan Green", "#006600"}, {"Asparagus Green", "#87A96B"},
            {"Dark Olive Green", "#556B2F"}, {"Shamrock Green", "#009E60"}, {"Dark Orange", "#FF8C00"},
            {"Chocolate", "#7B3F00"}, {"White", "#FFFFFF"}, {"Black", "#000000"},
    };

    private Clock() {
    }

    // ---- dates ----

    public static Date now() {
        return new Date();
    }

    /** True when both dates fall on the same calendar day. */
    public static boolean isSameDay(Date first, Date second) {
        if (first == null || second == null) return false;
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** True when date falls on the day of limit or later; a missing date or limit counts as true. */
    public static boolean isOnOrAfter(Date date, Date limit) {
        if (date == null || limit == null) return true;
        return isSameDay(date, limit) || date.after(limit);
    }

    // ---- calculator ----

    public static boolean isOperator(char c) {
        return OPERATORS.indexOf(c) >= 0;
    }

    public static boolean endsWithOperator(String expression) {
        return expression != null && !expression.isEmpty() && isOperator(expression.charAt(expression.length() - 1));
    }

    /**
     * Index of the last operator between two operands at or before from; -1 when there is none.
     * A minus at the start or after another operator is a sign, not an operator.
     */
    public static int findOperatorIndex(int from, String expression) {
        if (expression == null) return -1;
        for (int i = Math.min(from, expression.length() - 1); i > 0; i--) {
            if (isOperator(expression.charAt(i)) && !isOperator(expression.charAt(i - 1))) {
                return i;
            }
        }
        return -1;
    }

    /** Where the last operand (with its sign) starts: just after the last operator, or 0. */
    public static int findOperatorIndex(String expression) {
        if (expression == null) return 0;
        return findOperatorIndex(expression.length() - 1, expression) + 1;
    }

    /** Where the last number (with its sign) starts. */
    public static int startOfLastNumber(String expression) {
        return findOperatorIndex(expression);
    }

    /** The keypad expression in the parser's form: ASCII operators and "." as the decimal point. */
    public static String normalize(char decimalSeparator, String expression) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < expression.length(); i++) {
            char c = expression.charAt(i);
            if (c == decimalSeparator) sb.append('.');
            else if (c == '\u2212') sb.append('-');
            else if (c == '\u00d7') sb.append('*');
            else if (c == '\u00f7') sb.append('/');
            else sb.append(c);
        }
        return normalizeDigits(sb.toString());
    }

    /** The value of a parser-form expression; throws a RuntimeException when it doesn't parse. */
    public static double parseNumber(String expression) {
        ExpressionParser parser = new ExpressionParser(expression);
        parser.nextChar();
        double value = parser.parseExpression();
        if (parser.pos < expression.length()) {
            throw new RuntimeException("Unexpected: " + (char) parser.ch);
        }
        return value;
    }

    /** The value of a keypad expression. */
    public static double evaluate(char decimalSeparator, String expression) {
        return parseNumber(normalize(decimalSeparator, expression));
    }

    // ---- digits ----

    /** The text with every decimal digit of any script (Arabic-Indic, Devanagari...) made ASCII. */
    public static String normalizeDigits(String text) {
        if (text == null) return null;
        StringBuilder sb = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c > '9' && Character.isDigit(c)) {
                if (sb == null) sb = new StringBuilder(text);
                sb.setCharAt(i, (char) ('0' + Character.digit(c, 10)));
            }
        }
        return sb != null ? sb.toString() : text;
    }

    // ---- colours ----

    /** "#rrggbb" as a JavaScript array "[r,g,b]"; other text is returned unchanged. */
    public static String toJsColor(String color) {
        if (color == null) return null;
        String hex = color.trim();
        if (hex.startsWith("#")) hex = hex.substring(1);
        if (hex.length() == 3) {
            hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
        }
        if (hex.length() == 8) hex = hex.substring(2);
        if (hex.length() != 6) return color;
        try {
            int rgb = Integer.parseInt(hex, 16);
            return "[" + ((rgb >> 16) & 0xff) + "," + ((rgb >> 8) & 0xff) + "," + (rgb & 0xff) + "]";
        } catch (NumberFormatException e) {
            return color;
        }
    }

    /** An sRGB channel (0..1) in linear light, as the relative-luminance formula takes it. */
    public static double toLinear(double channel) {
        return channel <= 0.03928 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4);
    }

    /**
     * The shade of a colour family at a level: 500 is the family's base colour, lower levels mix
     * it towards white (0 is white) and higher ones towards black (1500 is black). Null for an
     * unknown family.
     */
    public static String g(int level, String family) {
        String base = null;
        if (family != null) {
            for (String[] row : FAMILY_COLORS) {
                if (row[0].equalsIgnoreCase(family.trim())) {
                    base = row[1];
                    break;
                }
            }
        }
        if (base == null) return null;
        int rgb = Integer.parseInt(base.substring(1), 16);
        int r = (rgb >> 16) & 0xff, gr = (rgb >> 8) & 0xff, b = rgb & 0xff;
        int target;
        double t;
        if (level <= 500) {
            target = 255;
            t = (500 - Math.max(0, level)) / 500.0;
        } else {
            target = 0;
            t = (Math.min(1500, level) - 500) / 1000.0;
        }
        r = (int) Math.round(r + (target - r) * t);
        gr = (int) Math.round(gr + (target - gr) * t);
        b = (int) Math.round(b + (target - b) * t);
        return String.format(Locale.US, "#%02X%02X%02X", r, gr, b);
    }

    /** The shade of a colour family at a level given as text ("500"). */
    public static String h(String family, String level) {
        return g(StringUtils.parseDigitsInt(level), family);
    }
}
