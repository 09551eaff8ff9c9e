/*
 * Holds one notification button: its label and the String extras its tap intent carries.
 */
package app.notification;

import java.util.HashMap;

public final class NotificationAction {

    public final String title;
    public final HashMap extras;

    public NotificationAction(String title, HashMap extras) {
        this.title = title;
        this.extras = extras;
    }
}
