package app.ui5;

import android.view.View;

/**
 * A class to provide an 'empty' OnLongClickListener that consumes the long click.
 */
public final class ConsumingLongClickListener implements View.OnLongClickListener {
    /**
     * Returning true consumes the long click, so no further long-press handling runs.
     */
    @Override
    public boolean onLongClick(View v) {
        return true;
    }
}
