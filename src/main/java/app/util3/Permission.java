/*
 * Ties a fixed set of constants to Android manifest permission strings and indexes them by string
 * for reverse lookup.
 */
package app.util3;

import java.util.EnumSet;
import java.util.HashMap;

public enum Permission {
    ACCESS_NETWORK_STATE("android.permission.ACCESS_NETWORK_STATE"),
    INTERNET("android.permission.INTERNET"),
    POST_NOTIFICATIONS("android.permission.POST_NOTIFICATIONS"),
    READ_EXTERNAL_STORAGE("android.permission.READ_EXTERNAL_STORAGE"),
    READ_PHONE_STATE("android.permission.READ_PHONE_STATE"),
    READ_MEDIA_AUDIO("android.permission.READ_MEDIA_AUDIO"),
    READ_MEDIA_IMAGES("android.permission.READ_MEDIA_IMAGES"),
    READ_MEDIA_VIDEO("android.permission.READ_MEDIA_VIDEO"),
    RECEIVE_BOOT_COMPLETED("android.permission.RECEIVE_BOOT_COMPLETED"),
    RECORD_AUDIO("android.permission.RECORD_AUDIO"),
    SCHEDULE_EXACT_ALARM("android.permission.SCHEDULE_EXACT_ALARM"),
    WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE"),
    VIBRATE("android.permission.VIBRATE"),
    WAKE_LOCK("android.permission.WAKE_LOCK");

    /**
     * Must stay above the static block that fills it; get returns null for an unlisted string.
     */
    public static final HashMap<String, Permission> permissionsByName = new HashMap<>();


    static {
        // Enum constructors can't reach non-constant static fields, so the map is filled here,
        // after every constant exists; the strings are distinct, so nothing is overwritten.
        for (Permission t : EnumSet.allOf(Permission.class)) {
            permissionsByName.put(t.permissionName, t);
        }
    }

    public final String permissionName;

    Permission(String permissionName) {
        this.permissionName = permissionName;
    }
}
