package app.notes;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ResourceGroup list kept alongside two maps; every add and clear goes through these overrides so
 * the maps follow the list.
 */
public final class EntryList extends ArrayList
{
    public final String title;
    public final HashMap<Integer, ResourceGroup> byIndex;
    public final HashMap<String, ResourceGroup> byKey;

    public EntryList(String title)
    {
        this.byIndex = new HashMap<>();
        this.byKey = new HashMap<>();
        this.title = title;
    }

    public final boolean addEntry(ResourceGroup entry)
    {
        boolean ok = super.add(entry);

        // Each entry goes under its position in the list, and under its name.
        Integer key = size() - 1;
        byIndex.put(key, entry);
        byKey.put(entry.name, entry);

        return ok;
    }

    @Override
    public final boolean add(Object entry)
    {
        // Adding anything but a ResourceGroup throws ClassCastException.
        return this.addEntry((ResourceGroup) entry);
    }

    @Override
    public final void clear()
    {
        super.clear();

        this.byIndex.clear();
        this.byKey.clear();
    }

    @Override
    public final boolean remove(Object entry)
    {
        int index = indexOf(entry);
        boolean ok = super.remove((ResourceGroup) entry);

        // The removed entry leaves both maps, and the entries after it move up one position.
        if (ok) {
            byIndex.remove(size());
            for (int i = index; i < size(); i++) {
                byIndex.put(i, (ResourceGroup) get(i));
            }
            byKey.remove(((ResourceGroup) entry).name);
        }

        return ok;
    }

}
