/*
 * Keeps one search row's reference and context views.
 */
package app.ui2;

import android.widget.TextView;

public final class SearchResultViews {

    public TextView referenceView;
    public TextView contextView;

}
