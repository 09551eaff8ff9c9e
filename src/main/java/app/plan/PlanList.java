package app.plan;

import java.util.ArrayList;
import java.util.Locale;

import app.pool.TypedDispatcher;

/**
 * The reading plans of the app. A plan's title is its id.
 */
public final class PlanList extends ArrayList<PlanSetup> {
    /** Translation keys of the weekdays in Calendar order, Sunday first. */
    public static final String[] WEEKDAY_KEYS = {"Weekday_Sunday", "Weekday_Monday", "Weekday_Tuesday", "Weekday_Wednesday", "Weekday_Thursday", "Weekday_Friday", "Weekday_Saturday"};

    /** Translation keys of the months in Calendar order, January first. */
    public static final String[] MONTH_KEYS = {"Month_January", "Month_February", "Month_March", "Month_April", "Month_May", "Month_June", "Month_July", "Month_August", "Month_September", "Month_October", "Month_November", "Month_December"};

    /** Set while plan progress still has to be read from the database. */
    public boolean pendingRestore;

    public PlanSetup findPlan(String id) {
        for (PlanSetup plan : this) {
            if (plan.title != null && plan.title.equals(id)) {
                return plan;
            }
        }
        return null;
    }

    public boolean hasStatus(PlanStatus status) {
        for (PlanSetup plan : this) {
            if (plan.state == status) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the plan's questionnaire with the setup questions of the stage, their answers set from
     * the plan's settings, and puts the cursor on the first one. Each question's items.cursor
     * holds its answer type (1 radio, 2 check boxes, 3 date, 4 time); extra is the condition under
     * which it is asked.
     */
    public void applyStage(PlanSetup plan, Locale locale, PlanStage stage) {
        ItemList questions = plan.getQuestionnaire();
        questions.clear();
        questions.cursor = 0;
        questions.store = stage;
        app.captions.SettingsList settings = plan.settings;

        if (stage == PlanStage.START || stage == PlanStage.DATES) {
            boolean assignDates = settings.getBoolean("assign-dates");
            PlanGroup group = addQuestion(questions, "Plans_Setup_Question_Assign_Dates", 1, 0);
            group.items.addSection("Plans_Setup_Question_Assign_Dates_Yes", assignDates);
            group.items.addSection("Plans_Setup_Question_Assign_Dates_No", !assignDates);

            group = addQuestion(questions, "Plans_Setup_Question_Start_Date", 1, 1);
            group.items.addSection("Plans_Setup_Question_Start_Date_Today", true);
            group.items.addSection("Plans_Setup_Question_Start_Date_Tomorrow", false);
            group.items.addSection("Plans_Setup_Question_Start_Date_Other", false);

            group = addQuestion(questions, "Plans_Setup_Question_Start_Date_Specify", 3, 2);
            group.items.store = plan.getStartDateString();

            String days = settings.getString("days-of-week", "");
            group = addQuestion(questions, "Plans_Setup_Question_Days_of_Week", 2, 3);
            for (int i = 0; i < WEEKDAY_KEYS.length; i++) {
                group.items.addSection(WEEKDAY_KEYS[i], days.contains(Integer.toString(i + 1)));
            }
        }

        if (stage == PlanStage.START || stage == PlanStage.REMINDERS) {
            boolean reminder1 = settings.getBoolean("reminder-1");
            boolean reminder2 = settings.getBoolean("reminder-2");
            PlanGroup group = addQuestion(questions, "Plans_Setup_Question_Reminder", 1, 0);
            group.items.addSection("Plans_Setup_Question_Reminder_Yes_1", reminder1 && !reminder2);
            group.items.addSection("Plans_Setup_Question_Reminder_Yes_2", reminder1 && reminder2);
            group.items.addSection("Button_No", !reminder1);

            String time1 = settings.getString("reminder-time-1", "07:30");
            String time2 = settings.getString("reminder-time-2", "07:30");
            addQuestion(questions, "Plans_Setup_Question_Reminder_Time", 4, 4).items.store = time1;
            addQuestion(questions, "Plans_Setup_Question_Reminder_Time_1", 4, 5).items.store = time1;
            addQuestion(questions, "Plans_Setup_Question_Reminder_Time_2", 4, 5).items.store = time2;
        }
    }

    /** Condition kind 0 means the question is always asked. */
    public static PlanGroup addQuestion(ItemList questions, String name, int answerType, int conditionKind) {
        PlanGroup group = questions.addGroup();
        group.name = name;
        group.items.cursor = answerType;
        if (conditionKind != 0) {
            group.extra = new TypedDispatcher(conditionKind);
        }
        return group;
    }
}
