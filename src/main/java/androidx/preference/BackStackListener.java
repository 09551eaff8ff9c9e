package androidx.preference;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ui.BaseNavigationFragment;
import app.ui4.BaseActivity;

/**
 * The app's back stack listener; kind picks the target: 1 BaseActivity, whose current page and
 * toolbar follow the page shown once the back stack has changed (for example after back).
 */
public final class BackStackListener implements FragmentManager.OnBackStackChangedListener {

    public final int kind;
    public final Object target;

    public BackStackListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onBackStackChanged() {
        switch (kind) {
            case 1: {
                BaseActivity activity = (BaseActivity) target;
                Fragment fragment = activity.getSupportFragmentManager().findFragmentById(activity.getFragmentContainerId());
                // A page fragment gives its page id; any other fragment leaves the page as it is.
                if (fragment instanceof BaseNavigationFragment) {
                    activity.setCurrentPage(((BaseNavigationFragment) fragment).getExtraBottomPadding());
                }
                activity.onPageRefresh();
                break;
            }
        }
    }
}
