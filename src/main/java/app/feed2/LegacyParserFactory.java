package app.feed2;

import app.core.VariantBase;

public final class LegacyParserFactory extends VariantBase {

    /**
     * Passes the variant number to VariantBase and adds nothing else.
     */
    public LegacyParserFactory(int i) {
        super(i);
    }
}
