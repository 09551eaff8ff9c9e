/*
 * Shows a date picker for a plan's start-date question and writes the chosen date back into that
 * question. The question is looked up afresh from the "plan-id" argument each time, so opening the
 * picker and saving a date reach the same group. The picker opens on the stored date when it
 * parses as yyyy-MM-dd, otherwise on today. After a pick, the host's "Plan_Setup" fragment is
 * asked to refresh.
 */
package app.plans;

import app.main.BaseReaderActivity2;
import app.plan.PlanGroup;
import app.plan.PlanSetup;
import app.plan.PlanWriter;
import app.reader2.ReaderSession;
import app.ui.BaseDialogFragment2;
import app.feed.TextFormat;
import app.util3.StringUtils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.FragmentManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StartDateDialogFragment extends BaseDialogFragment2 implements DatePickerDialog.OnDateSetListener {

	public PlanListener planListener;

	/**
	 * Finds the plan by its "plan-id" argument in the session's highlights and returns its
	 * start-date group; onCreateDialog and onDateSet both depend on it.
	 */
	public final PlanGroup getStartDateQuestion() {
		Bundle extras = getArguments();
		PlanSetup plan;
		if (extras != null) {
			String planID = extras.getString("plan-id");
			plan = ((ReaderSession) getAppStore()).getHighlights().findPlan(planID);
		} else {
			plan = null;
		}
		return plan.getQuestionnaire().findGroup("Plans_Setup_Question_Start_Date_Specify");
	}
	
	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		// Only an Activity context is cast, so any other context leaves planListener unchanged.
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				planListener = (PlanListener) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(TextFormat.concat(activity, " must implement OnPlanListener"));
			}
		}
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		PlanGroup question = getStartDateQuestion();
		String format = "yyyy-MM-dd";
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		Date startDate = null;
		if (question != null) {
			// The stored value is read as a String; if it cannot be parsed, startDate stays null
			// and the picker opens on the current date.
			String dateString = (String) question.items.store;
			int none = PlanWriter.NONE;
			try {
				startDate = sdf.parse(dateString);
			}
			catch (ParseException ignored) {
			}
		}
		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		if (startDate != null) c.setTime(startDate);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		return new DatePickerDialog(requireContext(), this, year, month, day);
	}

	@Override
	public final void onDateSet(DatePicker view, int year, int month, int day) {
		// Calendar months start at zero, so month 0 is stored as "01", and day 5 pads to "05".
		String dateString = year + "-" + StringUtils.zeroPad(month + 1, 2) + "-" + StringUtils.zeroPad(day, 2);
		PlanGroup question = getStartDateQuestion();
		if (question != null) question.items.store = dateString;
		// The cast needs planListener to have been set by onAttach to a host of this activity
		// type.
		BaseReaderActivity2 md = (BaseReaderActivity2) planListener;
		FragmentManager fm = md.getSupportFragmentManager();
		PlanSetupFragment pd = (PlanSetupFragment) fm.findFragmentByTag("Plan_Setup");
		if (pd != null) {
			pd.onWebViewReady();
		}
	}

}
