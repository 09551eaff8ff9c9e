/*
 * Time-picker dialog for the form field at the "setting-index" argument. It opens on the field's
 * pending selection, or its saved value when that is blank, and on time set stores hours and
 * minutes joined by ":" as the selection before handing the field to saver.
 */
package app.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fields.FormField;
import app.ui4.BaseActivity;
import app.util3.StringUtils;

public class TimePickerFragment extends BaseDialogFragment2 implements TimePickerDialog.OnTimeSetListener {
    public BaseActivity saver;

    public final FormField getSetting() {
        Bundle arguments = getArguments();
        return arguments != null ? (FormField) getAppStore().getFields().get(arguments.getInt("setting-index")) : null;
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        FormField setting = getSetting();
        int hour = 0;
        int minute = 0;

        String selector = setting.selectedKey;
        if (StringUtils.isBlank(selector)) {
            selector = setting.value;
        }

        if (StringUtils.isNotBlank(selector)) {
            // Uses the first two-digits-colon-two-digits match, clamping hour to 23 and minute to
            // 59; text without that form, such as "7:30", leaves the dialog at 00:00.
            Matcher matcher = Pattern.compile("(\\d\\d):(\\d\\d)").matcher(selector);
            if (matcher.find()) {
                hour = Math.min(StringUtils.parseDigitsInt(matcher.group(1)), 23);
                minute = Math.min(StringUtils.parseDigitsInt(matcher.group(2)), 59);
            }
        }
        return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
    }

    @Override // android.app.TimePickerDialog.OnTimeSetListener
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        FormField setting = getSetting();

        String hours = StringUtils.zeroPad(hourOfDay, 2);

        getSetting().selectedKey = hours + ":" + StringUtils.zeroPad(minute, 2);
        this.saver.onValue(setting);
    }
}
