/*
 * Full-screen viewer for one image read from the app's assets, with a translucent controls bar on
 * top. onCreate draws edge to edge on black and loads the file named by the "image-filename" extra
 * into a TouchImageView. It wires the close and fullscreen buttons through setupIconButton and an
 * insets listener. Depending on the "fullscreen" extra (default true), it then either hides the
 * system bars through hideSystemUi or shows them along with the controls. The controls' visibility
 * always changes together with the system bars.
 */
package com.bririvan.zh.tov.bible;

import app.network.AppUtils;
import app.reader.TapGestureListener;
import app.ui.ClickHandler;
import app.ui4.BaseActivity;
import app.ui4.SystemBarInsetsListener;
import app.util3.StringUtils;

import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.activity.EdgeToEdge;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.IOException;
import java.io.InputStream;

import org.renvaren.app.android.common.components.TouchImageView;

public class AppImageViewerActivity extends BaseActivity {
    public static final int ZERO = 0;
    public RelativeLayout controlsLayout;

    /**
     * Enters immersive mode: the fullscreen and no-limits window flags go on, the forced
     * non-fullscreen flag goes off, and the navigation bar is hidden while the other UI flags are
     * kept. The controls become invisible but keep their space. Insets are requested again so the
     * listener on controlsLayout sees the new bar state. controlsLayout must already be found,
     * which onCreate does before calling this.
     */
    public final void hideSystemUi() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        controlsLayout.setVisibility(View.INVISIBLE);
        ViewCompat.requestApplyInsets(controlsLayout);
    }

    /**
     * Puts a white-tinted icon on an image button (-1 as an ARGB int is opaque white), gives it
     * the theme's selectable item background and attaches the click handler. The attribute array
     * holds a single attribute, hence index 0, and it must be recycled after reading.
     */
    public final void setupIconButton(int buttonId, int iconId) {
        Drawable icon = AppUtils.tintDrawable(ResourcesCompat.getDrawable(getResources(), iconId, null), -1);
        ImageButton imageButton = (ImageButton) findViewById(buttonId);
        imageButton.setImageDrawable(icon);
        TypedArray attributes = obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        imageButton.setBackgroundResource(attributes.getResourceId(ZERO, ZERO));
        attributes.recycle();
        imageButton.setOnClickListener(new ClickHandler(6, this));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        // Edge-to-edge is switched on before the content view is set.
        EdgeToEdge.enable(this);
        super.onCreate(bundle);

        View rootView = getLayoutInflater().inflate(R.layout.app_fullscreen_image_viewer_ui, null);
        setContentView(rootView);

        Window window = getWindow();
        WindowCompat.setDecorFitsSystemWindows(window, false);
        // Only below API level 35 are the bar colours set to transparent, so content shows behind
        // the bars.
        if (Build.VERSION.SDK_INT < 35) {
            window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
            window.setNavigationBarColor(android.graphics.Color.TRANSPARENT);
        }
        WindowInsetsControllerCompat windowInsetsControllerCompat = WindowCompat.getInsetsController(getWindow(), rootView);
        // Turning off light status bars makes the status bar icons draw light, to suit the black
        // background.
        windowInsetsControllerCompat.setAppearanceLightStatusBars(false);

        // MEASURED_STATE_MASK is 0xff000000, used here as opaque black.
        rootView.setBackgroundColor(ViewCompat.MEASURED_STATE_MASK);

        TouchImageView touchImageView = rootView.findViewById(R.id.image_view);
        touchImageView.setOnDoubleTapListener(new TapGestureListener(1, this));

        Bundle extras = getIntent().getExtras();
        // Fullscreen is the default when there are no extras or the flag is missing.
        boolean fullscreen = true;
        if (extras != null) {
            String imageFileName = extras.getString("image-filename");
            fullscreen = extras.getBoolean("fullscreen", true);
            if (StringUtils.isNotBlank(imageFileName)) {
                AssetManager assets = getAssets();
                InputStream imageStream = null;
                try {
                    if (imageFileName.startsWith("file:///android_asset/")) {
                        imageFileName = imageFileName.substring(22);
                    }
                    imageStream = assets.open(imageFileName);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // If opening failed, the stream is null and BitmapFactory.decodeStream returns
                // null, so the view shows no image and the activity keeps running.
                touchImageView.setImageBitmap(BitmapFactory.decodeStream(imageStream));
                if (imageStream != null) {
                    try {
                        imageStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        this.controlsLayout = findViewById(R.id.controls);
        View topBar = findViewById(R.id.topBar);
        // argb(128, 0, 0, 0) is black at about half opacity, so the image shows through the
        // controls.
        this.controlsLayout.setBackground(new ColorDrawable(Color.argb(128, ZERO, ZERO, ZERO)));

        setupIconButton(R.id.ibClose, R.drawable.ic_menu_close_white);
        setupIconButton(R.id.ibToggleFullscreen, R.drawable.ic_menu_fullscreen_exit_white);

        // System bar insets are handled on the controls layout, with topBar passed to the
        // listener. The requestApplyInsets calls made after each visibility change depend on this
        // listener.
        ViewCompat.setOnApplyWindowInsetsListener(this.controlsLayout, new SystemBarInsetsListener(topBar));

        if (fullscreen) {
            hideSystemUi();
            return;
        }
        // Non-fullscreen path: undoes each change hideSystemUi makes. It clears the immersive and
        // hide-navigation UI flags with a bit mask and makes the controls visible (ZERO equals
        // View.VISIBLE).
        Window window2 = getWindow();
        window2.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        window2.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window2.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                & ~(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
        this.controlsLayout.setVisibility(ZERO);
        ViewCompat.requestApplyInsets(this.controlsLayout);
    }
}
