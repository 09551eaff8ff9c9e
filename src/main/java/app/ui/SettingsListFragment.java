/*
 * Shows a single-choice list setting as an HTML page in the dialog's web view. Each option becomes
 * a div with id "L-index" holding a radio image with id "R-index". The embedded script checks the
 * tapped row's radio, unchecks the others, and after 100 ms navigates to "L-index". openLink
 * parses that index, stores the matching entry of optionKeys as the field's selection, and passes
 * the field to settingsStore. getSetting supplies the field, either from the app store's field
 * list or built from the dialog arguments.
 */
package app.ui;

import android.os.Bundle;
import android.view.Gravity;

import fields.FieldType;
import fields.FormField;
import app.io.SettingsHtmlWriter;
import app.main.DataManager;
import app.network.AppUtils;
import app.ui5.ValueCallback;
import app.util3.StringUtils;
import app.util3.Translator;

import com.bririvan.zh.tov.bible.AppApplication;

public class SettingsListFragment extends BaseDialogFragment {
    public ValueCallback settingsStore;

    @Override
    public final void onLayoutUpdated() {
        FormField setting = getSetting();
        AppApplication application = getAppApplication();
        DataManager dataManager = application != null ? application.getSpeechHelper() : null;
        // getClass() throws NullPointerException here when there is no application or data
        // manager, before any HTML is written.
        dataManager.getClass();
        SettingsHtmlWriter writer = new SettingsHtmlWriter(dataManager.getLibrary());
        dataManager.setAssetBaseUrl(writer);
        dataManager.restorePreferenceValues();

        // Theme decides which side the radio column sits on: right for the dark theme, left
        // otherwise.
        boolean darkTheme = writer.isDarkTheme();
        writer.begin();
        writer.openHead();
        writer.writeCharset();
        writer.writeViewport();
        writer.writeLine("<style type=\"text/css\">");
        writer.writeSettings();
        writer.writeLine("</style>");
        writer.closeHead();
        writer.openBody("settings-list");

        String hint = setting.hint;
        Translator translator = Translator.INSTANCE;
        writer.writeLine(writer.renderBlock("settings-list-title", null, translator.translate(hint)));

        // On first display the pending selection falls back to the saved value, so the current
        // choice shows as checked.
        if (setting.selectedKey == null) {
            setting.selectedKey = setting.value;
        }

        String selectedValue = setting.getSelectedLabel();
        String[] optionKeys = setting.optionValues;
        int index = 0;

        // Rows come from optionValues in array order; index ties each row's "L-" and "R-" ids to
        // its position, which openLink later uses against optionKeys, so both arrays must share
        // one order.
        for (String optionKey : optionKeys) {
            String optionName = translator.translate(optionKey);
            writer.writeLine(writer.openBlockTag("settings-list-entry", "L-" + index));
            writer.writeLine(writer.openBlockTag(darkTheme ? "settings-radio-right" : "settings-radio-left", null));
            // A row is drawn checked when its untranslated string equals getSelectedLabel().
            String radioIcon = writer.radioIcon(optionKey.equals(selectedValue));
            writer.writeLine("<span>" + androidx.concurrent.futures.a_2.h("<img id=\"R-", index, "\" src=\"", radioIcon, "\" />") + "</span>");
            writer.writeLine("</div>");
            writer.writeLine(writer.renderBlock("settings-list-entry-name", null, optionName));
            writer.writeLine("</div>");
            index++;
        }

        writer.writeLine("<script>");
        writer.writeLine("function onClickItem(e) {");
        writer.writeLine("    var target = e.target;");
        // Clicks may land on the image or name text, so the script climbs to the nearest ancestor
        // with a non-empty id, the "L-n" entry, and substring(2) then yields n.
        writer.writeLine("    while (target.id == '') { target = target.parentNode; }");
        writer.writeLine("    index = target.id.substring(2);");
        writer.writeLine("    els = document.getElementsByTagName('img');");
        writer.writeLine("");
        writer.writeLine("    for (var i = 0; i < els.length; i++) {");
        writer.writeLine("        isChecked = (i == index);");
        writer.writeLine("        changeRadioButton(i, isChecked);");
        writer.writeLine("    }");
        // The 100 ms delay lets the radio change render before navigation to the row link.
        writer.writeLine("    window.setTimeout(function(){onItemSelected(index)}, 100);");
        writer.writeLine("}");
        writer.writeLine("");
        writer.writeLine("function onItemSelected(index) {");
        writer.writeLine("    window.location.href = 'L-' + index;");
        writer.writeLine("}");
        writer.writeLine("");
        writer.writeLine("function changeRadioButton(index, value) {");
        writer.writeLine("    var el = document.getElementById('R-' + index)");
        writer.writeLine("    if (value) {");
        writer.writeLine("        el.src = '" + writer.radioIcon(true) + "';");
        writer.writeLine("    }");
        writer.writeLine("    else {");
        writer.writeLine("        el.src = '" + writer.radioIcon(false) + "';");
        writer.writeLine("    }");
        writer.writeLine("}");
        writer.writeLine("");
        // Click handlers go on every div whose class name contains "settings-list-entry".
        writer.writeLine("els = document.getElementsByTagName('div');");
        writer.writeLine("");
        writer.writeLine("for (var i = 0; i < els.length; i++) {");
        writer.writeLine("    if (els[i].className.indexOf('settings-list-entry') >= 0) {");
        writer.writeLine("        els[i].addEventListener('click', onClickItem, false);");
        writer.writeLine("    }");
        writer.writeLine("}");
        writer.writeLine("");
        writer.writeLine("</script>");
        writer.closeBody();
        writer.closeHtml();

        String html = writer.output.toString();
        webView.reset();
        webView.loadHtml(html);
    }

    @Override
    public final String getStyleSelector() {
        return "body.settings-list";
    }

    @Override
    public final int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    public final int getDialogHeight() {
        int optionCount = getSetting().optionValues.length;
        // Height is 75% of the available height for more than five options, else 60%; e.g. 1000 px
        // with 6 options gives 750 px, and with 5 gives 600 px.
        return (AppUtils.getAvailableHeight(getActivity()) * (optionCount > 5 ? 75 : 60)) / 100;
    }

    @Override
    public final int getDialogWidth() {
        // 90% of the available width, truncated toward zero.
        return (int) (AppUtils.getAvailableWidth(getActivity()) * 0.9d);
    }

    @Override
    public final void openLink(String link) {
        String lastSegment = StringUtils.lastPathSegment(link);
        if (lastSegment.startsWith("L-")) {
            // A link ending in "L-3" selects optionKeys[3].
            int index = StringUtils.parseDigitsInt(lastSegment.substring(2));
            FormField setting = getSetting();
            setting.selectedKey = setting.optionKeys[index];
            settingsStore.onValue(setting);
        }
    }

    /**
     * With "setting-index" it returns the shared field from the app store; otherwise each call
     * builds a new LIST field from the argument strings, or an empty one without arguments, so
     * changes to such a field are not seen by later calls.
     */
    public final FormField getSetting() {
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey("setting-index")) {
            int index = bundle.getInt("setting-index");
            return (FormField) getAppStore().getFields().get(index);
        } else if (bundle != null) {
            FormField field = new FormField();
            field.type = FieldType.LIST;
            field.hint = bundle.getString("setting-title");
            field.optionValues = bundle.getStringArray("setting-entries");
            field.optionKeys = bundle.getStringArray("setting-values");
            field.value = bundle.getString("setting-value");
            field.selectedKey = bundle.getString("setting-value");
            return field;
        } else {
            FormField field = new FormField();
            field.type = FieldType.LIST;
            return field;
        }
    }
}
