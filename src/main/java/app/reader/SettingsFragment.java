package app.reader;

import app.ui.SettingsPage;

/**
 * The app's settings screen (drawer item 400, tag "Fragment-Settings"): the page of the app's
 * setting fields that SettingsPage renders and edits. BaseActivity.onValue finds it by its tag
 * when a list setting has been chosen.
 */
public class SettingsFragment extends SettingsPage {
}
