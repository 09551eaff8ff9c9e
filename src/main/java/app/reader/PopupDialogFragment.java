package app.reader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;

import com.bririvan.zh.tov.bible.AppApplication;

import org.renvaren.app.android.common.components.CustomisedWebView;

import app.network2.ApiRequestBuilder;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.ui.BaseDialogFragment2;
import app.ui.WebActionHandler;
import app.ui3.LinkListener;

/**
 * The floating dialog that shows a footnote, cross-reference or glossary entry ("content", an HTML
 * page) over the text, in the colour "backgroundColor". Links in it arrive through a
 * WebActionHandler of kind 6; dataStore holds the page's notes and references that the links
 * index, entry the book they belong to.
 */
public class PopupDialogFragment extends BaseDialogFragment2 {

    public ApiRequestBuilder dataStore;
    public BookModel entry;
    public LinkListener popupLinkListener;
    public BookListener audioEventListener;
    public CustomisedWebView webView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof LinkListener) {
            popupLinkListener = (LinkListener) context;
        }
        if (context instanceof BookListener) {
            audioEventListener = (BookListener) context;
        }
    }

    public final ReaderSession getSession() {
        AppApplication app = getAppApplication();
        return app != null ? app.sharedState : null;
    }

    /**
     * The window does not take focus until it is shown (DialogShowListener clears the flag), so
     * the text below keeps its state while the dialog opens.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            // FLAG_NOT_FOCUSABLE
            window.addFlags(8);
        }
        dialog.setOnShowListener(new DialogShowListener(this));
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        String content = args != null ? args.getString("content", "") : "";
        int backgroundColor = args != null ? args.getInt("backgroundColor", Color.WHITE) : Color.WHITE;
        webView = AppApplication.createWebView(requireActivity(), backgroundColor);
        webView.setActionHandler(new WebActionHandler(6, this));
        webView.loadHtml(content);
        return webView;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroyView();
    }
}
