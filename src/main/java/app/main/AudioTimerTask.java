/*
 * Runs one of two jobs chosen by mode. Mode 0 is the sleep-timer tick: once the remaining time
 * reaches zero it clears the timer preferences that ActivityEventHandler writes, refreshes the
 * title and stops the audio player and the "Radio" fragment; otherwise it hands back to
 * updateAudioTimer. Any other mode shows the notification-permission prompt, whose OK answer is
 * handled by an ActivityEventHandler in mode 3.
 */
package app.main;

import app.ui.MessageInfo;

import app.reader.AudioPlayerFragment;
import app.reader.ImageAudioFragment;

import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.EnumSet;

import app.captions.DialogButton;
import app.network.AppStorage;
import app.util3.Translator;

/**
 * Checks the timed playback shutoff or asks for the notification permission, depending on the mode.
 */
public final class AudioTimerTask implements Runnable {

    /**
     * 0 selects the timer tick; every other value selects the permission prompt.
     */
    public final int mode;
    public final BaseReaderActivity2 activity;

    public AudioTimerTask(BaseReaderActivity2 activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                final BaseReaderActivity2 activity = this.activity;
                // Every tick first clears the activity's pending-task field.
                activity.audioTimerTask = null;
                // Zero or negative remaining time ends playback. Any time left is handed over to
                // updateAudioTimer.
                if (activity.getAudioTimerRemaining() <= 0) {
                    // Remove the Runnable from the handler
                    AudioTimerTask task = activity.audioTimerTask;
                    if (task != null) {
                        activity.mainHandler.removeCallbacks(task);
                        activity.audioTimerTask = null;
                    }

                    // Time is up, set prefs to 0
                    SharedPreferences prefs = activity.getPreferences();
                    // Both keys go to 0, the same values ActivityEventHandler stores when the
                    // timer is switched off. Missing preferences skip this reset but not the
                    // shutdown.
                    if (prefs != null) {
                        SharedPreferences.Editor editor = ((AppStorage) prefs).preferences.edit();
                        editor.putInt("audio-timer-minutes", 0);
                        editor.putLong("audio-timer-end-time", 0L);
                        editor.apply();
                    }
                    activity.refreshTitle();

                    // Each player is stopped only if present, so the shutdown works whether the
                    // audio player, the "Radio" fragment, both or neither are open.
                    AudioPlayerFragment bookViewer = activity.getBookViewer();
                    if (bookViewer != null) {
                        bookViewer.pausePlayback();
                    }

                    Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("Radio");
                    // A fragment found under "Radio" is cast without a type check, so it must be
                    // an ImageAudioFragment.
                    ImageAudioFragment imageAudio = fragment != null ? (ImageAudioFragment) fragment : null;
                    if (imageAudio != null) {
                        imageAudio.stopPlayback();
                    }
                } else {
                    activity.updateAudioTimer();
                }
                return;
            default:
                final BaseReaderActivity2 audioService = this.activity;
                // Nothing is shown unless shouldRequestNotifications returns true.
                if (audioService.shouldRequestNotifications()) {
                    ActivityEventHandler isAppUpdate = new ActivityEventHandler(audioService, 3);
                    // The "ask-notitification-permission" key, spelled as stored, is set to true
                    // before the dialog appears, whichever button is then chosen.
                    SharedPreferences.Editor editor = ((AppStorage) audioService.getPreferences()).preferences.edit();
                    editor.putBoolean("ask-notitification-permission", true);
                    editor.apply();

                    app.util3.Translator translator = app.util3.Translator.INSTANCE;
                    StringBuilder message = new StringBuilder();
                    message.append(translator.translate("Notification_Please_Allow"));
                    message.append("\n\n");
                    ArrayList<String> reasons = audioService.getState().getNotificationReasons();
                    // Only lists of one, two or three reasons get a reason sentence, with each
                    // reason translated before it is formatted into the matching
                    // Notification_Reason_N string. With zero or more than three reasons,
                    // reasonText stays empty and the message ends after the two newlines.
                    int count = reasons.size();
                    String reasonText = "";
                    if (count != 1) {
                        if (count != 2) {
                            if (count == 3) {
                                reasonText = translator.format("Notification_Reason_3", translator.translate((String) reasons.get(0)), translator.translate((String) reasons.get(1)), translator.translate((String) reasons.get(2)));
                            }
                        } else {
                            reasonText = translator.format("Notification_Reason_2", translator.translate((String) reasons.get(0)), translator.translate((String) reasons.get(1)));
                        }
                    } else {
                        reasonText = translator.format("Notification_Reason_1", translator.translate((String) reasons.get(0)));
                    }
                    message.append(reasonText);
                    // The title is empty, and the mode 3 handler built above receives the button
                    // press.
                    MessageInfo messageInfo = new MessageInfo("", message.toString());
                    EnumSet<DialogButton> options = EnumSet.of(DialogButton.OK, DialogButton.NO_THANKS);
                    messageInfo.buttons = options;
                    messageInfo.listener = isAppUpdate;
                    audioService.showMessage(messageInfo);
                }
                return;
        }
    }
}
