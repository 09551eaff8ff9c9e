/*
 * Builds an Add User HTML form from the access settings' field definitions and shows it in the web
 * view, then handles the form's submission when it comes back as a page-load URL with query
 * parameters. A submission is parsed into user fields, checked against the required fields, and
 * may wait for an internet check before it completes. On completion it logs analytics and,
 * depending on the access mode's ordinal, either stores a generated registration id and shows a
 * completion page or writes the user into a dated XML users file and shows the access code. Other
 * URLs handle the skip link, web, mail and phone links, or return to the home page. The submitting
 * flag guards against a second submission while one is being handled.
 */
package app.ui;

import app.annotations.AnnotationList;
import app.captions.AccessMode;
import app.captions.TranslationList;
import app.captions.UserPageStyles;
import app.feed.CallbackAdapter;
import app.feed2.LegacyParserFactory;
import app.users.FieldDefinition;
import app.users.FieldOption;
import app.users.FieldType;
import app.users.UserField;
import app.users.UserGroup;
import app.reader2.ReaderSession;
import app.main.DataManager;
import app.network.AppStorage;
import app.network.AppUtils;
import app.notes.FeedRenderer;
import app.render.ContentRenderer;
import app.settings.SettingsProvider;
import app.ui4.ActivityFinisher;
import app.ui4.BaseActivity;
import app.util3.Clock;
import app.util3.StringUtils;
import app.util3.Translator;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bririvan.zh.tov.bible.AppApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.analytics.AnalyticsEventAddUser;
import org.renvaren.app.lib.common.analytics.AnalyticsEventRegisterUser;

public class AddUserFragment extends WebPageFragment
{
    /**
     * Set while a submission URL is handled so that onPageLoaded ignores further loads. It is
     * cleared after a failed validation, after the completion page is shown, and whenever the form
     * is rendered again.
     */
    public boolean submitting = false;
    /**
     * Returned as-is by getExtraBottomPadding; starts at 0.
     */
    public int pageId = 0;
    /**
     * User built from a valid submission. It is read for %field% substitution on the completion
     * page, for the users file and for the access code dialog.
     */
    public UserGroup pendingUser;
    /** The last submitted form, submitted again once the connection check has passed. */
    public String submittedUrl;
    /** Set by the passed connection check for that second submission, which then completes. */
    public boolean internetChecked = false;
    /**
     * Its activity is used to restore the home page after a skip or an unhandled URL, so it must
     * be set before such a load arrives.
     */
    public ActivityFinisher activityFinisher;

    /// <summary>
    /// Renders the HTML page of the Add User form.
    /// </summary>
    @Override
    public final void onWebViewReady()
    {
        // The page is written in document order: head with charset, viewport and base styles, then
        // the body with the form, then the script. The renderer's output buffer holds the finished
        // HTML.
        FeedRenderer frenderer = getPageCache().createVerseLoader();
        UserPageStyles styles = ((ReaderSession) frenderer.context).readerSettings.accessSettings;
        Translator translator = Translator.INSTANCE;

        frenderer.begin();
        frenderer.openHead();

        frenderer.writeCharset();
        frenderer.writeViewport();

        frenderer.openStyle();
        frenderer.addBaseStyles();
        frenderer.closeStyle();
        frenderer.closeHead();
        frenderer.openBody("user-add");

        // The top image is optional; an empty or blank setting writes no image block.
        String topImage = styles.host.getString("top-image", "");
        if (StringUtils.isNotBlank(topImage))
        {
            frenderer.writeLine("<div class=\"image-block\"><img class=\"top-image\" src=\"" + frenderer.imagePath(topImage) + "\" /></div>");
        }

        TranslationList title = styles.settings.getTranslations("Access_Add_User_Title");
        // A missing title translation still writes a title block, just with empty text.
        String titleText = (title != null) ? title.getFirstNonEmptyText() : "";
        titleText = FeedRenderer.fixPunctuationSpacing(titleText);
        frenderer.writeLine(frenderer.renderBlock("title", null, titleText));

        frenderer.renderTextBlock(styles, "Access_Add_User_Message_Top", "message-top");

        frenderer.writeLine("<div class=\"input-form\">");
        frenderer.writeLine("<form>");
        // This hidden field makes every submission URL contain "form-id=add-user", which is the
        // first marker onPageLoaded looks for.
        frenderer.writeLine("<input type=\"hidden\" name=\"form-id\" value=\"add-user\">");

        for (Object element : styles.footerElement)
        {
            FieldDefinition item = (FieldDefinition) element;
            // A checkbox sends "yes" only when it is checked, because browsers omit unchecked
            // boxes from a form submission. A required checkbox therefore counts as missing until
            // it is ticked.
            if (item.type == FieldType.CHECKBOX)
            {
                String code = item.id;
                // The "input-" prefix is what onPageLoaded strips to recover the field id; for
                // example, id "email" becomes "input-email" and then "email" again.
                String name = "input-" + code;
                String attrValue = "yes";
                String labelText = item.label.getFirstNonEmptyText();
                frenderer.writeLine("<label class=\"user-detail-checkbox\" for=\"" + name + "\">");
                frenderer.writeLine("  <input type=\"checkbox\" class=\"user-detail-checkbox\" name=\"" + name + "\" id=\"" + name + "\" value=\"" + attrValue + "\">");
                frenderer.writeLine("  <span>" + FeedRenderer.fixPunctuationSpacing(labelText) + "</span>");
                frenderer.writeLine("</label>");

                if ((item.description != null) && item.description.hasText())
                {
                    frenderer.writeLine(frenderer.renderBlock("user-detail-description", null, FeedRenderer.fixPunctuationSpacing(item.description.getFirstNonEmptyText())));
                }
                continue;
            }

            // Fields other than checkboxes get a title block, an optional description and then
            // their control inside an input-field span.
            frenderer.writeLine(frenderer.renderBlock("user-detail-title", null, FeedRenderer.fixPunctuationSpacing(item.label.getFirstNonEmptyText())));

            if ((item.description != null) && item.description.hasText())
            {
                frenderer.writeLine(frenderer.renderBlock("user-detail-description", null, FeedRenderer.fixPunctuationSpacing(item.description.getFirstNonEmptyText())));
            }

            String code = item.id;
            String name = "input-" + code;
            String inputType = item.type.inputType;
            // The value starts empty and is not filled from any stored data here, so text inputs
            // render blank and the placeholder counts as selected.
            String value = "";

            frenderer.writeLine("<span class=\"input-field\">");
            // Field types 0-4 are plain input fields, type 5 is a dropdown list
            switch (item.type.ordinal())
            {
                // Any ordinal outside 0 to 5 writes only the empty span.
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                {
                    // Escaping keeps quotes in the value from ending the value attribute early.
                    value = FeedRenderer.escapeHtml(value);
                    frenderer.writeLine("  <input type=\"" + inputType + "\" class=\"user-detail-input\" name=\"" + name + "\" id=\"" + name + "\" autocomplete=\"off\" value=\"" + value + "\">");
                    break;
                }

                case 5:
                {
                    frenderer.writeLine("  <select class=\"user-detail-list\" name=\"" + name + "\" id=\"" + name + "\">");
                    // The placeholder option has an empty value and is disabled and hidden, so it
                    // shows as the initial choice but cannot be picked again.
                    if (item.hasPlaceholder)
                    {
                        String placeholderValue = "";
                        String placeholderText;
                        if ((item.placeholder != null) && item.placeholder.hasText())
                        {
                            placeholderText = item.placeholder.getFirstNonEmptyText();
                        }
                        else
                        {
                            // Without its own placeholder text, the field uses the shared
                            // translated prompt.
                            placeholderText = translator.translate("User_Select_Option");
                        }

                        placeholderText = FeedRenderer.fixPunctuationSpacing(placeholderText);
                        String isSelected = (StringUtils.isBlank(value)) ? " selected" : "";
                        frenderer.writeLine("    <option value=\"" + placeholderValue + "\" disabled hidden" + isSelected + ">" + placeholderText + "</option>");
                    }

                    // A null options list is replaced with an empty one and stored back on the
                    // item, so later renders reuse it.
                    if (item.options == null)
                    {
                        item.options = new AnnotationList();
                    }
                    AnnotationList options = item.options;

                    for (Object element2 : options)
                    {
                        FieldOption option = (FieldOption) element2;
                        String optionText = option.label.getFirstNonEmptyText();
                        String optionValue = option.value;
                        // An option with a blank value submits its label instead; for example,
                        // label "Other" with value "" submits "Other".
                        if (!StringUtils.isNotBlank(optionValue))
                        {
                            optionValue = option.label.getFirstNonEmptyText();
                        }

                        String selected = "";
                        // A non-blank value selects the option that equals it. Otherwise, only a
                        // list without a placeholder preselects item.selectedValue, so the
                        // placeholder and a default are never marked together.
                        if (StringUtils.isNotBlank(value))
                        {
                            selected = (value.equals(optionValue)) ? " selected" : "";
                        }
                        else if (!item.hasPlaceholder)
                        {
                            selected = (optionValue.equals(item.selectedValue)) ? " selected" : "";
                        }

                        // Escaping happens after the selection check, so the comparison uses the
                        // raw values.
                        optionValue = FeedRenderer.escapeHtml(optionValue);
                        optionText = FeedRenderer.fixPunctuationSpacing(optionText);
                        frenderer.writeLine("    <option value=\"" + optionValue + "\"" + selected + ">" + optionText + "</option>");
                    }

                    frenderer.writeLine("  </select>");
                    break;
                }
            }
            frenderer.writeLine("</span>");
        }

        // The device-id field has no "input-" prefix, so onPageLoaded reads it separately from the
        // user detail fields.
        if (styles.mode == AccessMode.CODE_REQUIRED)
        {
            frenderer.writeLine(frenderer.renderBlock("user-detail-title", null, translator.translate("Security_Device_Id")));
            frenderer.writeLine("<span class=\"input-field\">");
            frenderer.writeLine("<input type=\"text\" name=\"device-id\" id=\"input-device-id\" autocomplete=\"off\">");
            frenderer.writeLine("</span>");
        }

        frenderer.renderTextBlock(styles, "Access_Add_User_Message_Bottom", "message-bottom");

        // With skip allowed, two buttons share style "button2"; otherwise the single submit button
        // uses "button1". Skip is never offered in code-required mode.
        String buttonText = styles.mode == AccessMode.CODE_REQUIRED ? "Button_Submit" : "Button_Sign_Up";
        boolean allowSkip = (styles.mode != AccessMode.CODE_REQUIRED) && styles.host.getBoolean("register-allow-skip");
        String buttonStyle = "button" + (allowSkip ? "2" : "1");
        frenderer.writeLine("");
        frenderer.writeLine("<div class=\"button-block-center\">");
        if (allowSkip)
        {
            frenderer.writeLine("  <button type=\"button\" id=\"skip-button\" class=\"" + buttonStyle + "\">" + translator.translate("Button_Skip") + "</button>");
        }

        frenderer.writeLine("  <button type=\"submit\" id=\"submit-button\" class=\"" + buttonStyle + "\">" + translator.translate(buttonText) + "</button>");
        frenderer.writeLine("</div>");
        frenderer.writeLine("</form>");
        frenderer.writeLine("</div>");

        frenderer.writeLine("<script>");
        if (allowSkip)
        {
            frenderer.writeLine("function onSkipRegistration() {");
            // Navigating to 'SKIP' makes the last path segment equal "SKIP", which onPageLoaded
            // handles by recording the skip date.
            frenderer.writeLine("    window.location.href = 'SKIP';");
            frenderer.writeLine("}");
            frenderer.writeLine("document.getElementById(\"skip-button\").addEventListener(\"click\", onSkipRegistration);");
        }

        // The break writes the placeholder script at most once, even when several lists have
        // placeholders. The script then styles every user-detail-list whose value is empty.
        for (Object element : styles.footerElement)
        {
            FieldDefinition item = (FieldDefinition) element;
            if ((item.type == FieldType.DROPDOWN_LIST) && item.hasPlaceholder)
            {
                frenderer.writeLine("function updatePlaceholderStyle(list) {");
                frenderer.writeLine("    list.classList.toggle(\"placeholder-shown\", list.value === \"\");");
                frenderer.writeLine("}");
                frenderer.writeLine("document.querySelectorAll(\"select.user-detail-list\").forEach(function(list) {");
                frenderer.writeLine("    updatePlaceholderStyle(list);");
                frenderer.writeLine("    list.addEventListener(\"change\", function() { updatePlaceholderStyle(list); });");
                frenderer.writeLine("});");
                break;
            }
        }
        frenderer.writeLine("</script>");

        frenderer.closeBody();
        frenderer.closeHtml();
        String outputHtml = frenderer.output.toString();
        // The view is cleared before the new HTML is loaded.
        webView.clear();
        webView.loadHtml(outputHtml);

        // A freshly rendered form is ready to accept a new submission.
        submitting = false;
    }

    @Override
    public final void onPageLoaded(String url)
    {
        // Loads that arrive while a submission is being handled are ignored.
        if (submitting)
        {
            return;
        }

        // Scheme checks use the lower-cased URL, while submission markers and SKIP are matched
        // case-sensitively on the original last segment.
        String lowerUrl = url.toLowerCase();
        String lastPart = StringUtils.lastPathSegment(url);
        // Any one of the three markers is enough to treat the load as a form submission.
        if (lastPart.contains("form-id=add-user") || lastPart.contains("device-id=") || lastPart.contains("input-"))
        {
            // User pressed Submit on Add User page
            submitting = true;
            submittedUrl = url;

            // A value must be non-empty and contain no '=' or '&'. For example,
            // "?form-id=add-user&input-name=Ann&input-phone=" yields form-id=add-user and
            // input-name=Ann, while the empty phone yields no match and so counts as missing if it
            // is required.
            String patternStr = "[?&]([A-Za-z0-9-_]+)=([^=&]+)";
            Pattern pattern = Pattern.compile(patternStr);
            Matcher matcher = pattern.matcher(lastPart);

            String deviceId = "";
            AnnotationList details = new AnnotationList();
            while (matcher.find())
            {
                String name = matcher.group(1);
                if (name == null)
                {
                    continue;
                }

                String value = matcher.group(2);
                // Decoding runs after the pattern match, so an encoded '=' or '&' inside a value
                // does not split it. Plus signs become spaces.
                try { value = URLDecoder.decode(value, "UTF-8"); } catch (UnsupportedEncodingException exception) {}
                // Trimming makes a whitespace-only entry count as blank during validation.
                value = value.trim();

                if (name.startsWith("input-"))
                {
                    // Removing the six characters of "input-" leaves the field id as the detail
                    // key.
                    String code = name.substring(6);
                    UserField field = new UserField();
                    field.key = code;
                    field.value = value;
                    details.add(field);
                }
                else if (name.equals("device-id"))
                {
                    deviceId = value;
                }
            }

            // Validate User Account detail fields
            boolean valid = true;
            List<String> missing = new ArrayList<>();
            UserPageStyles styles = ((ReaderSession) getAppStore()).readerSettings.accessSettings;

            AccessMode mode = styles.mode;
            // In code-required mode a blank device id is the only error reported, and the field
            // checks are skipped.
            if (StringUtils.isBlank(deviceId) && (mode == AccessMode.CODE_REQUIRED))
            {
                valid = false;
                missing.add(Translator.INSTANCE.translate("Security_Device_Id"));
            }
            else
            {
                for (Object element : ((ReaderSession) getAppStore()).readerSettings.accessSettings.footerElement)
                {
                    FieldDefinition item = (FieldDefinition) element;
                    if (item.required)
                    {
                        // A required field fails when no parsed detail has its id or when that
                        // detail's value is blank.
                        UserField detail = details.findItem(item.id);
                        if ((detail == null) || !StringUtils.isNotBlank(detail.value))
                        {
                            valid = false;
                            missing.add(item.label.getFirstNonEmptyText());
                        }
                    }
                }
            }

            if (!valid)
            {
                // The message is the translated header, a newline, and the missing labels joined
                // by ", ", for example "Name, Phone".
                StringBuilder sb = new StringBuilder();
                for (String item : missing)
                {
                    if (sb.length() > 0)
                    {
                        sb.append(", ");
                    }
                    sb.append(item);
                }
                String missingFields = sb.toString();
                String header = Translator.INSTANCE.translate("User_Missing_Fields");

                String message = header + "\n" + missingFields;
                showMessageOnUi(message);

                // Clearing the flag lets the user correct the form and submit it again.
                submitting = false;
                return;
            }

            // Check Access Code mode
            if (mode == AccessMode.CODE_REQUIRED)
            {
                throw null;
            }

            // Create the new user
            pendingUser = new UserGroup();
            // The new user is stamped with the current time and owns the parsed details list.
            pendingUser.date = new Date();
            pendingUser.details = details;

            AppApplication appl = getAppApplication();
            // The settings holder is created on first use and kept on the application, so later
            // reads find the same object; its cache is read as the admin id.
            if (appl.settingsHolder == null)
            {
                appl.settingsHolder = new ContentRenderer(appl, 9);
            }
            String adminId = (String) appl.settingsHolder.cache;
            if (StringUtils.isNotBlank(adminId))
            {
                pendingUser.getClass();
            }

            mode = ((ReaderSession) getAppStore()).readerSettings.accessSettings.mode;
            // Register mode always checks connectivity first, and other modes do so when the host
            // enables require-internet. The result comes back through the callback, which on a
            // passed check submits the form again to run the steps below.
            boolean requireInternet = (mode == AccessMode.REGISTER) || ((ReaderSession) getAppStore()).readerSettings.accessSettings.host.getBoolean("require-internet");
            // A check is started only while internetChecked is false. On this path submitting
            // stays true, so onPageLoaded returns at once for any load until the flag is cleared.
            if (requireInternet && !internetChecked)
            {
                // Verify internet connection is available
                DataManager dataMgr = getPageCache();
                CallbackAdapter callback = new CallbackAdapter(3, this);
                dataMgr.checkInternetConnection(getActivity(), callback);
            }
            else
            {
                // Resetting the flag makes the next submission run its own connectivity check.
                internetChecked = false;
                // Track Add User event using analytics
                SettingsProvider basePro = getAppStore();
                // Analytics events are built only when analytics is enabled in the reader
                // settings.
                if (((ReaderSession) basePro).readerSettings.analytics.enabled)
                {
                    String appName = basePro.getDefaultValue();
                    String appVer = basePro.versionName;
                    if (((ReaderSession) getAppStore()).readerSettings.accessSettings.mode == AccessMode.REGISTER)
                    {
                        // Registration mode: track the registering user
                        String userId = null;
                        Log.i("AB-Analytics", "UsersAddFragment::trackAddUser name=" + appName + ", version=" + appVer + ", user=" + userId);
                        new AnalyticsEventRegisterUser().withAttribute("regUserAppName", appName).withAttribute("regUserAppVersion", appVer).withAttribute("regUserId", userId);
                        ContentRenderer netMgr = getAppApplication().networkHolder;
                        if (netMgr.isReady())
                        {
                            Iterator iterator = ((HashMap) netMgr.cache).values().iterator();
                            if (iterator.hasNext())
                            {
                                iterator.next();
                            }
                        }
                    }
                    else
                    {
                        // Otherwise track the user as added by the admin
                        AppApplication appl1 = getAppApplication();
                        if (appl1.settingsHolder == null)
                        {
                            appl1.settingsHolder = new ContentRenderer(appl1, 9);
                        }
                        // The admin id is read again from the holder, which is created first if it
                        // is missing.
                        adminId = (String) appl1.settingsHolder.cache;
                        Log.i("AB-Analytics", "UsersAddFragment::trackAddUser name=" + appName + ", version=" + appVer + ", admin=" + adminId);
                        new AnalyticsEventAddUser().withAttribute("addUserAppName", appName).withAttribute("addUserAppVersion", appVer).withAttribute("addUserAdminId", adminId);
                        ContentRenderer netMgr  = getAppApplication().networkHolder;
                        if (netMgr.isReady())
                        {
                            Iterator iterator = ((HashMap) netMgr.cache).values().iterator();
                            if (iterator.hasNext())
                            {
                                iterator.next();
                            }
                        }
                    }
                }

                // The mode ordinal picks the completion path: 6 stores an id and shows a
                // completion page, 2 saves the user to a file, and any other ordinal does nothing
                // further.
                int appMode = ((ReaderSession) getAppStore()).readerSettings.accessSettings.mode.ordinal();
                switch (appMode)
                {
                    case 6:
                    {
                        // Remember the registered user id
                        AppApplication appl3 = getAppApplication();
                        AppStorage store = appl3.getSharedPrefs();
                        SharedPreferences sPref = store.preferences;
                        SharedPreferences.Editor editor = sPref.edit();

                        // Each completion stores a new random UUID under the same key, replacing
                        // any earlier one. apply() writes the preference in the background.
                        String userId = UUID.randomUUID().toString();
                        editor.putString("registered-user-id", userId);
                        editor.apply();

                        // Show the registration completed page with a Start button
                        DataManager dataMgr = getPageCache();
                        // The completion page is built in the same order as the form page but with
                        // body class "user-registered".
                        FeedRenderer renderer = dataMgr.createVerseLoader();
                        UserGroup registeredUser = pendingUser;
                        UserPageStyles styles2 = ((ReaderSession) renderer.context).readerSettings.accessSettings;
                        Translator translator = Translator.INSTANCE;

                        renderer.begin();
                        renderer.openHead();

                        renderer.writeCharset();
                        renderer.writeViewport();

                        renderer.openStyle();
                        renderer.addBaseStyles();
                        renderer.closeStyle();
                        renderer.closeHead();
                        renderer.openBody("user-registered");

                        String topImage2 = styles2.host.getString("top-image", "");
                        if (StringUtils.isNotBlank(topImage2))
                        {
                            renderer.writeLine("<div class=\"image-block\"><img class=\"top-image\" src=\"" + renderer.imagePath(topImage2) + "\" /></div>");
                        }

                        TranslationList titleTl = styles2.settings.getTranslations("Access_Registration_Completed_Title");
                        String title = (titleTl != null) ? titleTl.getFirstNonEmptyText() : "";
                        // Unlike the form page, a blank completion title writes no title block at
                        // all.
                        if (StringUtils.isNotBlank(title))
                        {
                            title = FeedRenderer.fixPunctuationSpacing(title);
                            renderer.writeLine("<div class=\"title\">" + title + "</div>");
                        }

                        TranslationList messageTl = styles2.settings.getTranslations("Access_Registration_Completed_Message");
                        String text = (messageTl != null) ? messageTl.getFirstNonEmptyText() : "";

                        if (registeredUser != null)
                        {
                            // Replaces all variable fields in text with corresponding Detail field. 
                            // Variables are like: %name%, %phone%, etc.
                            String patternStr2 = "%(.+?)%";
                            Pattern pattern2 = Pattern.compile(patternStr2);
                            Matcher matcher2 = pattern2.matcher(text);
                            // Matching is non-greedy, so "Hi %name%, call %phone%" replaces the
                            // two variables separately. An unknown id becomes empty text, and
                            // quoteReplacement keeps '$' or '\' in a value literal. For example,
                            // "Welcome %name%!" with name Ann becomes "Welcome Ann!".
                            StringBuffer sb = new StringBuffer(text.length());
                            while (matcher2.find())
                            {
                                String fieldId = matcher2.group(1);
                                UserField field = registeredUser.details.findItem(fieldId);
                                String fieldValue = (field != null) ? field.value : "";
                                matcher2.appendReplacement(sb, Matcher.quoteReplacement(fieldValue));
                            }
                            matcher2.appendTail(sb);
                            text = sb.toString();
                        }

                        // Links are converted before the text is split into lines. Each blank line
                        // becomes a non-breaking-space div so that vertical spacing is kept.
                        List<String> messageLines = (List<String>) StringUtils.splitLines(renderer.convertLinks(text, ""));
                        for (String line : messageLines)
                        {
                            if (StringUtils.isBlank(line))
                            {
                                // Blank line
                                renderer.writeLine("<div class=\"blank-line\">&nbsp;</div>");
                            }
                            else
                            {
                                line = FeedRenderer.fixPunctuationSpacing(line);
                                renderer.writeLine("<div class=\"text-line\">" + line + "</div>");
                            }
                        }

                        renderer.writeLine("<div class=\"input-form\">");
                        renderer.writeLine("<form>");
                        // The Start form has no named inputs, so submitting it sends none of the
                        // form-id, device-id or input- fields that mark a user submission.
                        renderer.writeLine("<div class=\"button-block-center\"><button class=\"button1\" type=\"submit\" id=\"start-button\">" + translator.translate("Button_Start") + "</button></div>");
                        renderer.writeLine("</form>");
                        renderer.writeLine("</div>");
                        renderer.closeBody();
                        renderer.closeHtml();

                        String outputHtml = renderer.output.toString();
                        webView.loadHtml(outputHtml);
                        // The flag is cleared so the completion page's own navigation is handled
                        // normally.
                        submitting = false;
                        return;
                    }

                    case 2:
                    {
                        // Add new user to Users collection
                        AppApplication appl2 = getAppApplication();
                        if (appl2.settingsHolder == null)
                        {
                            appl2.settingsHolder = new ContentRenderer(appl2, 9);
                        }
                        ContentRenderer directory = appl2.settingsHolder;
                        UserGroup user = pendingUser;
                        Date date = new Date();

                        // The users file path is derived from the current date, and the same date
                        // is used below to filter which users are written.
                        String filePath = directory.getUserFile(date);
                        AnnotationList list = null;
                        boolean exists = AppUtils.fileExists(filePath);
                        if (exists)
                        {
                            list = new AnnotationList();
                            ContentRenderer.writeStringTo(list, filePath);
                        }

                        // The list is null only when no file existed, and it then starts empty.
                        boolean isBlank = list == null;
                        if (isBlank)
                        {
                            list = new AnnotationList();
                        }

                        AnnotationList rawList = list;
                        // The new user is appended after any users already loaded.
                        rawList.add(user);
                        filePath = directory.getUserFile(date);

                        LegacyParserFactory sbuffer = new LegacyParserFactory(1);
                        StringBuilder sb = sbuffer.buffer;
                        // Clearing the buffer first ensures the XML starts with the declaration.
                        sb.setLength(0);
                        sbuffer.append2("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
                        sbuffer.append2("<users>");

                        for (Object item : list)
                        {
                            UserGroup user2 = (UserGroup) item;
                            // A user is written only when Clock.isOnOrAfter(user2.date, date)
                            // holds, with date being the moment captured above.
                            boolean includeDate = Clock.isOnOrAfter(user2.date, date);
                            if (includeDate)
                            {
                                // Locale.US keeps the digits and separators in the date attribute
                                // the same on any device. A user with a null date gets no date
                                // attribute.
                                SimpleDateFormat dform = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                boolean hasDate = (user2.date != null);
                                String userDate = hasDate ? " date=\"" + dform.format(user2.date) + "\"" : "";
                                sbuffer.appendIndented(1, "<user" + userDate + ">");

                                for (Object item2 : user2.details)
                                {
                                    UserField field = (UserField) item2;
                                    // Both attributes are escaped; a null key or value becomes the
                                    // text "null" through concatenation.
                                    sbuffer.appendIndented(2, "<detail code=\"" + escapeXmlAttribute(field.key) + "\" value=\"" + escapeXmlAttribute(field.value) + "\"/>");
                                }

                                sbuffer.append2("</user>");
                            }
                        }

                        sbuffer.append2("</users>");
                        String xml = sb.toString();

                        // The parent directory is created first so that writing the very first
                        // users file does not fail.
                        AppUtils.createDirectory(AppUtils.getParentDirectory(filePath));
                        ((AppApplication) directory.host).getSpeechHelper().getFileManager().writeFile(filePath, xml);

                        // Show a Dialog Fragment with the accessCode assigned to current User
                        FragmentActivity activity = getActivity();
                        if (activity != null)
                        {
                            String TAG = "Fragment-Users-Show-Access-Code";
                            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                            // Any dialog already showing under the same tag is removed in the same
                            // transaction, so only one access code dialog is visible.
                            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG);
                            if (prev != null)
                            {
                                ft.remove(prev);
                            }

                            UserField field = pendingUser.details.findItem("accessCode");
                            String accessCode = (field != null) ? field.value : "";
                            // Spaces are stripped from the access code, so "12 34 56" is shown as
                            // "123456"; a missing field gives an empty code.
                            accessCode = accessCode.replace(" ", "");

                            AccessCodeDialog dialog = new AccessCodeDialog();
                            Bundle args = new Bundle();
                            args.putString("access-code", accessCode);
                            dialog.setArguments(args);
                            // show() adds the dialog and commits the transaction.
                            dialog.show(ft, TAG);
                        }

                        ComponentActivity activity2 = getActivity();
                        if (activity2 != null)
                        {
                            // Go back to the previous page
                            activity2.onBackPressed();
                        }
                        break;
                    }
                }
            }

            return;
        }

        if (lastPart.equals("SKIP"))
        {
            AppApplication appl = getAppApplication();
            AppStorage store = appl.getSharedPrefs();
            SharedPreferences sPref = store.preferences;
            SharedPreferences.Editor editor = sPref.edit();

            // This formatter uses the device's default locale, unlike the fixed US locale used for
            // the users file.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String today = sdf.format(new Date());
            // The skip date is stored as a day string that overwrites any earlier skip date.
            editor.putString("registration-skip-date", today);
            editor.apply();

            ActivityFinisher act = activityFinisher;
            BaseActivity.restoreHomePage(act.activity);
            return;
        }

        // Web and mail links are passed to openUrl instead of loading inside the form view.
        if ((lowerUrl.startsWith("http://")) || (lowerUrl.startsWith("https://")) || (lowerUrl.startsWith("mailto:")))
        {
            // Open web and mail links
            openUrl(url);
            return;
        }

        if (lowerUrl.startsWith("tel:"))
        {
            // Open the phone dialer
            FragmentActivity activity = getActivity();
            if (activity != null)
            {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri data = Uri.parse(url);
                intent.setData(data);
                try
                {
                    activity.startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    // No dialer is installed (a tablet, for one); the link is not followed.
                }
            }

            return;
        }

        // Any other URL, including navigation away from the form, returns to the home page.
        ActivityFinisher act = activityFinisher;
        BaseActivity.restoreHomePage(act.activity);
    }

    @Override
    public final int getExtraBottomPadding()
    {
        // The extra bottom padding is whatever pageId holds.
        return pageId;
    }

    /**
     * Escapes the five XML special characters for use inside a double-quoted attribute; null is
     * passed through as null. Example: a&"b becomes a&amp;&quot;b.
     */
    private static String escapeXmlAttribute(String text)
    {
        if (text == null)
        {
            return null;
        }
        // The builder is sized to the input length and grows as entities lengthen the text.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }
}
