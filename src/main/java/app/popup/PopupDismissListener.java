/*
 * Refreshes the host popup each time its popup window is dismissed, by forwarding onDismiss to
 * refresh().
 */
package app.popup;

import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final BasePopup host;

    public PopupDismissListener(BasePopup basePopup) {
        this.host = basePopup;
    }

    @Override
    public final void onDismiss() {
        this.host.refresh();
    }
}
