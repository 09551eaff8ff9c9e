/*
 * Runs one deferred action on a view chosen by actionType: 0 requests focus, 1 requests a layout
 * pass, and any other value focuses the view and shows the soft keyboard through the Material
 * ViewUtils helper.
 */
package app.ui;

import android.view.View;

import com.google.android.material.bottomappbar.BottomAppBar;

public final class ViewTask implements Runnable
{
    public final View view;

    public final int actionType;

    public ViewTask(View view, int actionType)
    {
        this.actionType = actionType;
        this.view = view;
    }

    @Override
    public final void run()
    {
        switch (this.actionType)
        {
            case 0:
            {
                this.view.requestFocus();
                return;
            }

            case 1:
            {
                this.view.requestLayout();
                return;
            }

            default:
            {
                com.google.android.material.internal.ViewUtils.requestFocusAndShowKeyboard(this.view, false);
            }
        }
    }
}
