/*
 * Click handler for the share-app screen, where action picks what is shared. 0 sends a store
 * listing link built from the settings prefix, 1 sends a download URL read from the reader
 * settings, and any other value calls shareApkFile. Both text shares record a tracking event,
 * build a plain-text SEND intent whose subject is getDefaultValue(), and open it in a translated
 * chooser with request code 900, but only when the activity is present. Exceptions from either
 * text share are printed and swallowed.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import androidx.activity.ComponentActivity;

import app.reader2.ReaderSession;
import app.settings.SettingsProvider;
import app.util3.Translator;

public final class ShareClickListener implements View.OnClickListener {
    public final int action;
    public final ShareAppFragment owner;

    public ShareClickListener(ShareAppFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                ShareAppFragment fragment = this.owner;
                ComponentActivity activity = fragment.getActivity();
                SettingsProvider appStore = fragment.getAppStore();
                fragment.trackShare("share-link");
                try {
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.SUBJECT", appStore.getDefaultValue());
                    String recommend = Translator.INSTANCE.translate("Share_App_Link_Recommend");
                    String prefix = appStore.prefix;
                    // Body is a blank line, the translated recommendation, a blank line, then the
                    // store listing URL with the settings prefix as the id, then a space and two
                    // newlines.
                    intent.putExtra("android.intent.extra.TEXT", "\n" + recommend + "\n\nhttps://play.google.com/store/apps/details?id=" + prefix + " \n\n");
                    Intent createChooser = Intent.createChooser(intent, Translator.INSTANCE.translate("Share_App_Link_Via"));
                    if (activity != null) {
                        activity.startActivityForResult(createChooser, 900);
                    }
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            case 1:
                ShareAppFragment fragment2 = this.owner;
                ComponentActivity activity2 = fragment2.getActivity();
                SettingsProvider appStore2 = fragment2.getAppStore();
                fragment2.trackShare("share-download-link");
                try {
                    Intent intent2 = new Intent("android.intent.action.SEND");
                    intent2.setType("text/plain");
                    intent2.putExtra("android.intent.extra.SUBJECT", appStore2.getDefaultValue());
                    String recommend2 = Translator.INSTANCE.translate("Share_App_Link_Recommend");
                    // Casts the provider to ReaderSession; a missing "share-download-app-link-url"
                    // yields an empty URL, leaving only the recommendation text.
                    String url = ((ReaderSession) appStore2).readerSettings.getSettings().getString("share-download-app-link-url", "");
                    intent2.putExtra("android.intent.extra.TEXT", "\n" + recommend2 + "\n\n" + url + " \n\n");
                    Intent createChooser2 = Intent.createChooser(intent2, Translator.INSTANCE.translate("Share_App_Link_Via"));
                    if (activity2 != null) {
                        activity2.startActivityForResult(createChooser2, 900);
                    }
                    break;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    break;
                }
            default:
                this.owner.shareApkFile();
                break;
        }
    }
}
