/*
 * Holds CSS rules in insertion order with a selector cache. addRule finds or creates the rule for
 * a selector and parses declaration text into it, and findRule looks rules up. merge layers three
 * rules into a new one, and replaceFontFamily rewrites one font name across all rules.
 */
package app.css;

import app.util3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public final class Stylesheet extends ArrayList<CssRule> {

    /**
     * Group 1 is a name of letters and hyphens, group 2 the text up to the next ";" or the end,
     * e.g. "font-size:12px;color:red" yields font-size/"12px" and color/"red".
     */
    public final Pattern PROPERTY_PATTERN =
            java.util.regex.Pattern.compile("((?:[a-zA-Z]|-)+):(.*?)(?:;|$)", 0);

    /**
     * Matches content values in single quotes, where \' inside does not end the value.
     */
    public final Pattern CONTENT_PATTERN =
            java.util.regex.Pattern.compile("content\\s*:\\s*\'(\\\\'|[^\'])*?\'");

    public final HashMap<String, CssRule> rulesByName = new HashMap<>();

    /**
     * Later layers win: the copy of the default takes user values, then extension values override
     * both. A null default gives an empty rule with a null selector.
     */
    public static CssRule merge(CssRule defultcss,CssRule usercss,CssRule extcss ){
        final CssRule st = new CssRule(defultcss);
        if(usercss!=null) {
            for(final Declaration d : usercss.declarations) {
                st.setDeclaration(d.name, d.value);
            }
        }
        if(extcss!=null){
            for(final Declaration d : extcss.declarations) {
                st.setDeclaration(d.name, d.value);
            }

        }
        return st;
    }

    public CssRule addRule(String selector, String scope, String innerCss, String origin){
        CssRule sc = getOrCreateRule(selector);
        // Scope and origin are overwritten on each call, while declarations are merged into any
        // already parsed.
        sc.scope = scope;
        sc.origin = origin;
        sc.declarations.parse(innerCss, PROPERTY_PATTERN, CONTENT_PATTERN);
        return sc;
    }

    public void addDeclarations(String selector, String innerCss){
        addRule(selector,"",innerCss,"");
    }

    public CssRule getOrCreateRule(String selector){
        CssRule sc = this.findRule(selector);
        if (sc == null) {
            sc = new CssRule(selector);
            add(sc);
            rulesByName.put(selector, sc);
        }
        return sc;
    }

    @Override
    public void clear(){
        super.clear();
        if (rulesByName != null) rulesByName.clear();
    }

    /**
     * Blank selectors give null. A case-insensitive hit is cached under the queried spelling, so
     * later lookups with it skip the scan.
     */
    public CssRule findRule(String selector){
        CssRule sc = null;
        if (StringUtils.isNotBlank(selector)) {
            sc = rulesByName.get(selector);
            if (sc == null){
                for (CssRule x : this){
                    if (selector.equalsIgnoreCase(x.selector)){
                        rulesByName.put(selector, x);
                        return x;
                    }
                }
            }
        }
        return sc;
    }

    public void replaceFontFamily(String fontName, String newFontName){

        if (StringUtils.isNotBlank(fontName)) {
            for (CssRule cssRule : this) {
                String value = cssRule.declarations.getValue("font-family");
                if (StringUtils.isNotBlank(value)) {
                    value = value.trim();
                    // Matches the bare name or the name in single or double quotes; a blank new
                    // name removes the declaration instead.
                    if (value.equals(fontName) ||
                            value.equals("'" + fontName + "'") ||
                            value.equals("\"" + fontName + "\"")) {

                        if (StringUtils.isNotBlank(newFontName)) {
                            cssRule.setDeclaration("font-family", newFontName);
                        }
                        else {
                            cssRule.removeDeclaration("font-family");
                        }

                    }
                }
            }
        }
    }

    public Stylesheet(){
    }

    /**
     * rulesByName starts empty for the copies, and findRule fills it as selectors are looked up.
     */
    public Stylesheet(Stylesheet ss){
        clear();
        if (ss != null){
            for (CssRule x : ss){
                add(new CssRule(x));
            }
        }
    }
}
