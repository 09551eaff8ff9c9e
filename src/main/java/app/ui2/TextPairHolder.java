/*
 * Keeps references to a title view and a body view.
 */
package app.ui2;

import android.widget.TextView;

public final class TextPairHolder {

    public TextView titleView, bodyView;

}
