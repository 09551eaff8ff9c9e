/*
 * A plan day with its index and ordered tasks, answering whether all tasks are done and which
 * unfinished task follows a given one.
 */
package app.plan;

import java.util.ArrayList;
import java.util.Iterator;

public final class Section
{
    public final int index;
    public final ArrayList<PlanItem> tasks;

    public Section(int index)
    {
        this.index = index;
        tasks = new ArrayList();
    }

    // looks after the anchor first, then wraps around to the start
    public final PlanItem findNextTask(PlanItem anchorType)
    {
        int anchorIndex;
        Iterator _itr_adapterState;
        PlanItem task;
        ArrayList planItems = tasks;
        // Returns null when the anchor is not in the list or every other task is completed, and
        // the anchor itself is never returned. Example: tasks A, B and C with anchor B and C done
        // gives A.
        anchorIndex = planItems.indexOf(anchorType);
        if (anchorIndex >= 0)
        {
            PlanItem result = null;

            _itr_adapterState = planItems.listIterator(anchorIndex + 1);
            while (_itr_adapterState.hasNext())
            {
                task = (PlanItem) _itr_adapterState.next();
                if ((!task.isCompleted()) && (task != anchorType)) {result = task; break;}
            }
            if (result != null)
            {
                return(result);
            }

            for (int i = 0; i < anchorIndex; i ++) {
                task = (PlanItem) planItems.get( i );
                if ( !task.isCompleted() && (task != anchorType)) return task;
            }

        }
        return null;
    }

    /**
     * Compares the completed count with the size, so a section with no tasks counts as complete
     * and PlanSetup.findIncompleteSection passes over it.
     */
    public final boolean isComplete()
    {
        int completedCount;
        Iterator _itr_adapterState;
        ArrayList planItems;

        completedCount = 0;
        planItems = tasks;

        _itr_adapterState = planItems.iterator();
        while (_itr_adapterState.hasNext())
        {
            if (((PlanItem) _itr_adapterState.next()).isCompleted()) completedCount++;
        }
        return completedCount == planItems.size();
    }

}
