package org.renvaren.app.lib.common.ai.gloo;

/** The faith traditions a Gloo request may name (sent as tradition). */
public enum GlooTradition {
    EVANGELICAL("evangelical"),
    CATHOLIC("catholic"),
    MAINLINE("mainline");

    private final String text;

    GlooTradition(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * The constant whose text or name matches, ignoring case, "-", "_" and spaces; null for an
     * unknown or blank value.
     */
    public static GlooTradition fromString(String value) {
        String key = value == null ? "" : value.replaceAll("[-_\\s]", "").toLowerCase(java.util.Locale.ROOT);
        for (GlooTradition item : values()) {
            if (!key.isEmpty() && (key.equals(item.text.replaceAll("[-_\\s]", "").toLowerCase(java.util.Locale.ROOT))
                    || key.equals(item.name().replace("_", "").toLowerCase(java.util.Locale.ROOT)))) {
                return item;
            }
        }
        return null;
    }
}
