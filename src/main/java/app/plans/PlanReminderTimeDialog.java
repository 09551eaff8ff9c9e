/*
 * Shows a time picker for one of a plan's reminder-time questions and writes the chosen time back
 * into that question. getTimeQuestion finds the plan from the "plan-id" argument and picks the
 * question from "time-index" and the reminder answers. onCreateDialog seeds the picker from the
 * question's stored "HH:mm" string. onTimeSet stores the new string and asks the setup fragment
 * tagged "Plan_Setup" to re-render. The host activity must implement PlanListener and also be a
 * BaseReaderActivity2, because onTimeSet casts it to both.
 */
package app.plans;

import app.ui.BaseDialogFragment2;

import app.plan.ItemList;
import app.plan.PlanGroup;
import app.plan.PlanSetup;
import app.plan.Section2;

import app.main.BaseReaderActivity2;

import app.reader2.ReaderSession;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util3.StringUtils;

public class PlanReminderTimeDialog extends BaseDialogFragment2
    implements TimePickerDialog.OnTimeSetListener {

    /**
     * Set in onAttach from the host activity; onTimeSet later casts it to BaseReaderActivity2 to
     * reach the fragment manager.
     */
    public PlanListener listener;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                this.listener = (PlanListener) activity;
            }
            catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnPlanListener");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PlanGroup question = getTimeQuestion();
        String time = null;
        if (question != null) {
            time = (String) question.items.store;
        }
        // A missing question or a blank stored value falls back to a 07:30 default, so the picker
        // always opens on a concrete time.
        if (StringUtils.isBlank(time)) {
            time = "07:30";
        }

        Pattern pattern;
        Matcher matcher;
        int hour = 0;
        int minute = 0;
        // find() takes the first two-digit "dd:dd" run anywhere in the string, so a one-digit hour
        // such as "7:30" does not match and the picker opens at 0:00. Out-of-range values are
        // clamped: "25:70" gives hour 23 and minute 59.
        if (StringUtils.isNotBlank(time)) {
            pattern = Pattern.compile("(\\d\\d):(\\d\\d)");
            matcher = pattern.matcher(time);
            if (matcher.find()) {
                hour = StringUtils.parseDigitsInt(matcher.group(1));
                minute = StringUtils.parseDigitsInt(matcher.group(2));
                hour = Math.min(hour, 23);
                minute = Math.min(minute, 59);
            }
        }

        // The device's 12/24-hour setting only changes how the picker displays the time; the value
        // saved in onTimeSet is always the 24-hour hour.
        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // Builds the same "HH:mm" form that onCreateDialog parses and that PlanSetupFragment shows
        // for time questions.
        String value = StringUtils.zeroPad(hour, 2) + ":" + StringUtils.zeroPad(minute, 2);

        PlanGroup question = getTimeQuestion();
        if (question != null) {
            question.items.store = value;
        }

        PlanListener listener = (PlanListener) this.listener;

        FragmentManager fm = ((BaseReaderActivity2) listener).getSupportFragmentManager();
        // The setup page reads the time from items.store each time it renders, so re-rendering it
        // shows the value just stored.
        PlanSetupFragment setup = (PlanSetupFragment) fm.findFragmentByTag("Plan_Setup");
        if (setup != null) {
            setup.onWebViewReady();
        }
    }

    /**
     * Resolves which reminder-time question this dialog edits. Index 2 selects the second reminder
     * time. Any other index selects Time_1 when the reminder answer "Yes_2" is flagged, and the
     * plain Time question otherwise.
     */
    public PlanGroup getTimeQuestion() {
        PlanSetup plan = null;

        Bundle args = getArguments();
        if (args != null) {
            String planId = args.getString("plan-id");
            plan = ((ReaderSession) getAppStore()).getHighlights().findPlan(planId);
        }
        ItemList questions = plan.getQuestionnaire();

        int timeIndex = 1;

        args = getArguments();
        if (args != null) {
            // Bundle.getInt returns 0 when the key is absent, and 0 takes the same else-branch as
            // 1.
            timeIndex = args.getInt("time-index");
        }

        if (timeIndex == 2) {
            return questions.findGroup("Plans_Setup_Question_Reminder_Time_2");
        }
        else {
            PlanGroup question = questions.findGroup("Plans_Setup_Question_Reminder");
            Section2 answer = question.items.findSection("Plans_Setup_Question_Reminder_Yes_2");
            // The Reminder question and its "Yes_2" answer must both exist here; the lookup does
            // not check for null before reading the flag.
            if (answer.flagged) {
                return questions.findGroup("Plans_Setup_Question_Reminder_Time_1");
            }
            else {
                return questions.findGroup("Plans_Setup_Question_Reminder_Time");
            }
        }
    }
}
