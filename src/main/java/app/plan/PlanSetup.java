/*
 * Holds a reading plan's setup: its days as sections of tasks, its reading options and a settings
 * list that a setup questionnaire fills in. applyAnswers copies the questionnaire's flagged
 * answers into the settings keys assign-dates, start-date, days-of-week and the reminder keys,
 * then drops the cached schedule. buildSchedule later turns those settings into a Schedule. It
 * lays the days onto calendar dates when the plan is started and dates are assigned, and otherwise
 * lists them undated. The result stays cached until applyAnswers runs again, and the constructor
 * seeds the defaults that both methods fall back on.
 */
package app.plan;

import app.captions.ReadingState;
import app.captions.RecordList;
import app.captions.SettingsList;
import app.captions.TranslationList;
import app.util3.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public final class PlanSetup
{
    /**
     * Starts as AVAILABLE; only STARTED makes isStarted true, which decides whether buildSchedule
     * assigns dates and whether getStartDateString falls back to startDate.
     */
    public PlanStatus state;
    public final TranslationList values;
    public final TranslationList extraValues;
    public final SettingsList settings;
    public String title;
    public String description;
    public Date startDate;
    /**
     * Read by getDayCount only while open is false; when open is true the size of days is used
     * instead.
     */
    public int dayCount;
    public boolean open;
    /**
     * Holds Section objects in day order, so day n sits at index n - 1, as getDay relies on.
     */
    public final ArrayList days;
    /**
     * Cache filled by buildSchedule and cleared by applyAnswers, so a changed setting only shows
     * after that reset.
     */
    public Schedule schedule;
    public ItemList questionnaire;
    public final RecordList options;

    public PlanSetup()
    {
        open = false;
        days = new ArrayList();
        state = PlanStatus.AVAILABLE;
        values = new TranslationList();
        extraValues = new TranslationList();
        settings = new SettingsList();
        options = new RecordList();
        options.name = "";
        // The options list never starts empty, so getPrimaryOption's options.get(0) has an element
        // whenever hasOptionText finds a path.
        options.add(new ReadingState());
        // Defaults: dates assigned on every weekday, a blank start date that getStartDateString
        // replaces with today or startDate, first reminder on, second off.
        settings.setBoolean("assign-dates", true);
        settings.putValue("days-of-week", "1234567");
        settings.putValue("start-date", "");
        settings.setBoolean("reminder-1", true);
        settings.setBoolean("reminder-2", false);
    }

    /**
     * Returns the first option whose theme is non-blank and equal to the argument, or null, so a
     * blank or null argument never matches.
     */
    public final ReadingState findOption(String fromDirectory)
    {
        Iterator _itr_adapterState;
        ReadingState readingState;

        for (_itr_adapterState = options.iterator(); _itr_adapterState.hasNext(); ) {
            readingState = (ReadingState) _itr_adapterState.next();
            if (StringUtils.isNotBlank(readingState.theme) && readingState.theme.equals(fromDirectory)) {
                return readingState;
            }
        }

        return null;
    }

    /**
     * Walks the days in order and returns the first section that Section.isComplete rejects, or
     * null when days is empty or all are complete.
     */
    public final Section findIncompleteSection()
    {
        Iterator _itr_adapterState;
        Section section;

        for (_itr_adapterState = days.iterator(); _itr_adapterState.hasNext(); ) {
            section = (Section) _itr_adapterState.next();
            if (section.isComplete()) {
                continue;
            }
            return section;
        }

        return null;
    }

    /**
     * Built only when no schedule is cached; later calls return the same object until applyAnswers
     * sets the field back to null.
     */
    public final Schedule buildSchedule()
    {
        if (schedule == null)
        {
            Schedule built = new Schedule(0);
            // Dated entries need both a started plan and assign-dates; otherwise every section
            // gets an undated entry.
            if (isStarted() && settings.getBoolean("assign-dates"))
            {
                Calendar calendar;
                String entry;
                int dayNumber;
                Date INT_VALUE;

                INT_VALUE = parseDate(getStartDateString());
                calendar = Calendar.getInstance();
                calendar.setTime( INT_VALUE );
                entry = settings.getString("days-of-week", "");
                // A mask with no selected day, such as "-------" from applyAnswers, falls back to
                // all seven days so the loop below can still end.
                if (StringUtils.isBlank(entry.replace("-", ""))) entry = "1234567";

                dayNumber = 1;
                // dayNumber only advances on selected weekdays, so the loop steps one calendar day
                // at a time until every section has a date; Calendar field 7 is DAY_OF_WEEK,
                // Sunday 1 to Saturday 7, and field 5 is DAY_OF_MONTH. Example: mask "-2-4-6-",
                // two days, start on a Sunday: Sunday gets an entry with no section, Monday holds
                // day 1, Tuesday none, Wednesday day 2, giving four entries.
                while (dayNumber <= days.size())
                {
                    // a weekday that is not selected gets an entry without a day
                    if (entry.contains(Integer.toString(calendar.get(7))))
                    {
                        // getDay returns null once dayNumber passes getDayCount, which can happen
                        // when open is false and dayCount is below the size of days.
                        built.addEntry(getDay(dayNumber), calendar.getTime());
                        dayNumber++;
                    } else
                    {
                        built.addEntry(null, calendar.getTime());
                    }
                    calendar.add(5, 1);
                }

            }
            else
            {
                Object item;

                // One entry per section in list order, each with a null date, so schedule day
                // numbers equal plan day numbers here.
                for (Iterator _itr_adapterState = days.iterator(); _itr_adapterState.hasNext(); ) {
                    item = _itr_adapterState.next();
                    built.addEntry((Section) item, null);
                }
            }
            schedule = built;
        }

        return schedule;
    }

    /**
     * Every option is checked for a non-blank path, but the one returned is always the first in
     * the list.
     */
    public final ReadingState getPrimaryOption() {
        ReadingState option;

        if( hasOptionText() ) {

            option = (ReadingState) options.get(0);
            return option;

        }
        return null;
    }

    /**
     * Created once and reused, so the answers flagged on it survive until applyAnswers reads them.
     */
    public final ItemList getQuestionnaire() {
        if (questionnaire == null) {
            ItemList created = new ItemList(1);
            created.cursor = 0;
            questionnaire = created;
        }
        return questionnaire;
    }

    /**
     * Day numbers count from 1; callers must pass 1 or more, since 0 would reach days.get(-1) and
     * throw.
     */
    public final Section getDay(int DAY_STATUS)
    {
        if (DAY_STATUS <= getDayCount()) {
            return (Section) days.get(DAY_STATUS - 1);
        }
        return null;
    }

    /**
     * Open plans count their actual sections; others report the stored dayCount, which can differ
     * from the size of days.
     */
    public final int getDayCount() {
        if (open) {
            return days.size();
        } else {
            return dayCount;
        }
    }

    /**
     * True once any option has a non-blank path; an empty list or all-blank paths give false.
     */
    public final boolean hasOptionText()
    {
        Iterator _itr_adapterState;

        for (_itr_adapterState = options.iterator(); _itr_adapterState.hasNext(); ) {
            ReadingState readingState = (ReadingState) _itr_adapterState.next();
            if (StringUtils.isNotBlank( readingState.path)) {
                return true;
            }
        }

        return false;
    }

    public final boolean isStarted() {
        return state == PlanStatus.STARTED;
    }


    /**
     * Each known question group is looked up by name, and a missing group or answer leaves the
     * earlier setting in place. The method ends by clearing the cached schedule so the next
     * buildSchedule sees the new settings.
     */
    public final void applyAnswers() {
        Calendar calendar;
        ItemList questions;

        PlanGroup question;
        Section2 answer;
        ArrayList list;

        Object item;
        Date date;
        SimpleDateFormat startDate;
        StringBuilder dayCodes;
        int selected;

        String QUESTION_ID;
        String reminderTime;


        questions = getQuestionnaire();

        question = questions.findGroup("Plans_Setup_Question_Assign_Dates");
        if (question != null)
        {
            // Assign-dates becomes the opposite of the "No" answer: found and unflagged sets true,
            // flagged sets false.
            answer = question.items.findSection("Plans_Setup_Question_Assign_Dates_No");
            if (answer != null) {
                settings.setBoolean("assign-dates", !answer.flagged);
            }
        }

        question = questions.findGroup("Plans_Setup_Question_Start_Date_Specify");
        // The specified date is used only when its group exists and either has no condition or its
        // condition holds for this setup; otherwise the Today and Tomorrow answers decide.
        if ( (question == null) || ( ((question.extra != null && !question.extra.isConditionMet(this)) ))) {
            question = questions.findGroup("Plans_Setup_Question_Start_Date");
            if (question != null)
            {

                answer = question.items.findSection("Plans_Setup_Question_Start_Date_Today");
                if (answer != null)
                {
                    if (answer.flagged)
                    {
                        date = new Date();
                        startDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        settings.putValue("start-date", startDate.format(date));
                    }
                }

                // Checked after Today, so if both are flagged, tomorrow's date is the one kept.
                answer = question.items.findSection("Plans_Setup_Question_Start_Date_Tomorrow");
                if (answer != null)
                {
                    if (answer.flagged)
                    {
                        date = new Date();
                        calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        calendar.add(5, 1);
                        date = calendar.getTime();
                        startDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        settings.putValue("start-date", startDate.format(date));
                    }
                }
            }
        } else {
            // Stores the answer's value as given; buildSchedule parses it later with parseDate,
            // which accepts "yyyy-MM-dd" with or without a time.
            settings.putValue("start-date", (String) question.items.store );
        }

        question = questions.findGroup("Plans_Setup_Question_Days_of_Week");
        if (question != null) {
            dayCodes = new StringBuilder();
            list = question.items;
            // Builds one character per answer by position: a flagged answer adds its position
            // digit, an unflagged one adds "-". Example: seven answers with the first, third and
            // fifth flagged give "1-3-5--", and since buildSchedule matches digits to DAY_OF_WEEK,
            // position 1 stands for Sunday.
            selected = 1;

            for( Iterator _itr_adapterState = list.iterator(); _itr_adapterState.hasNext(); ) {
                item = _itr_adapterState.next();
                if (((Section2) item).flagged ){
                    dayCodes.append(selected);
                }
                else dayCodes.append("-");
                ++selected;
            }

            settings.putValue("days-of-week", dayCodes.toString());
        }

        question = questions.findGroup("Plans_Setup_Question_Reminder");
        if (question != null) {

            answer = null;

            list = question.items;
            Iterator _itr_adapterState = list.iterator();
            // the first selected answer decides the reminders
            while (_itr_adapterState.hasNext() )
            {
                Section2 candidate = (Section2) _itr_adapterState.next();
                if (!candidate.flagged) continue; else answer = candidate;
                break;
            }
            if (answer != null)
            {
                // Answers are told apart by name; a name not listed here, or no flagged answer at
                // all, leaves the reminder settings as they were.
                QUESTION_ID = answer.name;
                switch (QUESTION_ID)
                {
                    case "Button_No":
                        settings.setBoolean("reminder-1", false);
                        settings.setBoolean("reminder-2", false);
                        break;

                    case "Plans_Setup_Question_Reminder_Yes_1":
                        settings.setBoolean("reminder-1", true);
                        settings.setBoolean("reminder-2", false);
                        // One reminder reads its time from the single Reminder_Time group, while
                        // two reminders read from Reminder_Time_1 and Reminder_Time_2.
                        question = questions.findGroup("Plans_Setup_Question_Reminder_Time");
                        if (question != null) {
                            settings.putValue("reminder-time-1", (String) question.items.store);
                        }
                        break;

                    case "Plans_Setup_Question_Reminder_Yes_2":
                        settings.setBoolean("reminder-1", true);
                        settings.setBoolean("reminder-2", true);
                        question = questions.findGroup("Plans_Setup_Question_Reminder_Time_1");
                        if (question != null)
                        {
                            reminderTime = (String) question.items.store;
                            settings.putValue("reminder-time-1", reminderTime);
                        }
                        question = questions.findGroup("Plans_Setup_Question_Reminder_Time_2");
                        if (question != null)
                        {
                            reminderTime = (String) question.items.store;
                            settings.putValue("reminder-time-2", reminderTime);
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        schedule = null;
    }

    /**
     * A stored start date wins; when it is blank, a started plan uses its startDate field and any
     * other plan uses today, both formatted as "yyyy-MM-dd".
     */
    public final String getStartDateString() {
        Date date;
        SimpleDateFormat format;
        String entry;

        entry = settings.getString("start-date", "");
        if (StringUtils.isBlank( entry ) ) {
            if (isStarted())
            {
                date = startDate;
                format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                return format.format(date);
            }
            else {
                date = new Date();
                format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                return  format.format(date);
            }
        }
        return entry;
    }

    /**
     * A string containing ":" is first tried as date plus time, and any string that fails or has
     * no time is then tried as a bare date. Blank input or two failed parses give null, since
     * parse errors are swallowed.
     */
    public static Date parseDate(String date)
    {
        Date DATE_VALUE;
        SimpleDateFormat simpleDateFormat;

        DATE_VALUE = null;
        if (StringUtils.isNotBlank(date))
        {
            if (date.contains(":"))
            {
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                try {
                    DATE_VALUE = simpleDateFormat.parse(date);
                } catch (ParseException e) {}
            }
            if (DATE_VALUE == null)
            {
                simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                try {
                    DATE_VALUE = simpleDateFormat.parse(date);
                } catch (ParseException ignored) {}
            }
        }

        return DATE_VALUE;
    }

    /**
     * Clears the done flag on every task of every section, leaving the sections and their order
     * untouched.
     */
    public final void resetTasks()
    {
        ArrayList items;
        ArrayList SECTION_NAME;

        Object LOCAL_VAR_STRING;

        items = days;
        for( Iterator _itr_adapterState = items.iterator(); _itr_adapterState.hasNext(); ) {
            LOCAL_VAR_STRING = _itr_adapterState.next();
            SECTION_NAME = ((Section) LOCAL_VAR_STRING).tasks;
            Iterator _itr_adapterState_inner = SECTION_NAME.iterator();
            while (_itr_adapterState_inner.hasNext()) {
                ((PlanItem) _itr_adapterState_inner.next()).done = false;
            }
        }
    }

}
