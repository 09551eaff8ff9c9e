/*
 * A Runnable that carries a text and an action code for a ChapterFragment. Code 0 runs the text as
 * a web view script. Code 1 copies it to the clipboard and shows a translated notice. Code 2
 * shares it with an appended message, and codes 3 and 4 open search or text-on-image through the
 * host activity. Code 5 posts the text to the page as a message. Any other code turns the text
 * into a script through the AI manager.
 */
package app.reader;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

import org.renvaren.app.lib.common.ai.AIManager;

import app.main.BaseReaderActivity2;
import app.util3.StringUtils;
import app.util3.Translator;

public final class WebViewTask implements Runnable {
    public final int action;
    public final ChapterFragment fragment;
    public final String text;

    public WebViewTask(final ChapterFragment fragment, final String text, final int action) {
        this.action = action;
        this.fragment = fragment;
        this.text = text;
    }

    private void evaluateScript() {
        // Locks on this task instance and skips the script when the web view is gone.
        synchronized (this) {
            if (this.fragment.webView != null) {
                this.fragment.webView.runScript(this.text);
            }
        }
    }

    @Override
    public void run() {
        switch (this.action) {
            case 0:
                evaluateScript();
                break;

            case 1:
                // Any failure while copying is swallowed, and the "Text_Copied" notice is shown
                // anyway.
                try {
                    final Context context = this.fragment.getActivity();
                    final String text = this.text;
                    final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    final ClipData clip = ClipData.newPlainText("Copied Text", text);
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                    }
                } catch (final Exception ex) {
                    // Ignore
                }

                final String message = Translator.INSTANCE.translate("Text_Copied");
                this.fragment.showMessageOnUi(message);

                break;

            case 2:
                final String content = this.fragment.appendShareMessage(this.text);
                this.fragment.shareText(content);
                break;

            case 3:
                ((BaseReaderActivity2) this.fragment.actionListener).showSearch(this.text);
                break;

            case 4:
                ((BaseReaderActivity2) this.fragment.actionListener).showTextOnImage(null, this.text, "");
                break;

            case 5:
                final String componentText = this.text;
                // Escapes the text for a double-quoted JavaScript string. Backslashes come first
                // so later escapes aren't doubled; for example, say "hi" plus a newline becomes
                // say \"hi\"\n. U+2028 and U+2029 are escaped because older JavaScript treats them
                // as line breaks inside strings.
                final String jsMessageXml = componentText.replace("\\", "\\\\").replace("\"", "\\\"")
                        .replace("\n", "\\n").replace("\r", "\\r")
                        .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
                // The target origin "*" places no restriction on who receives the message.
                final String jsMessageText = "window.postMessage(\"" + jsMessageXml + "\", \"*\")";
                this.fragment.webView.runScript(jsMessageText);
                break;

            default:
                this.runAssistantTask();
                break;
        }
    }

    private void runAssistantTask() {
        synchronized (this) {
            // Newlines are shown as 'X' so the text logs on a single line.
            Log.d("AB-Assistant", this.text.replace('\n', 'X'));

            final String jsText;
            final AIManager manager = this.fragment.getAiManager();
            // Without a manager the script is empty. Empty or blank scripts, or a missing web
            // view, run nothing.
            if (manager != null) {
                jsText = manager.getJavaScriptToRunInViewer(this.text);
            } else {
                jsText = "";
            }

            if (StringUtils.isNotBlank(jsText)) {
                if (this.fragment.webView != null) {
                    this.fragment.webView.runScript(jsText);
                }
            }
        }
    }
}
