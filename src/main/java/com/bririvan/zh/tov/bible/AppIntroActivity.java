/*
 * Startup screen that shows a layout while StartupTask loads the library, then opens the next
 * activity. Once data is loaded, the minimum display time comes from the "splash-screen-duration"
 * reader setting; otherwise it is 1000 ms. openNextScreen looks for an onboarding activity before
 * the main one.
 */
package com.bririvan.zh.tov.bible;

import app.captions.SettingEntry;
import app.main.BaseReaderActivity;
import app.main.StartupTask;
import app.util3.StringUtils;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AppIntroActivity extends BaseReaderActivity {
    @Override
    public final long getMinimumDelay() {
        if (isLoaded()) {
            SettingEntry splashDuration = getState().readerSettings.getSettings().find("splash-screen-duration");
            return splashDuration != null ? StringUtils.parseIntSafe(splashDuration.value) : 1000L;
        }
        return 1000L;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.app_activity_startup);
        Log.d("AB-IntroActivity", "Loading library...");
        new StartupTask(this).execute(new Void[0]);
    }

    @Override
    public final void openNextScreen() {
        // Prefer an onboarding screen when the app has one
        Class activityClass = ((AppApplication) getApplicationContext()).findActivityClass("Onboarding");
        if (activityClass == null) {
            activityClass = ((AppApplication) getApplicationContext()).findActivityClass("Main");
        }
        // finish removes the startup screen, so pressing Back in the next activity does not come
        // back here.
        startActivity(new Intent(this, (Class<?>) activityClass));
        finish();
    }
}
