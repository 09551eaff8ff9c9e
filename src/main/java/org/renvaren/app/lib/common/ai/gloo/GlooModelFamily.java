package org.renvaren.app.lib.common.ai.gloo;

/** The model families a Gloo request may name (sent as model_family). */
public enum GlooModelFamily {
    OPENAI("OpenAI"),
    ANTHROPIC("Anthropic"),
    GOOGLE("Google"),
    OPEN_SOURCE("OpenSource");

    private final String text;

    GlooModelFamily(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * The constant whose text or name matches, ignoring case, "-", "_" and spaces; null for an
     * unknown or blank value.
     */
    public static GlooModelFamily fromString(String value) {
        String key = value == null ? "" : value.replaceAll("[-_\\s]", "").toLowerCase(java.util.Locale.ROOT);
        for (GlooModelFamily item : values()) {
            if (!key.isEmpty() && (key.equals(item.text.replaceAll("[-_\\s]", "").toLowerCase(java.util.Locale.ROOT))
                    || key.equals(item.name().replace("_", "").toLowerCase(java.util.Locale.ROOT)))) {
                return item;
            }
        }
        return null;
    }
}
