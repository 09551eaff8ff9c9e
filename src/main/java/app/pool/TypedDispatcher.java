/*
 * Several interface roles are packed into one class, and the kind field picks behaviour in two of
 * them. isConditionMet chooses a plan-setup questionnaire check by kind, and construct chooses a
 * collection type by kind. The other methods ignore kind: execute runs the task on the calling
 * thread, addListener starts the listener at once, and removeListener, b, onMessage and reset do
 * nothing. The FragmentManager constructor ignores its arguments and fixes kind at 21.
 */
package app.pool;

import app.feed.TaggedCallback;
import app.plan.PlanGroup;
import app.plan.PlanSetup;
import app.plan.Section2;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.manager.ActivityFrameWaiter;
import com.google.gson.internal.ObjectConstructor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executor;

// Callbacks dispatcher
public final class TypedDispatcher implements Resetter, Executor, Lifecycle, ActivityFrameWaiter, ObjectConstructor {
    public static TypedDispatcher cachedInstance;
    /**
     * isConditionMet reads kinds 1 to 5, and any other value falls to its default. construct reads
     * kinds 23 to 28, and any other value yields a TreeMap.
     */
    public final int kind;

    public TypedDispatcher(TaggedCallback callback, FragmentManager manager) {
        this.kind = 21;
    }
    public TypedDispatcher(int j) { this.kind = j; }

    @Override
    public void addListener(LifecycleListener listener) {
        // Calls onStart right away and keeps no reference, so the listener is never told to stop.
        listener.onStart();
    }

    @Override
    public void execute(Runnable d) { d.run(); }

    @Override
    public void removeListener(LifecycleListener listener) {}

    @Override
    public void b(FragmentActivity activity) {}

    public void onMessage(String s) {}

    /**
     * Each case looks up a questionnaire group by key, then a section inside it, and reads that
     * section's flagged value. When the group is missing, every case except the first two returns
     * true.
     */
    public boolean isConditionMet(PlanSetup plan) {
        switch (this.kind) {
            // Returns true only for a plan that has not started, and then only if either the
            // assign-dates group is missing or its "No" section exists unflagged. A started plan
            // always returns false.
            case 1: {
                boolean started = plan.isStarted();
                boolean met = !started;
                if (!started) {
                    PlanGroup question = plan.getQuestionnaire().findGroup("Plans_Setup_Question_Assign_Dates");
                    if (question != null) {
                        Section2 answer = question.items.findSection("Plans_Setup_Question_Assign_Dates_No");
                        met = answer != null && !answer.flagged;
                    }
                }
                return met;
            }
            // assignDates is true when the group is missing, or when its "No" section exists
            // unflagged. For an unstarted plan with assignDates true and a start-date group
            // present, the result is whether its "Other" section is flagged. Example: no
            // assign-dates group, unstarted plan, "Other" unflagged gives false.
            case 2: {
                PlanGroup question = plan.getQuestionnaire().findGroup("Plans_Setup_Question_Assign_Dates");
                boolean assignDates;
                if (question != null) {
                    Section2 answer = question.items.findSection("Plans_Setup_Question_Assign_Dates_No");
                    assignDates = answer != null && !answer.flagged;
                } else {
                    assignDates = true;
                }
                if (assignDates && !plan.isStarted()) {
                    PlanGroup startDate = plan.getQuestionnaire().findGroup("Plans_Setup_Question_Start_Date");
                    if (startDate != null) {
                        Section2 answer = startDate.items.findSection("Plans_Setup_Question_Start_Date_Other");
                        return answer != null && answer.flagged;
                    }
                }
                return assignDates;
            }
            // Returns the same assignDates value that case 2 computes, without the start-date
            // check.
            case 3: {
                PlanGroup question = plan.getQuestionnaire().findGroup("Plans_Setup_Question_Assign_Dates");
                if (question == null) {
                    return true;
                }
                Section2 answer = question.items.findSection("Plans_Setup_Question_Assign_Dates_No");
                return answer != null && !answer.flagged;
            }
            // Returns true when the reminder group is missing or its "Yes_1" section is flagged.
            case 4: {
                PlanGroup question = plan.getQuestionnaire().findGroup("Plans_Setup_Question_Reminder");
                if (question == null) {
                    return true;
                }
                Section2 answer = question.items.findSection("Plans_Setup_Question_Reminder_Yes_1");
                return answer != null && answer.flagged;
            }
            // Checks the reminder "Yes_2" section. The default branch below repeats this check for
            // every kind not listed.
            case 5: {
                PlanGroup question = plan.getQuestionnaire().findGroup("Plans_Setup_Question_Reminder");
                if (question == null) {
                    return true;
                }
                Section2 answer = question.items.findSection("Plans_Setup_Question_Reminder_Yes_2");
                return answer != null && answer.flagged;
            }
            default: {
                PlanGroup question = plan.getQuestionnaire().findGroup("Plans_Setup_Question_Reminder");
                if (question == null) {
                    return true;
                }
                Section2 answer = question.items.findSection("Plans_Setup_Question_Reminder_Yes_2");
                return answer != null && answer.flagged;
            }
        }
    }

    @Override
    public final Object construct() {
        // Kinds 23 to 28 give a TreeSet, LinkedHashSet, ArrayDeque, ArrayList,
        // ConcurrentSkipListMap and ConcurrentHashMap in turn. Any other kind, such as 0 or 21,
        // gives a TreeMap.
        switch (this.kind) {
            case 23: return new TreeSet();
            case 24: return new LinkedHashSet();
            case 25: return new ArrayDeque();
            case 26: return new ArrayList();
            case 27: return new ConcurrentSkipListMap();
            case 28: return new ConcurrentHashMap();
            default: return new TreeMap();
        }
    }

    /**
     * Leaves the object untouched. FactoryPools uses a kind-0 instance as its NO_OP_RESETTER.
     */
    @Override
    public void reset(Object o) {
        // Default no-op resetter
    }

}
