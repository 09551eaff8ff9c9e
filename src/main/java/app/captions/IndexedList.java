/*
 * Keeps CurrentSelection items in list order alongside a HashMap from each item's language code to
 * that item. Both add overloads route through the indexed variants, and clear empties the list and
 * the map together, so findByKey sees each item stored by those calls. If two items share a
 * language code, both stay in the list but the map holds only the later one.
 */
package app.captions;

import app.selection.CurrentSelection;
import app.util3.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;

public final class IndexedList extends ArrayList<CurrentSelection>
{
    public final HashMap<String,CurrentSelection> index;
    public boolean indexEnabled;

    public IndexedList( ) {
        this.index  = new HashMap();
        this.indexEnabled = true;
    }

    public final void insertIndexed( int index, CurrentSelection item )
    {
        super.add( index, item );
        final String key = item.language.getCode();
        this.index.put( key, item );
    }
    @Override public final void add( int index, CurrentSelection item ) {
        this.insertIndexed( index, item ); }

    public final boolean addIndexed( CurrentSelection item  )
    {
        final boolean result = super.add( item );
        final String key = item.language.getCode();
        this.index.put( key, item );
        return result;
    }
    @Override public final boolean add( CurrentSelection item  ) {
        return addIndexed( item ); }

    /**
     * Returns an item from the list by its key, or null if the key is blank or not found.
     */
    public final CurrentSelection findByKey( String key )
    {
        if ( StringUtils.isNotBlank( key ))
        {
            final CurrentSelection p = this.index.get( key );
            return p;
        }

        return null;
    }

    @Override public final void clear( ) {
        super       .clear();
        index.clear();
    }
}
