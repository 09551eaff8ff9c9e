/*
 * Represents one CSS rule: a selector with scope, origin and style type over the declaration list
 * from StyleBuffer. Rules are created empty or copied, filled by Stylesheet or setDeclaration,
 * rendered through Declarations.render, and compared by selector, scope and declaration values.
 */
package app.css;

import app.captions.LanguageList;
import app.util3.StringUtils;

import java.util.EnumSet;

    /**
     * A rule is a declaration buffer (kind 0); declarations is always set.
     */
    public final class CssRule extends StyleBuffer {
        public String selector;

        public String scope;

        public String origin;
        /**
         * A null or blank origin gives false, and the match ignores case.
         */
        public boolean isUi(){
            return (StringUtils.isNotBlank(origin) && origin.equalsIgnoreCase("ui"));
        }
        public boolean isCustom(){
            return (StringUtils.isNotBlank(origin) && origin.equalsIgnoreCase("custom"));
        }

        public StyleType type;

        /** Set on the rules of the default style tables. */
        public boolean enabled;

        public CssRule(String sel){
            super(0);
            this.selector = sel;
            EnumSet.of(Scope.APP_LEVEL);
            type = StyleType.NONE;
        }

        /**
         * Copies declarations through setDeclaration, so the copy gets its own Declaration
         * objects. enabled is not copied, and a null source gives a rule with a null selector.
         */
        public CssRule(CssRule sc){
            super(0);
            EnumSet.of(Scope.APP_LEVEL);
            type = StyleType.NONE;
            if (sc != null){
                this.selector = sc.selector;
                this.scope = sc.scope;
                this.origin = sc.origin;
                this.type = sc.type;
                this.lineEnded = sc.lineEnded;

                Declarations declarations = sc.declarations;
                for (Declaration dec : declarations) {
                    setDeclaration(dec.name, dec.value);
                }
            }
        }

        public String render(LanguageList langList, String language, int renderMode, StringBuilder sb){

            // The caller's builder is cleared first, so it can be reused across calls.
            if (sb.length() > 0) sb.delete(0, sb.length());


            // Modes 1 and 3 give one line, e.g. selector "p" with color red gives "p { color: red;
            // }". Mode 2 puts each part on a CRLF-ended line, and other modes return "".
            String val = declarations.render(langList, language, renderMode);
            // render modes: 1 internal, 2 editor, 3 css
            switch (renderMode) {
                case 1 -> {
                    // "<selector> { <value> }"
                    sb.append(selector).append(" { ").append(val).append("}");
                }
                case 2 -> {
                    sb.append(selector).append(" {").append("\r\n").append(val);

                    sb.append("}").append("\r\n");
                }
                case 3 -> {
                    sb.append(selector).append(" { ").append(val).append("}");
                }
            }
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            Declarations declarations = this.declarations;

            if (o instanceof CssRule) {
                CssRule other = (CssRule) o;
                Declarations otherDeclarations = other.declarations;
                // Null and blank scopes both compare as "".
                String thisScope = StringUtils.isNotBlank(other.scope) ? other.scope : "";
                String otherScope = StringUtils.isNotBlank(scope) ? scope : "";
                boolean result = other.selector.equals(selector) && thisScope.equals(otherScope);
                if (result) {
                    // Order does not matter: each value here must equal the other rule's value
                    // under the same name.
                    result = otherDeclarations.size() == declarations.size();
                }
                if (result) {
                    for (Declaration dec : declarations) {
                        if (!dec.value.equals(otherDeclarations.getValue(dec.name))) {
                            result = false;
                        }
                    }
                }
                return result;
            }
            return false;
        }
    }
