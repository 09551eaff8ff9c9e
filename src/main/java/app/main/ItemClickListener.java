package app.main;

import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import app.annotation.SortType;
import app.feed.ResourceTask;
import app.reader.AnnotationsFragment;
import app.reader.SearchFragment;
import app.reader.SongListFragment;
import app.reader2.NamedPosition;

/**
 * A tap on a list row; kind says which list:
 * 0 the sort-order menu of the annotation pages (owner: the ResourceTask holding the popup; rows
 *   are reference, date and, on the highlights page, colour),
 * 1 a search result (owner: the SearchFragment),
 * 2 a song in the song list (owner: the SongListFragment).
 */
public class ItemClickListener implements AdapterView.OnItemClickListener {
    /** The sort orders in the order the sort menu lists them. */
    public static final SortType[] SORT_ORDERS = {SortType.REFERENCE, SortType.DATE_MODIFIED, SortType.COLOR};

    public final int kind;
    public final Object owner;

    public ItemClickListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 0: {
                ResourceTask dialogHelper = (ResourceTask) owner;
                BaseReaderActivity2 activity = (BaseReaderActivity2) dialogHelper.payload;
                if (dialogHelper.extra instanceof androidx.appcompat.widget.ListPopupWindow) {
                    ((androidx.appcompat.widget.ListPopupWindow) dialogHelper.extra).dismiss();
                }
                Fragment fragment = activity.getCurrentFragment();
                if (fragment instanceof AnnotationsFragment && position >= 0 && position < SORT_ORDERS.length) {
                    AnnotationsFragment annotations = (AnnotationsFragment) fragment;
                    annotations.sortOrder = SORT_ORDERS[position];
                    // Reading the annotations again sorts them in the new order and renders the page.
                    annotations.onWebViewReady();
                }
                return;
            }
            case 1:
                ((SearchFragment) owner).onResultSelected(position);
                return;
            default: {
                SongListFragment songList = (SongListFragment) owner;
                Object item = songList.adapter != null ? songList.adapter.getItem(position) : null;
                BaseReaderActivity2 activity = (BaseReaderActivity2) songList.getActivity();
                if (item == null || activity == null) {
                    return;
                }
                // The list's position is kept so that coming back shows the same part of the list.
                songList.saveScrollPosition();
                activity.openReference(((NamedPosition) item).position, 0);
            }
        }
    }
}
