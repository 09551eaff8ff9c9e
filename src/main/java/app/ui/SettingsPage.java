/*
 * Renders the settings list as an HTML page in a web view and handles taps on it. onWebViewReady
 * writes one block per field in the app store, with ids "I-<n>", "C-<n>" and "S-<n>" for its
 * position n, plus a script. A tap navigates to "I-<n>", and onPageLoaded parses n and acts by
 * field type: it opens a list dialog, toggles and saves a checkbox, shows a time picker, or checks
 * the keyboard setup. onWebViewReady runs again after bar styling and after a keyboard-height
 * fragment result, so the page is always rebuilt in full from the fields.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import app.feed.CallbackAdapter;
import app.io.SettingsHtmlWriter;
import app.main.DataManager;
import app.network.AppStorage;
import app.settings.ViewMode;
import app.ui4.BaseActivity;
import app.util3.StringUtils;
import app.util3.Translator;
import fields.FieldType;
import fields.FormField;

public abstract class SettingsPage extends WebPageFragment {
    /**
     * Hook run at the start of every render; empty by default so subclasses can adjust state
     * first.
     */
    public void onPrepareContent() {
    }

    @Override
    public final void onBarStyleApplied() {
        // Container and web view get the same colour, and the page is re-rendered only once a web
        // view exists.
        int backgroundColor = getBackgroundColor();
        View view = this.container;
        if (view != null) {
            view.setBackgroundColor(backgroundColor);
        }
        if (hasWebView()) {
            this.webView.setBackgroundColor(backgroundColor);
            onWebViewReady();
        }
    }

    @Override
    public final int getPageType() {
        return 3;
    }

    @Override
    public final String getStyleSelector() {
        return "body.settings";
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Bound to this fragment's lifecycle on the parent manager; the listener reads
        // "keyboard_height_changed" from the result bundle.
        getParentFragmentManager().setFragmentResultListener("keyboard_height_request", this, new DelegatingCallback(0, this));
    }

    @Override
    public final void onPageLoaded(String str) {
        // The page's click script navigates to "I-" plus the item index, so the last path segment
        // carries the index.
        String path = StringUtils.lastPathSegment(str);
        if (path.startsWith("I-")) {
            // The index is the field's position in getFields, the same counter used when the page
            // was written.
            int index = StringUtils.parseIntSafe(path.substring(2));
            FormField formField = (FormField) getAppStore().getFields().get(index);
            BaseActivity baseActivity = (BaseActivity) getActivity();
            if (baseActivity == null) {
                return;
            }
            int ordinal = formField.type.ordinal();
            if (ordinal == 0) {
                baseActivity.showSettingsList(formField, baseActivity);
                return;
            }
            if (ordinal == 1) {
                // Any value other than "true", including null, becomes "true": "false" gives
                // "true" and "true" gives "false".
                String newValue = Boolean.parseBoolean(formField.selectedKey) ? "false" : "true";
                formField.selectedKey = newValue;
                AppStorage appStorage = getAppApplication().getSharedPrefs();
                SharedPreferences.Editor editor = appStorage.preferences.edit();
                editor.putBoolean(formField.placeholder, Boolean.parseBoolean(formField.selectedKey));
                // commit writes synchronously, so applyPreferences afterwards sees the new value.
                editor.commit();
                getPageCache().applyPreferences();
                // A reminder turned on or off is set or cancelled at once.
                if (formField.placeholder.startsWith("daily-reminder") || formField.placeholder.startsWith("verse-of-the-day")) {
                    getAppApplication().getWebCache().refresh();
                }
                // For index 4 turned on this runs "changeCheckbox(4, true)", which swaps only that
                // icon without reloading the page.
                String script = "changeCheckbox(" + index + ", " + Boolean.toString(Boolean.parseBoolean(newValue)) + ")";
                this.webView.runScript(script);
                return;
            }
            if (ordinal != 2) {
                if (ordinal != 3) {
                    return;
                }
                // In KAB reading mode the action needs a session client and this app's keyboard as
                // the default input method; otherwise a translated notice is shown.
                boolean isKab = getSettings().readingMode == ViewMode.KAB;
                CallbackAdapter callbackAdapter = getAppApplication().getSessionClient();
                if (isKab) {
                    if (callbackAdapter == null) {
                        baseActivity.showConfirm("", Translator.INSTANCE.translate("Settings_Resize_Keyboard_Not_Selected"), null);
                        return;
                    }
                    Context context = getContext();
                    // The setting holds a flattened component name such as "package/.Service", so
                    // only its package is compared with this app's.
                    String inputMethod = Settings.Secure.getString(context.getContentResolver(), "default_input_method");
                    // Only allowed while this app's own keyboard is the default input method
                    boolean isOwnKeyboard = false;
                    if (StringUtils.isNotBlank(inputMethod)) {
                        ComponentName componentName = ComponentName.unflattenFromString(inputMethod);
                        if (componentName != null) {
                            isOwnKeyboard = componentName.getPackageName().equals(context.getPackageName());
                        }
                    }
                    if (!isOwnKeyboard) {
                        baseActivity.showConfirm("", Translator.INSTANCE.translate("Settings_Resize_Keyboard_Not_Selected"), null);
                        return;
                    }
                }
                baseActivity.getSupportFragmentManager().beginTransaction();
                baseActivity.dismissDialog();
                baseActivity.appState.getFields().indexOf(formField);
                return;
            }
            // The field's position in the activity's field list goes to the picker as
            // "setting-index", and the activity receives the chosen time as saver.
            FragmentTransaction fragmentTransaction = baseActivity.getSupportFragmentManager().beginTransaction();
            baseActivity.dismissDialog();
            int fieldIndex = baseActivity.appState.getFields().indexOf(formField);
            TimePickerFragment timePickerFragment = new TimePickerFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("setting-index", fieldIndex);
            timePickerFragment.setArguments(bundle);
            timePickerFragment.saver = baseActivity;
            timePickerFragment.show(fragmentTransaction, "Fragment-Settings-Time");
        }
    }

    @Override
    public final void onWebViewReady() {
        onPrepareContent();
        DataManager bookConfig = getPageCache();
        bookConfig.getClass();
        SettingsHtmlWriter settingsHtmlWriter = new SettingsHtmlWriter(bookConfig.getLibrary());
        // The writer is configured and preference values restored before any field is read below.
        bookConfig.setAssetBaseUrl(settingsHtmlWriter);
        bookConfig.restorePreferenceValues();
        // The web view is cleared before the new document is built and loaded.
        this.webView.reset();
        boolean darkTheme = settingsHtmlWriter.isDarkTheme();
        settingsHtmlWriter.begin();
        settingsHtmlWriter.openHead();
        settingsHtmlWriter.writeCharset();
        settingsHtmlWriter.writeViewport();
        settingsHtmlWriter.writeLine("<style type=\"text/css\">");
        settingsHtmlWriter.writeSettings();
        settingsHtmlWriter.writeLine("</style>");
        settingsHtmlWriter.closeHead();
        settingsHtmlWriter.openBody("settings");
        String currentCategory = "";
        boolean first = true;
        int i = 0;
        for (FormField formField : (java.util.List<FormField>) settingsHtmlWriter.app.getFields()) {
            // A field with no selected value shows its default value.
            if (formField.selectedKey == null) {
                formField.selectedKey = formField.value;
            }
            String category = StringUtils.isNotBlank(formField.label) ? formField.label : "";
            // A heading is written when a non-blank label differs from the previous one. A blank
            // label keeps the current category, so labels "A","A","","B" give headings before the
            // first and fourth items only. first is reset so the first item under a heading has no
            // separator class.
            if (StringUtils.isNotBlank(category) && !category.equals(currentCategory)) {
                settingsHtmlWriter.writeLine(settingsHtmlWriter.renderBlock("settings-category", null, Translator.INSTANCE.translate(category)));
                currentCategory = category;
                first = true;
            }
            boolean isCheckbox = formField.type == FieldType.CHECKBOX;
            String itemClass = first ? "settings-item" : "settings-item settings-separator";
            if (isCheckbox) {
                itemClass = itemClass.concat(" checkbox");
            }
            // The "I-" id is what the click script reads and onPageLoaded parses.
            settingsHtmlWriter.writeLine(settingsHtmlWriter.openBlockTag(itemClass, "I-" + i));
            if (isCheckbox) {
                // The checkbox sits on the left in dark theme and on the right otherwise.
                settingsHtmlWriter.writeLine(settingsHtmlWriter.openBlockTag(darkTheme ? "settings-checkbox-left" : "settings-checkbox-right", null));
                // The "C-<n>" image id is what changeCheckbox updates.
                settingsHtmlWriter.writeLine("<span>" + androidx.concurrent.futures.a_2.h("<img id=\"C-", i, "\" src=\"",
                        settingsHtmlWriter.checkboxIcon(Boolean.parseBoolean(formField.selectedKey)), "\" />") + "</span>");
                settingsHtmlWriter.writeLine("</div>");
            }
            settingsHtmlWriter.writeLine(settingsHtmlWriter.renderBlock("settings-title", null, Translator.INSTANCE.translate(formField.hint)));
            // Summaries by type: ordinal 0 shows the translated selected label, 1 its translated
            // title if non-blank, 2 the selected value or an empty line, and 3 the same only when
            // the writer is enabled. Other types get none.
            int ordinal = formField.type.ordinal();
            String summary = "";
            boolean hasSummary = false;
            if (ordinal == 0) {
                summary = Translator.INSTANCE.translate(formField.getSelectedLabel());
                hasSummary = true;
            } else if (ordinal != 1) {
                if (ordinal == 2) {
                    if (StringUtils.isNotBlank(formField.selectedKey)) {
                        summary = formField.selectedKey;
                    }
                    hasSummary = true;
                } else if (ordinal == 3 && settingsHtmlWriter.enabled) {
                    if (StringUtils.isNotBlank(formField.selectedKey)) {
                        summary = formField.selectedKey;
                    }
                    hasSummary = true;
                }
            } else if (StringUtils.isNotBlank(formField.title)) {
                summary = Translator.INSTANCE.translate(formField.title);
                hasSummary = true;
            }
            if (hasSummary) {
                // The "S-<n>" id lets changeSummary replace this text in place.
                settingsHtmlWriter.writeLine(settingsHtmlWriter.renderBlock("settings-summary", "S-" + i, summary));
            }
            settingsHtmlWriter.writeLine("</div>");
            i++;
            first = false;
        }
        settingsHtmlWriter.writeLine("<script>");
        settingsHtmlWriter.writeLine("function onClickItem(e) {");
        settingsHtmlWriter.writeLine("    var target = e.target;");
        // The script walks up from the clicked element to the nearest one with an id and drops its
        // two-character prefix. A tap on image "C-3" thus also navigates to "I-3".
        settingsHtmlWriter.writeLine("    while (target.id == '') { target = target.parentNode; }");
        settingsHtmlWriter.writeLine("    index = target.id.substring(2);");
        settingsHtmlWriter.writeLine("    window.location.href = 'I-' + index;");
        settingsHtmlWriter.writeLine("}");
        settingsHtmlWriter.writeLine("");
        settingsHtmlWriter.writeLine("function changeCheckbox(index, value) {");
        settingsHtmlWriter.writeLine("    var el = document.getElementById('C-' + index)");
        settingsHtmlWriter.writeLine("    if (value) {");
        settingsHtmlWriter.writeLine("        el.src = '" + settingsHtmlWriter.checkboxIcon(true) + "';");
        settingsHtmlWriter.writeLine("    }");
        settingsHtmlWriter.writeLine("    else {");
        settingsHtmlWriter.writeLine("        el.src = '" + settingsHtmlWriter.checkboxIcon(false) + "';");
        settingsHtmlWriter.writeLine("    }");
        settingsHtmlWriter.writeLine("}");
        settingsHtmlWriter.writeLine("");
        settingsHtmlWriter.writeLine("function changeSummary(index, value) {");
        settingsHtmlWriter.writeLine("    var el = document.getElementById('S-' + index)");
        settingsHtmlWriter.writeLine("    el.innerHTML = value;");
        settingsHtmlWriter.writeLine("}");
        settingsHtmlWriter.writeLine("");
        // Click handlers go on every div whose class contains "settings-item", which covers every
        // item row written above.
        settingsHtmlWriter.writeLine("els = document.getElementsByTagName('div');");
        settingsHtmlWriter.writeLine("");
        settingsHtmlWriter.writeLine("for (var i = 0; i < els.length; i++) {");
        settingsHtmlWriter.writeLine("    if (els[i].className.indexOf('settings-item') >= 0) {");
        settingsHtmlWriter.writeLine("        els[i].addEventListener('click', onClickItem, false);");
        settingsHtmlWriter.writeLine("    }");
        settingsHtmlWriter.writeLine("}");
        settingsHtmlWriter.writeLine("");
        settingsHtmlWriter.writeLine("</script>");
        settingsHtmlWriter.closeBody();
        settingsHtmlWriter.closeHtml();
        String output = settingsHtmlWriter.output.toString();
        // The finished document replaces the page in one load.
        this.webView.loadHtml(output);
    }
}
