package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;

import com.bririvan.zh.tov.bible.AppApplication;

import org.renvaren.app.android.common.components.CustomisedWebView;

import app.network.AppUtils;
import app.reader2.ReaderSession;

/**
 * A dialog whose content is a web page. Subclasses write the page into webView in
 * onLayoutUpdated; links the page follows arrive in openLink, and onViewReady runs once the page
 * has loaded (both through a WebActionHandler of kind 0). The window takes the gravity, width and
 * height the subclass gives.
 */
public abstract class BaseDialogFragment extends BaseDialogFragment2 {

    public CustomisedWebView webView;
    public Context context;
    /**
     * Set by a subclass that has chosen its own dialog style in onCreate.
     */
    public boolean customSize;

    /**
     * Writes the page into webView.
     */
    public abstract void onLayoutUpdated();

    public void onViewReady() {
    }

    public void openLink(String link) {
    }

    /**
     * The style rule whose background-color the dialog takes.
     */
    public String getStyleSelector() {
        return "ui.background";
    }

    public int getGravity() {
        return Gravity.CENTER;
    }

    public int getDialogWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public int getDialogHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public boolean hasCloseButton() {
        return true;
    }

    public boolean isCanceledOnTouchOutside() {
        return true;
    }

    public void onDismissRequest() {
        dismiss();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(requireContext());
        webView = AppApplication.createWebView(requireActivity(), getBackgroundColor());
        webView.setActionHandler(new WebActionHandler(0, this));
        layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (hasCloseButton()) {
            ImageButton closeButton = new ImageButton(requireContext());
            closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            closeButton.setBackgroundColor(Color.TRANSPARENT);
            closeButton.setOnClickListener(new ClickHandler(1, this));
            layout.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        onLayoutUpdated();
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(isCanceledOnTouchOutside());
            // Back cancels only what a touch outside may: a message whose listener waits needs a button.
            setCancelable(isCanceledOnTouchOutside());
        }
        applyWindowLayout();
    }

    /**
     * Gives the window the subclass's gravity and size; does nothing while there is no window.
     */
    public final void applyWindowLayout() {
        Dialog dialog = getDialog();
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window != null) {
            window.setGravity(getGravity());
            window.setLayout(getDialogWidth(), getDialogHeight());
        }
    }

    /**
     * The background colour of the style rule, white when it has none.
     */
    public final int getBackgroundColor() {
        ReaderSession session = (ReaderSession) getAppStore();
        String value = session != null ? session.readerSettings.getStyleValue(getStyleSelector(), "background-color") : null;
        return AppUtils.parseColorOrDefault(Color.WHITE, value);
    }
}
