/*
 * Stores a rule's CSS declarations in order, with a name index for lookup. parse splits
 * declaration text into name/value pairs and updates existing names in place. render writes them
 * back as text, either substituting colour names per language from a LanguageList or turning
 * capitalised names into CSS variables.
 */
package app.css;

import app.captions.LanguageList;
import app.theme.KeyValueList;
import app.util3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// css declarations
public final class Declarations extends ArrayList<Declaration> {

    /**
     * Keyed by the name exactly as added; add and index.put must go together, as parse and
     * StyleBuffer.setDeclaration do.
     */
    public HashMap<String, Declaration> index = new HashMap<>();
    /**
     * Tries the exact-case index first, then scans the list ignoring case; returns null when
     * neither finds the name.
     */
    public Declaration findDeclaration(String name){
        Declaration d = index.get(name);
        if (d == null){
            for (Declaration x : this){
                if (x.name.equalsIgnoreCase(name)){
                    return x;
                }
            }
        }
        return d;
    }

    @Override
    public void clear(){
        super.clear();
        // index can still be null here if it was set to null.
        if (index != null) index.clear();
    }

    public String getValue(String name){
        Declaration d = findDeclaration(name);
        return d != null ? d.value : null;
    }

    /**
     * Matches whole words starting with a letter, so "1px" is skipped while "solid" and "accent"
     * in "1px solid accent" are candidates for substitution.
     */
    public static final Pattern WORD_PATTERN = Pattern.compile("\\b([A-Za-z][A-Za-z0-9]*)\\b");

    public void parse(String innerCss,
                         Pattern propertyPattern, Pattern contentPropertyPattern) {
        if (StringUtils.isNotBlank(innerCss)){
            // Semicolons inside a content value would otherwise end the property match early, so
            // they are swapped for this token and restored afterwards.
            String substitutionToken = "£££";
            StringBuffer sb = new StringBuffer();
            boolean found = false;

            // ensure that content values
            // with semicolon characters
            // are replaced with a substitution token.
            // If the content property value is between single quotes.
            Matcher matcherContentProperty = contentPropertyPattern.matcher(innerCss);
            // Only matches containing a semicolon are rewritten; the rest are copied unchanged by
            // appendTail.
            while (matcherContentProperty.find()){

                String cValue = matcherContentProperty.group();
                if (cValue.indexOf(';') >= 0){
                    String newCValue = cValue.replace(";", substitutionToken);
                    matcherContentProperty.appendReplacement(
                            sb,
                            Matcher.quoteReplacement(newCValue) // ensure that dollar signs and slashes are treated as literals.
                    );
                    found = true;
                }
            }
            matcherContentProperty.appendTail(sb);

            // update string buffer
            innerCss = sb.toString();

            Matcher matcherProperty = propertyPattern.matcher(innerCss);

            // Group 1 gives the name and group 2 the raw value; a repeated name overwrites the
            // earlier value at its original position. E.g. "color: red; content: 'a;b'" becomes
            // "color: red; content: 'a£££b'", yielding color = "red" and content = "'a;b'" once
            // the token is turned back and the value trimmed.
            while (matcherProperty.find()) {
                String name = matcherProperty.group(1);
                String value = matcherProperty.group(2);
                if (name != null && value != null) {
                    // found means some content value was rewritten, so every value gets the token
                    // turned back into ";".
                    if (found){
                        value = value.replaceAll(substitutionToken, ";");
                        Declaration d = findDeclaration(name);
                        if (d == null) {
                            d = new Declaration();
                            d.name = name;
                            d.value = value != null ? value.trim() : "";
                            add(d);
                            index.put(name, d);
                        }
                        else {
                            d.value = value != null ? value.trim() : "";
                        }
                    }
                    else {
                        Declaration d = findDeclaration(name);
                        if (d == null) {
                            d = new Declaration();
                            d.name = name;
                            d.value = value.trim();
                            add(d);
                            index.put(name, d);
                        }
                        else {
                            d.value = value.trim();
                        }
                    }
                }
            }
        }
    }


    public String render(LanguageList langList, String lang, int renderMode){
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);

        Map<String, String> subst = null;

        if (langList != null){
            // substitution
            HashMap<String, Map<String, String>> colorsBylanguage = (HashMap) langList.cache;
            if (StringUtils.isBlank(lang)){
                subst = new HashMap<>();
            }
            else {
                subst = colorsBylanguage.get(lang);
                if (subst == null){
                    subst = new HashMap<>();
                    for(Object o : langList){
                        KeyValueList languageTuple = (KeyValueList) o;

                        if (StringUtils.isNotBlank(languageTuple.name)){
                            // Entries with a blank name are skipped; the value for this language
                            // is stored even if it is null.
                            subst.put(languageTuple.name, languageTuple.getValue(lang));
                        }

                    }
                    colorsBylanguage.put(lang, subst);
                }
            }
        }

        for (Declaration d : this){
            String name = d.name;
            String value = d.value;

            if (langList != null){
                // if it's a color, look up the variable content
                if (name.contains("color")) {

                    boolean isImportant = value.contains("!important");
                    KeyValueList t = langList.findLanguage(value.replace("!important","").trim());
                    if (t != null){
                        value = t.getValue(lang);
                        if (isImportant) {
                            value = value + " !important";
                        }
                    }
                }
                else if (name.equals("box-shadow") ||
                        name.equals("background") ||
                        name.equals("border-top") ||
                        name.equals("border-bottom") ||
                        name.equals("border-left") ||
                        name.equals("border-right")){
                    // font-size: 24px;
                    // color: #00ff00;
                    // border-top: 1px solid dark-urquoise;

                    if (subst != null && !subst.isEmpty() && !StringUtils.isBlank(value)){
                        // Each word that is a key in subst is replaced, e.g. "1px solid accent"
                        // with accent mapped to #336699 gives "1px solid #336699".
                        Matcher m = WORD_PATTERN.matcher(value);
                        StringBuffer sb2 = new StringBuffer();
                        boolean substitutionFound = false;
                        while (m.find()) {
                            String color = m.group(1);
                            String replacement = subst.get(color);
                            if (replacement != null) {
                                // It's a variable. Replace it.
                                substitutionFound = true;
                                m.appendReplacement(sb2, Matcher.quoteReplacement(replacement)); // ensure that dollar signs and slashes are treated as literals.
                            }
                            // Else, it's not a variable. Leave it unchanged.
                        }
                        // Without any replacement the value is left untouched, since sb2 holds
                        // only a partial copy.
                        if (substitutionFound){
                            m.appendTail(sb2);
                            value = sb2.toString();
                        }
                    }
                }
            }
            else {
                // langList == null
                if (renderMode == 3){
                    // Values starting with "#" or written all in lower case are kept; others are
                    // taken as variable names. E.g. color "AccentBlue" becomes
                    // "var(--AccentBlue)", and border-top "1px solid Accent" (three parts) becomes
                    // "1px solid var(--Accent)". box-shadow needs four space-separated parts.
                    if (!value.startsWith("#")){
                        if (!value.equals(value.toLowerCase())) {
                            // '#' missing.
                            if (name.contains("color")) {
                                value = "var(--" + value + ")";
                            }
                            else if (name.equals("box-shadow")){
                                String[] components = value.split(" ");
                                if (components.length == 4){
                                    value = value.replaceFirst("([a-zA-Z]+)$", "var(--$1)");
                                }
                            }
                            else if ( name.equals("border-top") ||
                                    name.equals("border-bottom")){
                                String[] components = value.split(" ");
                                if (components.length == 3){
                                    value = value.replaceFirst("([a-zA-Z]+)$", "var(--$1)");
                                }
                            }
                        }
                    }
                }
            }

            // A doubled backslash before a quote in content collapses to one: the regex matches
            // backslash-quote and the replacement writes a bare quote, so "it\\'s" becomes
            // "it\'s".
            if (name.equals("content") && value.contains("\\\\\'")){
                value = value.replaceAll("\\\\\'", "\\\'");
            }

            // Blank values are dropped from the output; modes 1 and 3 give "name: value; ", and
            // unknown modes write nothing.
            if (StringUtils.isNotBlank(value)) {
                // render modes: 1 internal, 2 editor, 3 css
                switch (renderMode) {
                    case 1 ->
                            sb.append(name).append(": ").append(value).append("; ");
                    case 3 -> {
                        sb.append(name).append(": ").append(value).append("; ");
                    }
                    // Mode 2 gives a four-space indent and one CRLF-ended line per declaration.
                    case 2 -> {
                        // used for displaying in the css editor
                        sb.append("    ").append(name).append(": ").append(value).
                                append(";").append("\r\n"); // !! don't forget the last ';'
                    }
                }
            }
        }
        return sb.toString();
    }
}
