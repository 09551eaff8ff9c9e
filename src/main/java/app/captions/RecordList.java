package app.captions;

import java.util.ArrayList;

public final class RecordList extends ArrayList<ReadingState>
{
    public String   name;  // Name of this list

    /**
     * Constructor.
     * @param name    Name of this list.
     */
    public RecordList( String name ) {
        this.name = name; }

    public RecordList( ) { }

    /**
     * Finds and returns an item with the greatest page number in this list,
     * or returns null if list is empty.
     */
    public final ReadingState findLatest()
    {
        // Starting at zero means only an item with pageCount or currentPage above zero can be
        // picked; otherwise the result stays null.
        int maxPageId     = 0;
        int maxPageNumber = 0;
        ReadingState latest = null;

        for ( ReadingState item : this )
        {
            final int pageId = item.pageCount;

            // An item replaces the current pick when its pageCount is above the current maximum,
            // or equals it and its currentPage is above the current maximum.
            if ( pageId > maxPageId ||
                 ( pageId == maxPageId && item.currentPage > maxPageNumber ))
            {
                maxPageId     = pageId;
                maxPageNumber = item.currentPage;
                latest        = item;
            }
        }

        return latest;
    }

    /**
     * Finds and returns an item with the given IDs in this list, or null if not found.
     * A page number of -1 matches any page number.
     */
    public final ReadingState findByIds( int pageId, int pageNumber )
    {
        for ( ReadingState item  : this ) {
            // The first match in list order wins; pageCount is compared as the page ID.
            if ( item.pageCount == pageId &&
                 ( pageNumber == -1 || item.currentPage == pageNumber ))
                return item;
        }

        return null;
    }
}
