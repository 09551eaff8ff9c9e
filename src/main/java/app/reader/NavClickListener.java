/*
 * Handles clicks on a ChapterFragment's navigation controls by action code. Code 0 calls
 * changePage with false and code 1 calls it with true. Any other code casts navigationListener to
 * BaseReaderActivity2 and asks it to show the layout settings.
 */
package app.reader;

import android.view.View;

import app.main.BaseReaderActivity2;

public final class NavClickListener implements View.OnClickListener {
    public final int action;
    public final ChapterFragment fragment;

    public NavClickListener(final ChapterFragment fragment, final int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        switch (this.action) {
            case 0:
                ChapterFragment.changePage(this.fragment, false);
                break;

            case 1:
                ChapterFragment.changePage(this.fragment, true);
                break;

            default:
                ((BaseReaderActivity2)this.fragment.navigationListener).showLayoutSettings();
                break;
        }
    }
}
