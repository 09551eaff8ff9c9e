package writer;

import java.io.IOException;

/**
 * Appendable that prefixes every line written to the delegate with {@link #INDENTATION}.
 */
public final class IndentingAppendable implements Appendable {
    /**
     * The only state is whether the next character starts a line; the indentation is written
     * lazily, when that next character arrives.
     */
    public final Appendable delegate;
    public boolean atLineStart = true;

    public IndentingAppendable(Appendable delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Appendable append(char c) throws IOException {
        if (atLineStart) {
            atLineStart = false;
            delegate.append(INDENTATION);
        }
        // A trailing newline only arms the flag, so output ending in '\n' never leaves dangling
        // indentation.
        atLineStart = c == '\n';
        delegate.append(c);
        return this;
    }

    @Override
    public final Appendable append(CharSequence seq) throws IOException {
        // A null sequence is treated as empty; this still emits pending indentation.
        if (seq == null) seq = "";
        append(seq, 0, seq.length());
        return this;
    }

    @Override
    public final Appendable append(CharSequence csq, int start, int end) throws IOException {
        if (csq == null) csq = "";
        if (atLineStart) {
            atLineStart = false;
            delegate.append(INDENTATION);
        }
        // Each character goes through append(char), so every newline in the range arms the next
        // indentation.
        for (int i = start; i < end; i++) {
            append(csq.charAt(i));
        }
        return this;
    }

    private static final CharSequence INDENTATION = "  ";
}
