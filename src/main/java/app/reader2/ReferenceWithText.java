/*
 * Pairs a text string with a ScriptureReference; both fields are set once, in the constructor.
 */
package app.reader2;

final public class ReferenceWithText {

    public final String text;
    public final ScriptureReference reference;

    public ReferenceWithText(String text, ScriptureReference reference) {
        this.reference = reference;
        this.text = text;
    }

}
