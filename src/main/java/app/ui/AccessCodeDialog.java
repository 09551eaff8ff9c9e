/*
 * A centered dialog that shows an access code in a web view and lets the user share it. onCreate
 * reads the code from the "access-code" argument. onLayoutUpdated builds an HTML page from a
 * translated title and message, putting the code, with a share icon, where "%access-code%"
 * appears. The icon's script navigates to 'SHARE', and openLink turns a command whose last path
 * segment starts with SHARE into a share sheet for the code.
 */
package app.ui;

import android.os.Bundle;
import android.view.Gravity;

import app.captions.TranslationList;
import app.captions.UserPageStyles;
import app.feed.ChapterShareManager;
import app.network.AppUtils;
import app.notes.FeedRenderer;
import app.reader2.ReaderSession;
import app.util3.StringUtils;
import app.util3.Translator;

import java.util.List;

public class AccessCodeDialog extends BaseDialogFragment {
    public String accessCode;

    @Override
    public final int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    public final int getDialogWidth() {
        // The width is 90% of the available width, truncated by the cast: 1080 px gives 972.
        return (int)(AppUtils.getAvailableWidth(getActivity()) * 0.9);
    }

    @Override
    public final int getDialogHeight() {
        // The height is half the available height in integer arithmetic: 1001 * 50 / 100 gives
        // 500.
        return AppUtils.getAvailableHeight(getActivity()) * 50 / 100;
    }

    @Override
    public final void openLink(String command) {
        // Only the prefix of the last path segment is checked, so the bare 'SHARE' set by the page
        // script matches.
        if (StringUtils.lastPathSegment(command).startsWith("SHARE")) {
            new ChapterShareManager(getActivity(), getAppStore()).shareText(
                Translator.INSTANCE.translate("Share_Via"),
                "Code: " + StringUtils.spaceEveryTwoChars(accessCode)
            );
        }
    }

    @Override
    public final void onLayoutUpdated() {
        FeedRenderer settings = getAppApplication().getSpeechHelper().createVerseLoader();
        String              code     = accessCode;
        UserPageStyles      styles   = ((ReaderSession) settings.context).readerSettings.accessSettings;
        settings.begin();
        settings.openHead();
        settings.writeCharset();
        settings.writeViewport();
        settings.openStyle();
        settings.addBaseStyles();
        settings.closeStyle();
        settings.closeHead();
        settings.openBody("user-access");

        TranslationList titleTl = styles.settings.getTranslations("Access_Show_Code_Title");
        // If the title translation is missing, the title div is left empty.
        String title = titleTl != null ? titleTl.getFirstNonEmptyText() : "";
        settings.writeLine("<div class=\"title\">" + FeedRenderer.fixPunctuationSpacing(title) + "</div>");

        String codeText = StringUtils.spaceEveryTwoChars(code);

        TranslationList messageTl = styles.settings.getTranslations("Access_Show_Code_Message");
        // Without a message translation, the message is only the placeholder, so the page shows
        // just the code block.
        String message = messageTl != null ? messageTl.getFirstNonEmptyText() : "%access-code%";

        // The two opened block tags are closed by the two literal </div> tags: the inner one holds
        // the floated share icon, and the outer one holds the icon and the code.
        String codeHtml = settings.openBlockTag("", null) + settings.openBlockTag("share-icon-float-right", null)
            + "<span onclick=\"onShareAccessCode()\"><img src=\"ic_share_24_black.png\" /></span></div>"
            + "<span class=\"access-code\">" + codeText + "</span></div>";

        message = message.replace("%access-code%", codeHtml);
        // Links are converted after the code markup is inserted, so the conversion sees the whole
        // message.
        message = settings.convertLinks(message, "");

        // Each line becomes its own div, and blank lines get a non-breaking space so they keep
        // their height.
        List<String> lines = StringUtils.splitLines(message);
        for (String line: lines) {
            if (StringUtils.isBlank(line)) {
                settings.writeLine("<div class=\"blank-line\">&nbsp;</div>");
            } else {
                settings.writeLine("<div class=\"text-line\">" + FeedRenderer.fixPunctuationSpacing(line) + "</div>");
            }
        }
        settings.writeLine("</div>");

        settings.writeLine("<script>");
        settings.writeLine("function onShareAccessCode() {");
        settings.writeLine("    window.location.href = 'SHARE';");
        settings.writeLine("}");
        settings.writeLine("</script>");
        settings.closeBody();
        settings.closeHtml();

        // This runs on every layout update, so the web view is reset before the new page is
        // loaded.
        webView.reset();
        webView.loadHtml(settings.output.toString());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments must be set before the dialog is created; otherwise getArguments returns null
        // and this line throws.
        accessCode = args.getString("access-code");

        setStyle(STYLE_NO_TITLE, 0);
        customSize = true;
    }

}
