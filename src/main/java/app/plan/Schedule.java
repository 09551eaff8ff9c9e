/*
 * Keeps one ordered list of entries that different methods read as different types: numbered
 * ScheduleEntry rows for a plan schedule, a stack of IdentifiedString values through push, peek,
 * pop and popUntil, and lookup tables of LoaderBinding, ConverterKey or NamedToggle items. Each
 * method casts entries to the type it expects, so it works only on an instance holding that kind;
 * any other kind fails the cast. The converter lookups lock on the instance, and the other methods
 * do not.
 */
package app.plan;

import app.buffer.BufferTransform;
import app.buffer.CopyingTransform;
import app.notes.NamedToggle;
import app.registry.ConverterKey;
import app.registry.LoaderBinding;

import com.bumptech.glide.load.ResourceEncoder;
import app.util3.IdentifiedString;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public final class Schedule
{
    public final ArrayList entries;

    /**
     * Every branch assigns a new empty list, so the argument has no effect on the result.
     */
    public Schedule(int SOURCE)
    {
        switch (SOURCE)
        {
            default:
                entries = new ArrayList();
                return;
            case 1:
                entries = new ArrayList();
                return;
            case 2:
                entries = new ArrayList();
                return;
            case 3:
                entries = new ArrayList();
                return;
            case 4:
                entries = new ArrayList();
                return;
            case 5:
                entries = new ArrayList();
                return;
            case 6:
                entries = new ArrayList();
                return;
            case 7:
                entries = new ArrayList();
                return;
        }
    }

    /**
     * Numbers entries by position: the third entry added gets day 3, entries without a section
     * included, so day n always sits at index n - 1.
     */
    public final void addEntry(Section section, Date date)
    {
        ScheduleEntry entry;

        entry = new ScheduleEntry();
        entry.day = entries.size() + 1;
        entry.section = section;
        entry.date = date;
        entries.add(entry);
    }

    /**
     * Returns the loader of the first binding whose type accepts the given class, or null when
     * none does; list order decides between several matches.
     */
    public final ResourceEncoder findConverter(Class nativeClass)
    {
        ArrayList entriesList;
        synchronized (this)
        {
            entriesList = entries;
            int i = 0;
            int size = entriesList.size();
            while (true) {
                if(i>=size) return null;
                LoaderBinding entry;
                entry = (LoaderBinding) entriesList.get(i);
                if (entry.type.isAssignableFrom(nativeClass)) return entry.loader;
                i++;
            }


        }

    }

    /**
     * A target type that already accepts the input type gets the identity transform without a
     * lookup. Otherwise the first key whose source accepts the input and whose target fits the
     * output wins, and no match throws IllegalArgumentException.
     */
    public final BufferTransform getTranscoder(Class inClass, Class outClass)
    {
        ArrayList transList;
        if(outClass.isAssignableFrom( inClass) ) {
            return CopyingTransform.IDENTITY;
        } else {
            synchronized(this) {
                transList = entries;
                Iterator _itr_adapterState;

                for (_itr_adapterState = transList.iterator(); _itr_adapterState.hasNext(); ) {
                    Object entry_indirect = _itr_adapterState.next();
                    ConverterKey entry = (ConverterKey) entry_indirect;
                    if (!entry.sourceType.isAssignableFrom(inClass)) continue;
                    if (!outClass.isAssignableFrom(entry.targetType)) continue;
                    return entry.converter;
                }
                throw new IllegalArgumentException("No transcoder registered to transcode from " + inClass + " to " + outClass);
            }
        }

    }

    /**
     * Linear search on the stored day number; returns null for a day that was never added.
     */
    public final ScheduleEntry findEntryByDay(int day)
    {
        Iterator _itr_adapterState;

        for (_itr_adapterState = entries.iterator(); _itr_adapterState.hasNext(); ) {
            ScheduleEntry EVENT_SEQUENCE = (ScheduleEntry) _itr_adapterState.next();
            if (EVENT_SEQUENCE.day == day) {
                return EVENT_SEQUENCE;
            }
        }

        return null;
    }

    /**
     * Matches by identity, not equals; a null section returns null at once, even though
     * buildSchedule adds entries without a section.
     */
    public final ScheduleEntry findEntryFor(Section section)
    {
        ArrayList entryList;
        ScheduleEntry EVENT_SEQUENCE;

        if (section != null)
        {
            entryList = entries;

            Iterator _itr_adapterState_indirect = entryList.iterator();
            while (_itr_adapterState_indirect.hasNext() )
            {
                EVENT_SEQUENCE = (ScheduleEntry) _itr_adapterState_indirect.next();
                if (EVENT_SEQUENCE.section == section) return EVENT_SEQUENCE;
            }
        }
        return null;
    }

    /**
     * Returns null on an empty list; otherwise passes the list and 1 to a helper and casts its
     * result, which push compares with the new value.
     */
    public final IdentifiedString peek() {
        if (entries.isEmpty()) return null;
        else return ( IdentifiedString ) androidx.concurrent.futures.a_2.e(entries, 1);
    }

    /**
     * Counts entries whose code equals the category; an empty list gives 0.
     */
    public final int countEntries(int category)
    {
        int stepCount;

        stepCount = 0;
        Iterator _itr_adapterState = entries.iterator();
        while (_itr_adapterState.hasNext())
        {
            IdentifiedString concreteObserver = (IdentifiedString) _itr_adapterState.next();
            if (concreteObserver.code == category) {
                stepCount++;
            }
        }

        return stepCount;
    }
    /**
     * Returns the first toggle whose name equals the argument, or null.
     */
    public final NamedToggle findTag(String cameraId)
    {
        Iterator _itr_adapterState;

        for (_itr_adapterState = entries.iterator(); _itr_adapterState.hasNext(); ) {
            NamedToggle namedToggle = (NamedToggle) _itr_adapterState.next();
            if (namedToggle.name.equals(cameraId)) {
                return namedToggle;
            }
        }

        return null;
    }

    /**
     * Collects each distinct target type reachable from the input type. When the output type
     * already accepts the input, the list holds only the output type and no lookup is made.
     */
    public final ArrayList getTranscoders(Class inClass, Class outClass)
    {
        ArrayList transcoderList;
        transcoderList = new ArrayList();
        if (outClass.isAssignableFrom(inClass)) {
            transcoderList.add(outClass);
            return transcoderList;
        }
        else
        {
            synchronized(this) {

                ArrayList entryList = entries;
                for (Object _itr_adapterState : entryList) {
                    Object entry_pointer = _itr_adapterState;
                    ConverterKey entry = (ConverterKey) entry_pointer;
                    if (!entry.sourceType.isAssignableFrom(inClass)) {
                        continue;
                    }
                    if (!outClass.isAssignableFrom(entry.targetType)) continue;
                    if (!transcoderList.contains(entry.targetType)) transcoderList.add(entry.targetType);
                }
            return transcoderList;
            }
        }
    }

    /**
     * Removes and returns the last entry, or returns null instead of throwing when the list is
     * empty.
     */
    public final IdentifiedString pop() {
        if (entries.isEmpty()) return null;
        return ( IdentifiedString ) entries.remove(entries.size() - 1);
    }

    public final void push(int cameraId, String DOWNLOAD_URL)
    {
        IdentifiedString value;

        value = new IdentifiedString();
        value.code = cameraId;
        value.label = DOWNLOAD_URL;
        // Only the top entry is compared, so a value equal to one lower in the stack is still
        // pushed.
        IdentifiedString PVALUE_IN_PLACE = peek();
        // an entry equal to the top one is not pushed again
        if (PVALUE_IN_PLACE != null && PVALUE_IN_PLACE.equals(value))
        {
            return;
        } else {
            entries.add(value);
        }
    }

    /**
     * Each pass removes the last entry and stops after the pass whose looked-up value is the given
     * object by identity. A target that never turns up empties the list.
     */
    public final void popUntil(IdentifiedString eventStack) {
        IdentifiedString stack;

        do {
            if (entries.isEmpty()) return;
            stack = ( IdentifiedString ) androidx.concurrent.futures.a_2.e(  entries, 1 );
            entries.remove(entries.size() - 1);
        } while (stack != eventStack);
    }
}
