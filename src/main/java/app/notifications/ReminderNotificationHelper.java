/*
 * Schedules the reminder alarms and posts download-progress notifications. refresh cancels the
 * three alarm kinds and then sets them again: the verse-of-the-day and daily-reminder alarms from
 * reader settings through computeNextTime, and a plan alarm from the started plan with the
 * earliest reminder. Before the plan alarm is set, that plan's title is stored under
 * plan-for-notification. alarmIntent uses the kind as the request code, so cancel and setAlarm in
 * refresh act on the same alarm. getChannelImportance and showDownloadProgress serve the
 * notification channels and a progress notification with a cancel action.
 */
package app.notifications;

import app.captions.LoadingIndicator;
import app.captions.SettingEntry;
import app.captions.SettingsList;
import app.main.LocalDataStore;
import app.network.AppStorage;
import app.notification.BaseNotificationBuilder;
import app.notification.NotificationAction;
import app.notification.NotificationBuilder;
import app.plan.PlanSetup;
import app.plan.ScheduleEntry;
import app.plan.Section;
import app.reader2.ReaderSession;
import app.settings.SettingsProvider;
import app.time.Dimensions;
import app.util3.Clock;
import app.util3.StringUtils;
import app.util3.Translator;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.bririvan.zh.tov.bible.AppApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public final class ReminderNotificationHelper
  extends BaseNotificationBuilder
{
  // ***** CONSTRUCTOR *****
  public ReminderNotificationHelper
    (ContextWrapper wrapper, ReaderSession state)
  {
    super(wrapper, state);
  }




/**
 * Example: at 14:30 a start of 15:00 gives today at 15:00, while a start of 09:00 gives tomorrow
 * at 09:00.
 */
public static Calendar computeNextTime
  (Dimensions start)
{
  // Return the next occurrence of the given time of day
  Calendar time = Calendar.getInstance();
  Calendar next = Calendar.getInstance();
  next.set(Calendar.HOUR_OF_DAY, start.hour);
  next.set(Calendar.MINUTE, start.minute);
  // Seconds and milliseconds are zeroed, so at 09:00:20 a start of 09:00 already counts as past
  // and moves to the next day.
  next.set(Calendar.SECOND, 0);
  next.set(Calendar.MILLISECOND, 0);
  if (next.before(time)) next.add(Calendar.DAY_OF_MONTH, 1);
  return (next);
}




/**
 * Runs only while the session is not marked active. It rebuilds all three alarms from the current
 * settings and plans.
 */
@Override
  public final void refresh()
{
  // Reload the app definition if needed and find the plan with the next reminder.
  if ((this.appState == null) || (!this.appState.active)) {
    final app.reader2.ReaderSession settings = (app.reader2.ReaderSession)
      this.appState;
    // The library is loaded only when the session has no playable content. Preferences are applied
    // in every case before any setting is read.
    if (!settings.hasPlayableContent()) {
      Log.i("AB-Notifications", "Loading app definition for " +
        this.getApplication().getPackageName());
      AppApplication app = (AppApplication)
        this.context.getApplicationContext();
      app.getSpeechHelper().loadLibrary(false);
    }
    final AppApplication app = (AppApplication) this.context
      .getApplicationContext();
    app.getSpeechHelper().applyPreferences();

    Log.i("AB-Notifications", "Setting alarms...");
    // The alarms set before are cancelled; each reminder still on is set again below.
    AlarmManager manager = (AlarmManager)
      this.context.getSystemService(Context.ALARM_SERVICE);
    // Each cancel uses the same alarmIntent(kind) that setAlarm uses, so it removes exactly that
    // kind's alarm. A null manager just skips the step.
    if (manager != null) manager.cancel(this.alarmIntent(0));

    manager = (AlarmManager)
      this.context.getSystemService(Context.ALARM_SERVICE);
    if (manager != null) manager.cancel(this.alarmIntent(1));

    manager = (AlarmManager)
      this.context.getSystemService(Context.ALARM_SERVICE);
    if (manager != null) manager.cancel(this.alarmIntent(2));

    // Verse of the day
    if (settings.readerSettings.getSettings().getBoolean("verse-of-the-day")) {
      SettingEntry entry = settings.readerSettings.getSettings()
        .find("verse-of-the-day-time");
      // If the switch is on but no time entry exists, the alarm stays cancelled.
      Dimensions start
        = (entry != null) ? new Dimensions(entry.value) : (Dimensions) null;
      if (start != null) {
        Calendar next = ReminderNotificationHelper.computeNextTime(start);
        manager = (AlarmManager) this.context
          .getSystemService(Context.ALARM_SERVICE);
        // Kind 0 is the verse-of-the-day alarm.
        if (manager != null) this.setAlarm(manager, 0, next);
      }
    }

    // Daily reminder
    if (settings.readerSettings.getSettings().getBoolean("daily-reminder")) {
      SettingEntry entry = settings.readerSettings.getSettings()
        .find("daily-reminder-time");
      Dimensions start = (entry != null) ? new Dimensions(entry.value) :
        (Dimensions) null;
      if (start != null) {
        Calendar next = ReminderNotificationHelper.computeNextTime(start);
        manager = (AlarmManager)
          this.context.getSystemService(Context.ALARM_SERVICE);
        // Kind 1 is the daily-reminder alarm.
        if (manager != null) this.setAlarm(manager, 1, next);
      }
    }

    // Find the plan with the earliest upcoming reminder.
    if (settings.hasHighlights()) {
      // Plans are restored from local storage before the scan, so the loop sees the stored plans.
      new LocalDataStore(this.context, settings).restorePlans();
      Date startDate = null;
      PlanSetup notifyPlan = (PlanSetup) null;
      for (final PlanSetup plan
        : (ArrayList<PlanSetup>) settings.getHighlights())
      {
        SettingsList planSettings = plan.settings;
        Date planDate;
        planDate = null;
        // A plan that has not been started never gets a reminder date.
        if (plan.isStarted()) {
          String text1;
          // A reminder time counts only when its switch is on and its time string is not blank;
          // otherwise it is null.
          final Dimensions startTime1 = (planSettings.getBoolean("reminder-1") &&
            StringUtils.isNotBlank(text1 = planSettings.getString("reminder-time-1", "")))
            ? new Dimensions(text1) :
            (Dimensions) null;
          String text2;
          final Dimensions startTime2 = (planSettings.getBoolean("reminder-2") &&
            StringUtils.isNotBlank(text2 = planSettings.getString("reminder-time-2", "")))
            ? new Dimensions(text2) :
            (Dimensions) null;

          // Get the first incomplete date in the schedule or today.
          if (startTime1 != null) {
            // A plan date is found only when reminder 1 is set; a plan with only reminder 2 on
            // gets no date.
            Date fromDate = new Date();
            // With assign-dates, a first open entry dated after today replaces today. If no entry
            // with a section is still open, fromDate becomes null and the plan is skipped.
            if (planSettings.getBoolean("assign-dates")) {
              // Locate the first entry that has not been completed
              ScheduleEntry entry = null;
              for (final Object entryObj
                : plan.buildSchedule().entries)
              {
                final ScheduleEntry entry1 = (ScheduleEntry) entryObj;
                final Section section = entry1.section;
                if ((section != null) && !section.isComplete()) {
                  entry = entry1;
                  break;
                }
              }
              if (entry != null) {
                // A past date or today's date leaves fromDate at the present moment.
                if (!entry.date.before(fromDate) &&
                  !Clock.isSameDay(entry.date, fromDate))
                  fromDate = entry.date;
              }
              else fromDate = null;
            }
            if (fromDate != null) {
              // Start from the next minute.
              Calendar currentTime = Calendar.getInstance();
              // Adding 24*60+1 before the modulo gives the next minute, wrapped past midnight: at
              // 23:59 it gives (1439+1441)%1440 = 0, which is 00:00.
              int minutes = (int) ((currentTime.get(Calendar.HOUR_OF_DAY) *
                60 + currentTime.get(Calendar.MINUTE) + (24 * 60 + 1)) % (24 *
                60));
              int hours = minutes / 60;
              minutes = minutes % 60;
              Dimensions choice = startTime1;
              // waitTime1 holds reminder 2's wait and waitTime2 holds reminder 1's; a tie keeps
              // reminder 1. Example: at 10:00 with reminder 1 at 08:00 and reminder 2 at 12:00,
              // the waits are 1320 and 120 minutes, so 12:00 is chosen.
              if (startTime2 != null) {
                // Take whichever one is closest.
                final int delay1 = (int) (startTime2.hour * 60 + startTime2.minute
                   - (hours * 60 + minutes));
                final int delay2 = (int)
                  (startTime1.hour * 60 + startTime1.minute - (hours * 60 + minutes));
                int waitTime1 = delay1;
                if (waitTime1 < 0) waitTime1 += (24 * 60);
                int waitTime2 = delay2;
                if (waitTime2 < 0) waitTime2 += (24 * 60);
                if (waitTime1 < waitTime2) choice = startTime2;
              }
              Calendar next = Calendar.getInstance();
              next.setTime(fromDate);
              // If the time has already passed today, use the next day; a later first open day
              // keeps its own date.
              if (Clock.isSameDay(fromDate, new Date()) && ((choice.hour < hours) ||
                ((choice.hour <= hours) && (choice.minute < minutes))))
                next.add(Calendar.DATE, 1);
              next.set(Calendar.HOUR_OF_DAY, choice.hour);
              next.set(Calendar.MINUTE, choice.minute);
              next.set(Calendar.SECOND, 0);
              planDate = next.getTime();
            }
          }
          // Only a strictly earlier date replaces the current one, so on a tie the plan met first
          // in the list is kept.
          if (((planDate != null) && ((startDate == null) || planDate.before
            (startDate))))
          {
            startDate = planDate;
            notifyPlan = plan;
          }
        }
      }

      // notifyPlan is set together with startDate, so it is non-null here.
      if (startDate != null) {
        final AppApplication application = this.getApplication();
        SharedPreferences.Editor editor = ((AppStorage)
          ((application != null) ? application.getSharedPrefs() : null))
          .preferences.edit();
        editor.putString("plan-for-notification", notifyPlan.title);
        editor.apply();
      }

      if (startDate != null) {
        Calendar next = Calendar.getInstance();
        next.setTime(startDate);
        manager = (AlarmManager)
          this.context.getSystemService(Context.ALARM_SERVICE);
        // Kind 2 is the plan reminder.
        if (manager != null) this.setAlarm(manager, 2, next);
      }
    }
  }
}




/**
 * The broadcast that ReminderReceiver gets at a reminder's time. Kind 0 is the verse of the day,
 * 1 the daily reminder and 2 a plan's reminder; the kind is also the request code, so each kind
 * has its own alarm.
 */
public final PendingIntent alarmIntent
  (int kind)
{
  Intent intent = new Intent(this.context, ReminderReceiver.class);
  // The extra tells the receiver which kind fired.
  intent.putExtra("reminder-kind", kind);
  // The three intents differ only in their extras, which are not compared when pending intents are
  // matched, so the separate request code keeps the kinds apart. FLAG_UPDATE_CURRENT replaces the
  // extras of an existing one.
  return (PendingIntent.getBroadcast(this.context, kind, intent,
    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
}




/**
 * From Android 12 an exact alarm needs the user's leave; without it the alarm is set inexact.
 */
public final void setAlarm
  (AlarmManager manager, int kind, Calendar time)
{
  // SDK 31 is Android 12. canScheduleExactAlarms exists only from that version, so the version
  // check comes first and short-circuits before it.
  if ((Build.VERSION.SDK_INT < 31) || manager.canScheduleExactAlarms())
    manager.setExact(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), this.alarmIntent(kind));
  else manager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), this.alarmIntent(kind));
}




/**
 * Below Android O (SDK 26) there are no channels, and IMPORTANCE_NONE is returned.
 */
public final int getChannelImportance
  (String channel)
{
  // Return the importance of the desired channel
  // The download channel is low, all others are high.
  int result = NotificationManager.IMPORTANCE_NONE;
  if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
    // channel must not be null, because equals is called on it.
    if (channel.equals("channel-download"))
      result = NotificationManager.IMPORTANCE_LOW;
    else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))
      result = NotificationManager.IMPORTANCE_HIGH;
  }
  return (result);
}




/**
 * Every call posts under the same id, 50, with the progress value set on the builder.
 */
public final void showDownloadProgress
  (int progress, final String title, String content)
{
  // Show the download progress, with a cancel action until it is complete
  NotificationBuilder builder = new NotificationBuilder
    ("channel-download", title, content);
  builder.type = LoadingIndicator.PROGRESS;
  builder.progress = progress;
  // Example: progress 40 shows a Cancel action, while progress 100 shows none.
  if (progress < 100) {
    HashMap<String, String> details = new HashMap<>();
    details.put("notification-action",
      "notification-action-cancel-download");
    // The label is the translation of Button_Cancel, and the details map carries the
    // cancel-download action name.
    NotificationAction action = new NotificationAction(Translator.INSTANCE
      .translate("Button_Cancel"), details);
    // A new builder may have no action list yet, so the list is created on first use.
    if (builder.actions == null) builder.actions = new ArrayList<>();
    builder.actions.add(action);
  }
  this.postNotification(50, this.buildNotification(builder));
}




}
