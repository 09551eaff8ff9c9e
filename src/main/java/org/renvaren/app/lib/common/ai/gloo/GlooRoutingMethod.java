package org.renvaren.app.lib.common.ai.gloo;

/** How a Gloo chat request picks its model. */
public enum GlooRoutingMethod {
    AUTO_ROUTING("auto-routing"),
    MODEL_FAMILY("model-family"),
    MODEL_CHOICE("model-choice");

    private final String text;

    GlooRoutingMethod(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * The constant whose text or name matches, ignoring case, "-", "_" and spaces; null for an
     * unknown or blank value.
     */
    public static GlooRoutingMethod fromString(String value) {
        String key = value == null ? "" : value.replaceAll("[-_\\s]", "").toLowerCase(java.util.Locale.ROOT);
        for (GlooRoutingMethod item : values()) {
            if (!key.isEmpty() && (key.equals(item.text.replaceAll("[-_\\s]", "").toLowerCase(java.util.Locale.ROOT))
                    || key.equals(item.name().replace("_", "").toLowerCase(java.util.Locale.ROOT)))) {
                return item;
            }
        }
        return null;
    }
}
