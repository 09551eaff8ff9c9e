package app.settings;

import java.util.HashMap;

/**
 * The kind of program the configuration describes; name is its code as the configuration writes
 * it (the %program-type% placeholder).
 */
public enum ViewMode {
    RAB("rab"),
    KAB("kab");

    private static final HashMap<String, ViewMode> BY_CODE = new HashMap<>();

    static {
        for (ViewMode mode : values()) {
            BY_CODE.put(mode.name, mode);
        }
    }

    public final String name;

    ViewMode(String name) {
        this.name = name;
    }

    /** An unknown or null code gives null. */
    public static ViewMode byCode(String code) {
        return code != null ? BY_CODE.get(code) : null;
    }
}
