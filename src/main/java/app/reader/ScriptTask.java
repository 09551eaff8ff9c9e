package app.reader;

import org.renvaren.app.android.common.components.CustomisedWebView;
import org.renvaren.app.lib.common.ai.AIManager;

import app.ui.WebPageFragment;
import app.util3.StringUtils;

/**
 * Runs script in a page on the thread it is posted to, by kind: 0 runs text as script in a web
 * page fragment; 4 hands an assistant reply (text) to the AI manager, which turns it into the
 * script that shows it in an AiChatFragment's page.
 */
public final class ScriptTask implements Runnable {
    public final int kind;
    public final Object target;
    public final String text;
    public final boolean flag;

    public ScriptTask(int kind, Object target, String text, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.text = text;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                CustomisedWebView webView = ((WebPageFragment) target).webView;
                if (webView != null) {
                    webView.runScript(text);
                }
                break;
            }
            case 4: {
                AiChatFragment fragment = (AiChatFragment) target;
                AIManager manager = fragment.getAiManager();
                String script = manager != null ? manager.getJavaScriptToRunInViewer(text) : "";
                CustomisedWebView webView = fragment.webView;
                if (StringUtils.isNotBlank(script) && webView != null) {
                    webView.runScript(script);
                }
                break;
            }
            default:
                break;
        }
    }
}
