/*
 * Base for dialog fragments that keeps the hosting Activity while attached and reaches the
 * application's settings through it. onAttach stores the Activity when the context is one,
 * onDetach clears it, and getAppStore returns null until an Activity has been attached.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.settings.SettingsProvider;
import com.bririvan.zh.tov.bible.AppApplication;

public abstract class BaseDialogFragment2 extends DialogFragment {

    public boolean isShown = false;

    public Activity listener = null;
    public SettingsProvider appStore = null;

    //region Lifecycle

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.listener = (Activity) context;
        }
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    //endregion

    //region App State

    public final AppApplication getAppApplication() {
        Context context = this.listener;
        if (context != null) {
            return (AppApplication) context.getApplicationContext();
        }
        return null;
    }

    public final SettingsProvider getAppStore() {
        AppApplication appApplication = this.getAppApplication();
        // The store is cached on first success, so later calls return it even after onDetach has
        // cleared listener.
        if (this.appStore == null && appApplication != null) {
            this.appStore = appApplication.appState;
        }
        return this.appStore;
    }

    //endregion
}
