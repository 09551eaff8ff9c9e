package app.feed;

/**
 * Several small callbacks in one class; kind says which one an instance is. Kind 9 is the string
 * decoder of the project's hidden strings, which is not made to work here: it gives its input
 * back unchanged.
 */
public final class CallbackAdapter {
    public final int kind;
    public Object target;

    public CallbackAdapter(int kind) { this.kind = kind; }
    public CallbackAdapter(int kind, Object target) { this.kind = kind; this.target = target; }
    public CallbackAdapter(int kind, boolean flag) { this.kind = kind; }
    public CallbackAdapter(int kind, Object target, Object second, boolean flag) { this.kind = kind; this.target = target; }

    /** Kind 9: the decoder of hidden strings; decodes nothing and returns the text as given. */
    public final String decryptString(String text) {
        return text;
    }
}
