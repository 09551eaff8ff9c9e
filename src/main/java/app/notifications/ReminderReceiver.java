package app.notifications;

import app.notification.BaseNotificationBuilder;
import app.notification.NotificationBuilder;
import app.reader2.ReaderSession;
import app.verse.VerseImageBuilder;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bririvan.zh.tov.bible.AppApplication;

import java.util.HashMap;

/**
 * Gets the alarms that ReminderNotificationHelper.refresh sets (its alarmIntent kinds) and posts
 * the reminder on its channel. A tap opens the start with the extras it reads: the verse of the
 * day opens the day's verse in the text-on-image designer, the daily reminder opens that verse,
 * and a plan's reminder opens the plan. The next alarms are then set.
 */
public final class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppApplication app = (AppApplication) context.getApplicationContext();
        BaseNotificationBuilder notifier = app.getWebCache();
        // The plan refresh chose for this alarm, read before refresh chooses the next one.
        String planId = app.getSharedPrefs().getString("plan-for-notification", "");
        // Loads the library when the app is not running and sets the next alarms.
        notifier.refresh();
        ReaderSession session = (ReaderSession) notifier.appState;
        int kind = intent.getIntExtra("reminder-kind", 0);
        HashMap<String, String> extras = new HashMap<>();
        NotificationBuilder builder;
        if (kind == 2) {
            extras.put("notification-plan", planId);
            builder = new NotificationBuilder("channel-plans",
                    session.getHighlights().findPlan(planId).values.getFirstNonEmptyText(), null);
        } else {
            VerseImageBuilder verse = new VerseImageBuilder(app, app.getSpeechHelper(), session);
            verse.prepare();
            extras.put("notification-reference", verse.referenceKey);
            if (kind == 0) {
                extras.put("notification-action", "notification-action-image");
            }
            builder = new NotificationBuilder(kind == 0 ? "channel-verse" : "channel-reminder", verse.footer, verse.verseText);
        }
        Notification notification = notifier.buildNotification(builder);
        // Each kind has its own request code, so one reminder's extras don't replace another's.
        notification.contentIntent = notifier.createPendingIntent(extras, 10 + kind);
        notifier.postNotification(40 + kind, notification);
    }
}
