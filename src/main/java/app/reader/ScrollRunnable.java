/*
 * Runs a deferred action on a navigation fragment, chosen by kind. Kinds 0 and 1 both scroll a
 * ContentsFragment's web view to the index and do nothing if the view is gone. Any other kind
 * treats the target as a PlanDetailsFragment, finds the schedule entry for its selected day and
 * opens the task at the index in that entry's section.
 */
package app.reader;

import java.util.AbstractCollection;

import app.feed.ResourceTask;
import app.main.BaseReaderActivity2;
import app.plan.PlanItem;
import app.plans.PlanDetailsFragment;
import app.plan.ScheduleEntry;
import app.plan.Section;
import app.reader2.ScriptureReference;
import app.ui.BaseNavigationFragment;

import org.renvaren.app.android.common.components.CustomisedWebView;

public final class ScrollRunnable implements Runnable {
    public final int kind;
    public final BaseNavigationFragment target;
    public final int index;

    /**
     * kind must match the target's class, because each branch casts target without checking it.
     */
    public ScrollRunnable(BaseNavigationFragment target, int index, int kind) {
        this.kind = kind;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                CustomisedWebView web = ((ContentsFragment) target).webView;
                if (web != null) {
                    web.goToPosition(index, false);
                }
                break;
            }
            case 1: {
                CustomisedWebView web = ((ContentsFragment) target).webView;
                if (web != null) {
                    web.goToPosition(index, false);
                }
                break;
            }
            default: {
                PlanDetailsFragment fragment = (PlanDetailsFragment) target;
                // If the selected day is missing from the schedule, or its entry has no section,
                // the run ends with nothing done.
                ScheduleEntry schedule = fragment.plan.buildSchedule().findEntryByDay(fragment.selectedDay);
                Section section = (schedule != null) ? schedule.section : null;
                if (section != null) {
                    // index must lie within the section's tasks. A null item also ends the run.
                    PlanItem item = section.tasks.get(index);
                    if (item != null) {
                        ResourceTask fp = fragment.getBookContext().getAudioPlayer();
                        // The player is given the plan, section and item before the rendered chapters are cleared
                        // and the reference is shown.
                        fp.payload = fragment.plan;
                        fp.extra = section;
                        fp.owner = item;
                        BaseReaderActivity2 activity = (BaseReaderActivity2) fragment.listener;
                        activity.getState().clearChapterLinks();
                        // A task with a reference opens it against the first panel book. Other
                        // tasks leave the reader where it is after the chapter links are cleared.
                        if (item.hasReference()) {
                            ScriptureReference session = item.reference;
                            activity.showScriptureReference(activity.getState().getFirstPanelBook(), session, 2);
                        } else {
                            AbstractCollection media = item.attachment;
                            if (media != null) {
                                media.isEmpty();
                            }
                        }
                    }
                }
                break;
            }
        }
    }
}
