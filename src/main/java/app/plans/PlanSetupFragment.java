/*
 * Walks the user through a plan's setup questionnaire in a web view, one question per page, and
 * then shows a completion page. onCreate loads the plan and its questionnaire and moves the cursor
 * past any question whose condition fails. onWebViewReady turns the current question into HTML
 * plus inline script, and clicks in the page navigate to keys such as "R-2", "C-0", "PLAN-date" or
 * "PLAN-next". onPageLoaded reads the key from the URL's last segment, changes the answer flags,
 * opens the date or time dialogs, or advances the cursor. The questionnaire's cursor and store,
 * along with the answers' flagged fields, are state shared with the dialogs and with
 * PlanDetailsFragment.
 */
package app.plans;

import com.bririvan.zh.tov.bible.R;
import app.plan.ItemList;
import app.plan.PlanGroup;
import app.plan.PlanSetup;
import app.plan.PlanStage;
import app.plan.PlanStatus;
import app.plan.PlanWriter;
import app.plan.Section2;

import app.main.BaseReaderActivity2;
import app.main.DataManager;

import app.ui.WebPageFragment;

import app.io.BaseHtmlWriter;

import app.network.AppUtils;

import app.util3.Permission;
import app.util3.StringUtils;
import app.util3.Translator;

import app.selection.CurrentSelection;

import app.main.LocalDataStore;

import app.pool.TypedDispatcher;

import app.permissions.BooleanHolder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PlanSetupFragment extends WebPageFragment {
    /**
     * Built once in onCreate and reused by every render through writePlanPage.
     */
    public PlanWriter html;
    /**
     * The plan's questionnaire. Its cursor is the index of the current question, and its store
     * holds the PlanStage that picks the completion text.
     */
    public ItemList questions;
    public PlanSetup plan;

    /**
     * Set in onAttach; it is later cast to BaseReaderActivity2, so the host must be both a
     * PlanListener and that activity type.
     */
    public PlanListener listener;


    @Override
    public Rect getContentPadding() {
        return new Rect(0, 0, 0, 0);
    }

    @Override
    public int getExtraBottomPadding() {
        return 82;
    }

    @Override
    public void onWebViewReady() {
        String html = null;
        // The page is rebuilt from scratch on every call, because this runs again after each
        // advance and after the time dialog saves a value.
        webView.reset();
        webView.clear();

        // A null question means the cursor has passed the last question, so the else-branch
        // renders the completion page instead.
        PlanGroup question = getCurrentQuestion();
        Translator translator = Translator.INSTANCE;
        if (question != null) {
            PlanWriter writer = this.html;
            writer.writePlanPage("plan-setup");

            String name = translator.translate(question.name);
            // Each "~" in a translated question becomes a non-breaking space, so the words it
            // joins stay on one line.
            name = name.replace("~", "&nbsp;");
            writer.writeLine(writer.renderBlock("plan-setup-question", null, name));

            writer.writeLine(writer.openBlockTag("plan-setup-answers", null));
            ItemList items = question.items;
            // answer type of the question
            switch (com.bumptech.glide.EnumOrdinal.a(items.cursor)) {
                case 0:
                    CurrentSelection selection = writer.host.readerSettings.getCurrentFont();
                    // With a right-to-left font direction, the radio image column goes on the
                    // right; with no current selection it stays on the left.
                    boolean isDualDarkMode = (selection != null ? selection.direction.isRightToLeft() : false);
                    for (int i = 0, cursor = 0, size = items.size(); i < size; i++) {
                        Section2 item = (Section2) items.get(i);
                        String title = translator.translate(item.name);
                        // The div id "R-<n>" becomes the navigation key that onPageLoaded parses
                        // back into an item index. The image id "I-<n>" lets changeRadioButton
                        // swap the picture without a reload.
                        writer.writeLine(writer.openBlockTag("plan-setup-answer", "R-" + cursor));
                        writer.writeLine(writer.openBlockTag((isDualDarkMode ? "plan-setup-answer-radio-right" : "plan-setup-answer-radio-left"), null));
                        String cell = "<span>" + "<img id=\"I-" + cursor + "\" src=\"" + writer.radioImage(item.flagged) + "\">" + "</span>";
                        writer.writeLine(cell);
                        writer.writeLine("</div>");
                        writer.writeLine(writer.renderBlock("plan-setup-answer-name", null, title));
                        writer.writeLine("</div>");  // answer
                        // cursor advances in step with i, so every id number equals the item's
                        // position in items.
                        cursor++;
                    }
                    break;
                case 1:
                    selection = writer.host.readerSettings.getCurrentFont();
                    isDualDarkMode = (selection != null ? selection.direction.isRightToLeft() : false);
                    for (int i = 0, cursor = 0, size = items.size(); i < size; i++) {
                        Section2 item = (Section2) items.get(i);
                        String title = translator.translate(item.name);
                        // Same layout as the radio list, but with "C-" ids and checkbox images, so
                        // a click toggles one item instead of choosing between them.
                        writer.writeLine(writer.openBlockTag("plan-setup-answer", "C-" + cursor));
                        writer.writeLine(writer.openBlockTag((isDualDarkMode ? "plan-setup-answer-radio-right" : "plan-setup-answer-radio-left"), null));
                        String cell = "<span>" + "<img id=\"I-" + cursor + "\" src=\"" + writer.checkboxImage(item.flagged) + "\">" + "</span>";
                        writer.writeLine(cell);
                        writer.writeLine("</div>");
                        writer.writeLine(writer.renderBlock("plan-setup-answer-name", null, title));
                        writer.writeLine("</div>");  // answer
                        cursor++;
                    }
                    break;
                case 2:
                    // The stored date must be in yyyy-MM-dd form. A value that fails to parse is
                    // swallowed and leaves dateValue null, which shows an empty field.
                    String date = (String) items.store;
                    DateFormat informatDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    Date dateValue = null;
                    try {
                        dateValue = informatDate.parse(date);
                    }
                    catch (ParseException x) { }
                    Locale locale = writer.resolveLocale();
                    if (locale == null) {
                        locale = Locale.US;
                    }
                    // The date is shown as day, full month name and year in the writer's locale,
                    // falling back to US English when none resolves.
                    DateFormat outputDate = new SimpleDateFormat("dd MMMM yyyy", locale);
                    String dateText = (dateValue != null ? outputDate.format(dateValue) : "");

                    writer.writeLine(writer.openBlockTag("plan-setup-answer-center", null));
                    // The "PLAN-date" id together with the "date" in the class name makes the
                    // click script navigate to "PLAN-date", which opens the start-date dialog.
                    writer.writeLine(writer.renderBlock("plan-setup-answer-date", "PLAN-date", dateText));
                    writer.writeLine("</div>");  // answer-center
                    break;
                case 3:
                    String time = (String) items.store;

                    writer.writeLine(writer.openBlockTag("plan-setup-answer-center", null));
                    // The stored "HH:mm" string is shown as is; PlanReminderTimeDialog writes it.
                    writer.writeLine(writer.renderBlock("plan-setup-answer-time", "PLAN-time", time));
                    writer.writeLine("</div>");  // answer-center
                    break;
                default:
                    break;
            }
            writer.writeLine("</div>");  // answers

            String button = translator.translate("Button_Next");
            writer.writeLine(writer.renderBlock("plan-button", "PLAN-next", button));

            writer.writeLine(BaseHtmlWriter.LINE_SEPARATOR);
            writer.writeLine("<script>");
            writer.writeLine("function onClickItem(e) {");
            writer.writeLine("    var target = e.target;");
            // Climbs from the clicked element to the nearest ancestor with an id, which is the
            // answer div; substring(2) strips the "R-" or "C-" prefix and leaves the index.
            writer.writeLine("    while (target.id == '') { target = target.parentNode; }");
            writer.writeLine("    index = target.id.substring(2);");
            writer.writeLine("    els = document.getElementsByTagName('img');");
            writer.writeLine("");

            switch (com.bumptech.glide.EnumOrdinal.a(items.cursor)) {
                case 0:
                    // Radio clicks update every image at once by position, which requires the
                    // answer images to be the only img elements on the page, in item order. The
                    // Java side then only needs to update the flags.
                    writer.writeLine("    for (var i = 0; i < els.length; i++) {");
                    writer.writeLine("        isChecked = (i == index);");
                    writer.writeLine("        changeRadioButton(i, isChecked);");
                    writer.writeLine("    }");
                    writer.writeLine("    window.location.href = 'R-' + index;");
                    break;
                case 1:
                    // Checkbox clicks only navigate. onPageLoaded toggles the flag and calls
                    // changeCheckbox back with the new state.
                    writer.writeLine("    window.location.href = 'C-' + index;");
                    break;
            }
            writer.writeLine("}");
            writer.writeLine("");
            writer.writeLine("function onClickDateTimeItem(e) {");
            writer.writeLine("    var target = e.target;");
            writer.writeLine("    while (target.id == '') { target = target.parentNode; }");
            writer.writeLine("    window.location.href = target.id;");
            writer.writeLine("}");
            writer.writeLine("");

            writer.writeLine("function changeRadioButton(index, value) {");
            writer.writeLine("    var el = document.getElementById('I-' + index)");
            writer.writeLine("    if (value) {");
            writer.writeLine("        el.src = '" + writer.radioImage(true) + "';");
            writer.writeLine("    }");
            writer.writeLine("    else {");
            writer.writeLine("        el.src = '" + writer.radioImage(false) + "';");
            writer.writeLine("    }");
            writer.writeLine("}");
            writer.writeLine("");
            writer.writeLine("function changeCheckbox(index, value) {");
            writer.writeLine("    var el = document.getElementById('I-' + index)");
            writer.writeLine("    if (value) {");
            writer.writeLine("        el.src = '" + writer.checkboxImage(true) + "';");
            writer.writeLine("    }");
            writer.writeLine("    else {");
            writer.writeLine("        el.src = '" + writer.checkboxImage(false) + "';");
            writer.writeLine("    }");
            writer.writeLine("}");
            writer.writeLine("");
            // Every div whose class contains "plan-setup-answer" gets a click handler. Those whose
            // class also contains "time" or "date" navigate straight to their id instead of to an
            // indexed key.
            writer.writeLine("els = document.getElementsByTagName('div');");
            writer.writeLine("");
            writer.writeLine("for (var i = 0; i < els.length; i++) {");
            writer.writeLine("    if (els[i].className.indexOf('plan-setup-answer') >= 0) {");
            writer.writeLine("        if ((els[i].className.indexOf('time') >= 0) || (els[i].className.indexOf('date') >= 0)) {");
            writer.writeLine("            els[i].addEventListener('click', onClickDateTimeItem, false);");
            writer.writeLine("        }");
            writer.writeLine("        else {");
            writer.writeLine("            els[i].addEventListener('click', onClickItem, false);");
            writer.writeLine("        }");
            writer.writeLine("    }");
            writer.writeLine("}");
            writer.writeLine("");

            writer.writePlanButtonScript();
            writer.writeLine("</script>");

            writer.closeBody();
            writer.closeHtml();
            html = writer.output.toString();
        }
        else {
            // Completion page. Its text is chosen by the PlanStage held in questions.store; any
            // other stage leaves the title and message null.
            PlanWriter writer = this.html;
            String title = null;
            String message = null;
            PlanStage stage = (PlanStage) questions.store;
            writer.writePlanPage("plan-setup");

            switch (stage) {
                case START:
                    title = translator.translate("Plans_Setup_Start_Completed_Title");
                    message = translator.translate("Plans_Setup_Start_Completed_Message");
                    break;
                case DATES:
                    title = translator.translate("Plans_Setup_Dates_Completed_Title");
                    message = translator.translate("Plans_Setup_Dates_Completed_Message");
                    break;
                case REMINDERS:
                    title = translator.translate("Plans_Setup_Reminders_Completed_Title");
                    message = translator.translate("Plans_Setup_Reminders_Completed_Message");
                    break;
                default:
                    break;
            }
            writer.writeLine(writer.renderBlock("plan-setup-title", null, title));
            writer.writeLine(writer.renderBlock("plan-setup-message", null, message));

            String button = translator.translate("Button_Continue");
            // "PLAN-continue" is handled in onPageLoaded only when no question is current, which
            // matches this page.
            writer.writeLine(writer.renderBlock("plan-button", "PLAN-continue", button));

            writer.writeLine("<script>");
            writer.writePlanButtonScript();
            writer.writeLine("</script>");

            writer.closeBody();
            writer.closeHtml();
            html = writer.output.toString();
        }

        webView.loadHtml(html);
    }

    @Override
    public void onPageLoaded(String url) {
        // Every navigation raised by the page script arrives here, and only the last path segment
        // is used as the action key.
        String key = StringUtils.lastPathSegment(url);

        PlanGroup question = getCurrentQuestion();

        // Answer, date, time and next keys act only while a question is current; "PLAN-continue"
        // acts only after the last one.
        if (question != null) {
            ItemList items = question.items;
            if (key.startsWith("C-")) {
                // Toggles the item and pushes the new state back to the page, since the checkbox
                // script does not change the image itself.
                int index = StringUtils.parseDigitsInt(key.substring(2));
                Section2 item = (Section2) items.get(index);
                item.flagged = !item.flagged;
                webView.runScript("changeCheckbox(" + index + ", " + item.flagged + ");");
            }
            else if (key.startsWith("R-")) {
                int index = StringUtils.parseDigitsInt(key.substring(2));
                // Clears all items before flagging the chosen one, so exactly one radio answer is
                // flagged. The page already redrew the images, so no script call follows.
                for (int i = 0, size = items.size(); i < size; i++) {
                    Section2 item = (Section2) items.get(i);
                    item.flagged = false;
                }

                Section2 item = (Section2) items.get(index);
                item.flagged = true;
            }
            else if (key.equalsIgnoreCase("PLAN-date")) {
                PlanListener listener = (PlanListener) this.listener;
                PlanSetup plan = this.plan;

                BaseReaderActivity2 activity = (BaseReaderActivity2) listener;
                FragmentManager fm = activity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                // The plan's title is what the dialogs receive as "plan-id" and pass to findPlan.
                String plandId = plan.title;
                StartDateDialogFragment dialog = new StartDateDialogFragment();
                Bundle args = new Bundle();
                args.putString("plan-id", plandId);
                dialog.setArguments(args);
                dialog.show(ft, "Plan_Setup_Start_Date");
            }
            else if (key.equalsIgnoreCase("PLAN-time")) {
                // The second reminder-time question opens the dialog with index 2. Every other
                // time question uses 1, and the dialog resolves that to Time_1 or Time from the
                // reminder answers.
                int timeIndex = (question.name.equalsIgnoreCase("Plans_Setup_Question_Reminder_Time_2") ? 2 : 1);
                PlanListener listener = (PlanListener) this.listener;
                PlanSetup plan = this.plan;

                BaseReaderActivity2 activity = (BaseReaderActivity2) listener;
                FragmentManager fm = activity.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                String plandId = plan.title;
                PlanReminderTimeDialog dialog = new PlanReminderTimeDialog();
                Bundle args = new Bundle();
                args.putString("plan-id", plandId);
                args.putInt("time-index", timeIndex);
                dialog.setArguments(args);
                // The dialog saves the chosen time and re-renders this fragment through the tag
                // "Plan_Setup", so this fragment must be shown under that tag.
                dialog.show(ft, "Plan_Setup_Reminder_Time");
            }
            else if (key.equalsIgnoreCase("PLAN-next")) {
                // While a later question passes its condition, the page re-renders with it and the
                // answers are not applied yet.
                PlanGroup nextQuestion = advanceQuestion();
                if (nextQuestion != null) {
                    onWebViewReady();
                    return;
                }

                // Runs once the cursor is past the last question, so the answers reach the plan
                // only after the whole questionnaire is done.
                plan.applyAnswers();

                PlanStage stage = (PlanStage) questions.store;
                // For the start and reminder stages, a flagged reminder answer other than
                // "Button_No" means reminders are wanted, so notification access is checked before
                // finishing.
                if (stage != null && (stage == PlanStage.START || stage == PlanStage.REMINDERS)) {
                    question = questions.findGroup("Plans_Setup_Question_Reminder");
                    if (question != null) {
                        Section2 answer = null;
                        for (Object object : question.items) {
                            Section2 item = (Section2) object;
                            if (item.flagged) {
                                answer = item;
                                break;
                            }
                        }
                        if (answer != null && !answer.name.equals("Button_No")) {
                            Context context = getAppApplication().getWebCache().context;
                            boolean enabled = true;
                            // Before API 24 this check is skipped and notifications count as
                            // enabled; the permission check below still applies.
                            if (Build.VERSION.SDK_INT >= 24) {
                                enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
                            }
                            if (enabled && BooleanHolder.hasPermission(context, Permission.POST_NOTIFICATIONS)) {
                            }
                            else {
                                // Asks for notification permission with request code 220 and
                                // returns without re-rendering, so the completion page is not
                                // shown from here.
                                BooleanHolder prompter = new BooleanHolder(getActivity());
                                prompter.request(220);
                                return;
                            }
                        }
                    }
                }

                // The cursor is now past the end, so this renders the completion page.
                onWebViewReady();
            }
        }
        else if (key.equalsIgnoreCase("PLAN-continue")) {
            // Leaves the setup screen first, then updates the details fragment tagged "Plan" if it
            // is still present.
            BaseReaderActivity2 activity = (BaseReaderActivity2) this.listener;
            activity.goBack();

            FragmentManager fm = activity.getSupportFragmentManager();
            PlanDetailsFragment details = (PlanDetailsFragment) fm.findFragmentByTag("Plan");
            if (details != null) {
                // On the first completion, the plan is marked started, its tasks are reset, and
                // both state and setup are saved, and a new tab with a tinted plan icon is added.
                // Later completions only save the setup.
                if (!details.plan.isStarted()) {
                    LocalDataStore store = new LocalDataStore(details.getContext(), details.getBookContext());
                    PlanSetup plan2 = details.plan;
                    plan2.state = PlanStatus.STARTED;
                    plan2.resetTasks();
                    store.savePlanState(plan2);
                    store.savePlanSetup(plan2);

                    TabLayout tabLayout = details.tabLayout;
                    TabLayout.Tab tab = tabLayout.newTab();
                    Drawable icon = AppUtils.getTintedDrawable(details.getActivity(), R.drawable.ic_plan_tool, AppUtils.parseColorOrDefault(Color.DKGRAY, details.getSettings().getStyleValue("ui.plans.tabs.icon", "color")));
                    tab.setIcon(icon);
                    tabLayout.addTab(tab);
                }
                else {
                    LocalDataStore store = new LocalDataStore(details.getContext(), details.getBookContext());
                    store.savePlanSetup(details.plan);
                }
                // After the cache refresh, switching to mode 1 and selecting tab index 1 moves the
                // details view to its second tab.
                details.getAppApplication().getWebCache().refresh();
                details.mode = 1;
                TabLayout tabLayout = details.tabLayout;
                TabLayout.Tab tab = tabLayout.getTabAt(1);
                tabLayout.selectTab(tab);
            }
        }
    }

    /**
     * Returns null whenever the cursor is at or past the end of the list; callers treat that as
     * the questionnaire being finished.
     */
    public PlanGroup getCurrentQuestion() {
        PlanGroup question = null;
        ItemList questions = this.questions;
        if (questions.cursor < questions.size()) {
            question = (PlanGroup) questions.get(questions.cursor);
        }
        return question;
    }

    /**
     * Moves forward at least one question, then keeps skipping questions whose condition is not
     * met by the plan. With the cursor at 2, a failing question 3 and only four questions, it ends
     * at 4 and returns null.
     */
    public PlanGroup advanceQuestion() {
        questions.cursor++;
        for (PlanGroup question = getCurrentQuestion(); question != null; question = getCurrentQuestion()) {
            PlanGroup group = question;
            TypedDispatcher condition = group.extra;
            if (condition == null || condition.isConditionMet(plan)) break;
            questions.cursor++;
        }
        return getCurrentQuestion();
    }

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
    public void onCreate(Bundle state) {
        super.onCreate(state);

        Bundle args = getArguments();
        if (args != null) {
            String planId = args.getString("plan-id");
            this.plan = getBookContext().getHighlights().findPlan(planId);
        }

        // A plan that is not yet open has its book file parsed first, before its questionnaire is
        // read below.
        if (!plan.open) {
            getPageCache().parseBookFile(this.plan);
        }

        DataManager host = getPageCache();
        PlanWriter writer = new PlanWriter(host.library, 0);
        host.setAssetBaseUrl(writer);
        html = writer;

        // Skips leading questions whose condition fails. advanceQuestion already skips every
        // following failing question, so the loop ends on the first question that applies, or on
        // null.
        this.questions = this.plan.getQuestionnaire();
        PlanGroup question = getCurrentQuestion();
        while (question != null) {
            PlanGroup group = question;
            TypedDispatcher condition = group.extra;
            if (condition == null || condition.isConditionMet(this.plan)) {
                break;
            }
            question = advanceQuestion();
        }
    }
}
