package app.feed2;

import app.css.StyleBuffer;

public final class LegacyParserFactory extends StyleBuffer {

    /**
     * Passes the variant number to StyleBuffer and adds nothing else.
     */
    public LegacyParserFactory(int i) {
        super(i);
    }
}
