/*
 * Displays a bundled PDF with the pdf.js viewer stored in the app's assets. When the web view is
 * ready, the name passed in the "pdf-filename" argument is looked up among the app store's asset
 * files. A JavaScript bridge is then wired in, and viewer.html is loaded with that file as its
 * relative file parameter.
 */
package app.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import app.assets.AssetFile;
import org.renvaren.app.android.common.components.CustomisedWebView;

public class PdfViewerFragment extends WebPageFragment {
    @Override
    public final int getExtraBottomPadding() {
        return 8;
    }

    @Override
    public final void onWebViewReady() {
        String str = "pdf-filename";
        Bundle arguments = getArguments();
        if (arguments != null) {
            String currentPdfFilename = arguments.getString(str);

            ArrayList<AssetFile> files = getAppStore().assetFiles;
            AssetFile fileToLoad = null;

            for (AssetFile file : files) {
                // Matching ignores case and the first match wins. A missing argument gives null,
                // which equalsIgnoreCase never matches.
                if (file.fileOnDisk.equalsIgnoreCase(currentPdfFilename)) {
                    fileToLoad = file;
                    break;
                }
            }

            if (fileToLoad != null) {
                // Only spaces are encoded, e.g. "docs/My File.pdf" becomes "docs/My%20File.pdf".
                String FileToLoadAssetPath = fileToLoad.assetPath.replaceAll(" ", "%20");

                final CustomisedWebView wv = this.webView;
                FragmentActivity activity = getActivity();
                // The bridge is wired only while an activity is attached; the page still loads
                // without it.
                if (activity != null) {
                    WebActionHandler webActionHandler = new WebActionHandler(2, this);
                    PdfViewerBridge pdfViewerBridge = new PdfViewerBridge(this);
                    String pdfBridgeName = "PdfViewerBridge";
                    wv.setupBridge(webActionHandler, activity, pdfViewerBridge, pdfBridgeName);
                }
                String pdfjsPath = "file:///android_asset/pdfjs/web/viewer.html?file=../../" + FileToLoadAssetPath;
                // pdf.js reads the document from a file URL relative to its viewer page.
                wv.getSettings().setAllowFileAccessFromFileURLs(true);
                wv.loadUrl(pdfjsPath);
            }
        }
    }
}
