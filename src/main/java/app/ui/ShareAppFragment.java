/*
 * Builds a share screen around a themed app icon and up to three share buttons, each added only
 * when its reader-settings flag is true. onCreateView inflates the layout, puts the icon at index
 * 0 and appends the buttons after it, each wired to a ShareClickListener with its own code.
 * Colours come from theme values under "ui.share.button" and "ui.bar.action". onBarStyleApplied
 * applies the background, icon tint and button styles again to the existing view tree, using the
 * iconView field set in onCreateView. shareApkFile copies the installed package file to a cache or
 * writable folder under a name built from the settings, then offers it through a send chooser.
 */
package app.ui;

import com.bririvan.zh.tov.bible.R;
import android.Manifest;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.analytics.AnalyticsEventShareApp;

import app.reader2.ReaderSession;
import app.feed.ChapterShareManager;
import app.feed.TextFormat;
import app.network.AppUtils;
import app.permissions.BooleanHolder;
import app.render.ContentRenderer;
import app.settings.SettingsProvider;
import app.ui4.FileManager;
import app.util3.Permission;
import app.util3.StringUtils;
import app.util3.Translator;

public class ShareAppFragment extends WebPageFragment {

    /**
     * Set in onCreateView and null before that; applyIconTint skips a null view.
     */
    public ImageView iconView;

    @Override
    public final int getExtraBottomPadding() {
        return 4;
    }

    @Override
    public final void onBarStyleApplied() {
        // getView is null when no view exists, so a style change before onCreateView or after the
        // view is gone does nothing.
        View root = getView();
        if (root != null) {
            root.setBackgroundColor(getBackgroundColor());
            applyIconTint(iconView);
            styleButtonsIn(root);
        }
    }

    /**
     * Every button gets the same layout and styling, so the three share buttons look alike; only
     * text, typeface and listener differ.
     */
    public final Button createShareButton() {
        Button button = new Button(getActivity());
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
        buttonParams.gravity = Gravity.CENTER;
        button.setLayoutParams(buttonParams);
        button.setPadding(dpToPx(16), dpToPx(4), dpToPx(16), dpToPx(4));
        button.setGravity(Gravity.CENTER);
        styleButton(button);
        // Keeps the label's case as given, so the text-transform applied in getButtonLabel is the
        // only case change.
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return button;
    }

    /**
     * Unknown or blank text-transform values leave the translation as it is; the check ignores
     * case, so "UpperCase" turns "Share" into "SHARE".
     */
    public final String getButtonLabel(String key) {
        String label = Translator.INSTANCE.translate(key);
        String transform = ((ReaderSession) getAppStore()).readerSettings.getStyleValue("ui.share.button", "text-transform");
        if (StringUtils.isNotBlank(transform)) {
            if (transform.equalsIgnoreCase("uppercase")) {
                label = label.toUpperCase();
            } else if (transform.equalsIgnoreCase("lowercase")) {
                label = label.toLowerCase();
            }
        }
        return label;
    }

    /**
     * Before Android Q the write-storage permission must be held first; without it the permission
     * is requested with code 203 and the method returns without sharing, and nothing here retries
     * afterwards.
     */
    public final void shareApkFile() {
        if (!FileManager.isAndroidQOrLater() &&
                !BooleanHolder.hasPermission(getActivity(), Permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    203);
            return;
        }

        FragmentActivity activity = getActivity();
        SettingsProvider appStore = getAppStore();
        ChapterShareManager sharingManager = new ChapterShareManager(activity, appStore);
        // The share is tracked before the copy, so it is counted even when the copy later fails.
        trackShare("share-file");

        // publicSourceDir is the installed package file; when it is blank, nothing more happens.
        String filePath = activity.getApplicationInfo().publicSourceDir;
        if (StringUtils.isNotBlank(filePath)) {
            // From Android Q on, the app's cache folder is used, which needs no storage
            // permission; older versions use the storage's writable "APK" path. The trailing slash
            // lets the file name be appended directly.
            String destPath = (FileManager.isAndroidQOrLater()
                    ? sharingManager.getStorage().context.getCacheDir().getAbsolutePath()
                    : sharingManager.getStorage().getWritableFilePath("APK")) + "/";

            // A non-blank tag is used as the file name as it is; the steps below build one only
            // when it is blank.
            String fileName = appStore.tag;
            if (StringUtils.isBlank(fileName)) {
                fileName = appStore.getDefaultValue();
                // Only an all-ASCII default name is reshaped: "My App - Lite" becomes
                // "My_App_-_Lite" and then "My_App_Lite". Other names fall back to the prefix, or
                // to "app" when the prefix is blank.
                if (Pattern.matches("\\A\\p{ASCII}*\\z", fileName)) {
                    fileName = fileName.replace(" ", "_").replace("_-_", "_");
                    if (StringUtils.isNotBlank(fileName)) {
                        fileName = Normalizer.normalize(fileName, Normalizer.Form.NFD).
                                replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
                    }
                } else if (StringUtils.isNotBlank(appStore.prefix)) {
                    fileName = appStore.prefix;
                } else {
                    fileName = "app";
                }

                // A built name without an apk extension gets one, so "app" becomes "app.apk".
                if (!StringUtils.getExtension(fileName).equalsIgnoreCase("apk")) {
                    fileName = TextFormat.concat(fileName, ".apk");
                }
            }

            // Once the store is initialized, the version goes before the extension: "app.apk" with
            // versionName "2.1" becomes "app-2.1.apk".
            if (appStore.initialized) {
                fileName = StringUtils.removeExtension(fileName) + "-" + appStore.versionName + ".apk";
            }

            if (StringUtils.isNotBlank("")) {
                fileName = TextFormat.concat(
                        StringUtils.removeExtension(fileName), "-." + "apk");
            }

            // Final guard for names that skipped the steps above, such as a tag "share" with an
            // uninitialized store, which becomes "share.apk".
            if (!StringUtils.getExtension(fileName).equalsIgnoreCase("apk")) {
                fileName = TextFormat.concat(fileName, ".apk");
            }

            destPath += fileName;

            Log.i("AB-Sharing", "From: " + filePath);
            Log.i("AB-Sharing", "To:   " + destPath);

            File src = new File(filePath);
            File dst = new File(destPath);

            // An older file at the destination is deleted so the copy starts from a fresh file.
            if (dst.exists() && dst.isFile()) {
                dst.delete();
                dst = new File(destPath);
            }

            boolean done;
            // A missing source file makes done false instead of throwing, so control falls through
            // to the log below.
            FileInputStream inStream = null;
            try {
                inStream = new FileInputStream(src);
                done = AppUtils.copyFile(inStream, dst);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                done = false;
            }

            // The file is offered only when the copy reported success and the file is found at
            // destPath.
            if (done && AppUtils.fileExists(destPath)) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, appStore.getDefaultValue());
                // The MIME type for Android package archives, so the chooser lists apps that
                // accept that type.
                intent.setType("application/vnd.android.package-archive");

                // The storage turns the copied file into a URI, which goes to grantUriToApps both
                // for the send intent and for the chooser that wraps it.
                Uri uri = sharingManager.getStorage().getFileUri(dst);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                sharingManager.grantUriToApps(intent, uri);

                // The chooser title is translated from "Share_Apk_File_Via", and the chooser is
                // started through the sharing manager with code 900.
                Intent chooser = Intent.createChooser(intent, Translator.INSTANCE.translate("Share_Apk_File_Via"));
                sharingManager.grantUriToApps(chooser, uri);
                sharingManager.startIntent(chooser, 900);
            } else {
                Log.i("AB-Sharing", "File not found: " + destPath);
            }
        }
    }

    /**
     * Runs only when analytics is enabled in the reader settings. It logs the share type, app name
     * and version, then builds an AnalyticsEventShareApp with the same three values as attributes.
     */
    public final void trackShare(String shareType) {
        SettingsProvider appStore = getAppStore();
        if (((ReaderSession) appStore).readerSettings.analytics.enabled) {
            String appName = appStore.getDefaultValue();
            String version = appStore.versionName;
            Log.i("AB-Analytics", "SharingManager::TrackShare: type=" + shareType + ", name=" + appName + ", version=" + version);

            new AnalyticsEventShareApp()
                    .withAttribute("shareAppName", appName)
                    .withAttribute("shareAppVersion", version)
                    .withAttribute("shareType", shareType);

            ContentRenderer renderer = getAppApplication().networkHolder;
            if (renderer.isReady()) {
                Iterator iterator = ((HashMap) renderer.cache).values().iterator();
                if (iterator.hasNext()) {
                    iterator.next().getClass();
                }
            }
        }
    }

    /**
     * Walks the tree depth-first: a Button is styled, a ViewGroup has each child visited in turn,
     * and any other view is left alone.
     */
    public final void styleButtonsIn(View parent) {
        if (parent instanceof Button) {
            Button b = (Button) parent;
            styleButton(b);
        } else if (parent instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) parent;
            for (int i = 0; i < g.getChildCount(); ++i) {
                styleButtonsIn(g.getChildAt(i));
            }
        }
    }

    /**
     * A new GradientDrawable is made on each call, so no two buttons share a background object.
     * Missing theme values fall back to white for the background and black for the text.
     */
    public final void styleButton(Button button) {
        int btnBackgroundColor = getThemeColor(Color.WHITE, "ui.share.button", "background-color");
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dpToPx(2));
        shape.setColor(btnBackgroundColor);
        button.setBackground(shape);

        int btnColor = getThemeColor(Color.BLACK, "ui.share.button", "color");
        button.setTextColor(btnColor);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, and the main layout is
        // forced to vertical so the icon and buttons stack.
        View root = inflater.inflate(R.layout.fragment_share_app, container, false);
        LinearLayout mainLayout = root.findViewById(R.id.mainContentsLayout);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // The nav-bar height sets the icon margin at 6% of it, truncated: 168 px gives (int)10.08
        // = 10 px.
        int iconSize = getNavigationBarHeight();
        int imageMargin = (int)((double)iconSize * 0.06);
        // When the screen is taller than the nav bar, the icon margin is also its vertical padding
        // and its height wraps its content. Otherwise the padding is 16dp and the height is a
        // third of the screen, so a 600 px screen with a 700 px bar gives 200 px.
        int mainPadding = AppUtils.getScreenHeight(getActivity()) > getNavigationBarHeight() ? imageMargin : dpToPx(16);

        int imageHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
        if (AppUtils.getScreenHeight(getActivity()) <= getNavigationBarHeight()) {
            imageHeight = AppUtils.getScreenHeight(getActivity()) / 3;
        }

        // Create icon
        iconView = new ImageView(getActivity());
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                imageHeight);
        iconParams.setMargins(
                imageMargin,
                mainPadding,
                imageMargin,
                mainPadding);
        iconParams.gravity = Gravity.CENTER;
        iconView.setLayoutParams(iconParams);
        iconView.setAdjustViewBounds(true);
        applyIconTint(iconView);
        // The icon goes first at index 0; buttonNo starts at 1 and grows only when a button is
        // added, so when only the third flag is true, that button goes in at index 1.
        mainLayout.addView(iconView, 0);
        iconView.requestLayout();

        // Create action buttons
        int buttonNo = 1;
        // The typeface is looked up once and shared by all the buttons.
        Typeface buttonTypeFace = getTypeface(getAppStore(), "ui.share.button");
        if (((ReaderSession) getAppStore()).readerSettings.getSettings().getBoolean("share-app-link")) {
            Button shareAppBtn = createShareButton();
            shareAppBtn.setText(getButtonLabel("Share_App_Link"));
            shareAppBtn.setTypeface(buttonTypeFace);
            mainLayout.addView(shareAppBtn, buttonNo++);
            // The second argument tells the listener which button it belongs to: 0 here, 1 and 2
            // for the next two.
            shareAppBtn.setOnClickListener(new ShareClickListener(this, 0));
        }
        if (((ReaderSession) getAppStore()).readerSettings.getSettings().getBoolean("share-download-app-link")) {
            Button shareApkBtn = createShareButton();
            shareApkBtn.setText(getButtonLabel("Share_Apk_Link"));
            shareApkBtn.setTypeface(buttonTypeFace);
            mainLayout.addView(shareApkBtn, buttonNo++);
            shareApkBtn.setOnClickListener(new ShareClickListener(this, 1));
        }
        if (((ReaderSession) getAppStore()).readerSettings.getSettings().getBoolean("share-apk-file")) {
            Button shareApkFileBtn = createShareButton();
            shareApkFileBtn.setText(getButtonLabel("Share_Apk_File"));
            shareApkFileBtn.setTypeface(buttonTypeFace);
            mainLayout.addView(shareApkFileBtn, buttonNo++);
            shareApkFileBtn.setOnClickListener(new ShareClickListener(this, 2));
        }

        // Apply background color
        root.setBackgroundColor(getBackgroundColor());

        return root;
    }

    /**
     * Compares the hue of the theme's action-bar background with the hue of a fixed reference
     * colour. A non-zero theme hue loads the gray icon and rotates its hue by the difference; a
     * zero hue loads the grayish-amber icon with no filter.
     */
    public final void applyIconTint(ImageView backgroundImage) {
        if (backgroundImage != null) {
            float[] hsv = new float[3];
            int trgColor = Color.rgb(0x2D, 0x4E, 0x6B);
            Color.RGBToHSV(Color.red(trgColor), Color.green(trgColor), Color.blue(trgColor), hsv);
            // Both hues are cut to whole degrees before they are compared and subtracted.
            float trgHue = (int)(hsv[0]);

            int srcColor = getThemeColor(Color.TRANSPARENT, "ui.bar.action", "background-color");
            Color.RGBToHSV(Color.red(srcColor), Color.green(srcColor), Color.blue(srcColor), hsv);
            float srcHue = (int)(hsv[0]);

            // A hue of 0 comes from reds, from grays, black and white, and from the transparent
            // fallback when the theme sets no colour; all of these take the amber branch.
            if (srcHue > 0) {
                Resources res = getResources();
                Drawable drawable = ResourcesCompat.getDrawable(res, R.drawable.ic_app_icon_gray, null);
                backgroundImage.setImageDrawable(drawable);

                ColorMatrix colorMatrix = new ColorMatrix();

                //
                // HUE
                //
                float hue = (int)Math.min(180f,  Math.max(-180f, srcHue - trgHue));
                {
                    // Adjust Hue
                    if (hue != 0) {
                        // Degrees to radians, so 90 becomes about 1.5708.
                        float value = hue / 180 * 3.1415927f;
                        if (value != 0) {
                            float cosVal = (float) Math.cos(value);
                            float sinVal = (float) Math.sin(value);
                            // Luminance weights for the hue-rotation matrix; each row builds an
                            // output channel from cos and sin of the angle, so the rotation
                            // changes hue while keeping brightness close to what it was.
                            float lumR = 0.213f;
                            float lumG = 0.715f;
                            float lumB = 0.072f;
                            float[] mat = new float[]{
                                    lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                                    lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.14f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                                    lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                                    0, 0, 0, 1, 0,
                                    0, 0, 0, 0, 1};
                            ColorMatrix tempMatrix = new ColorMatrix(mat);
                            // postConcat applies this matrix after those already in colorMatrix,
                            // which starts as the identity, so the steps run in hue, contrast,
                            // brightness, saturation order.
                            colorMatrix.postConcat(tempMatrix);
                        }
                    }
                }

                //
                // CONTRAST
                //
                float contrast = 0f;
                contrast = (int)Math.min(100f, Math.max(-100f, contrast));
                {
                    // Adjust Contrast
                    if (contrast != 0) {
                        float value;
                        if (contrast < 0) {
                            // Negative contrast maps -100..0 onto 0..127, so -50 gives 63.5, a
                            // multiplier of 0.5 and an increment of 31.75.
                            value = (contrast / 100) * 127 + 127;
                        } else {
                            double[] vals = AppUtils.STEP_VALUES;
                            // Whole contrast values index STEP_VALUES directly, and fractional
                            // values blend the two neighbouring entries.
                            if (contrast % 1 == 0) {
                                value = (float)vals[(int)contrast];
                            } else {
                                int c1 = (int) Math.floor(contrast);
                                int c2 = (int) Math.floor(contrast + 1);
                                value = (float)vals[c2] * (contrast % 1) + (1 - contrast % 1) * (float)vals[c1];
                            }
                            // A positive step value is scaled to centre on 127, so a step value of
                            // 1 gives 254.
                            value = value * 127 + 127;
                        }
                        // Each channel becomes c * multiplier + increment; with value 254 that is
                        // c * 2 - 63.5, which stretches values away from the middle.
                        float multiplier = value / 127;
                        float increment = (127 - value) * 0.5f;
                        float[] mat = new float[]{
                                multiplier, 0, 0, 0, increment,
                                0, multiplier, 0, 0, increment,
                                0, 0, multiplier, 0, increment,
                                0, 0, 0, 1, 0,
                                0, 0, 0, 0, 1};
                        ColorMatrix tempMatrix = new ColorMatrix(mat);
                        colorMatrix.postConcat(tempMatrix);
                    }
                }

                //
                // BRIGHTNESS
                //
                float brightness = 0f;
                brightness = Math.min(100f, Math.max(-100f, brightness));
                {
                    if (brightness != 0) {
                        // Brightness is added straight to the R, G and B channels, so 20 raises
                        // each by 20 and leaves alpha alone.
                        float increment = brightness;
                        float[] mat = new float[]{
                                1, 0, 0, 0, increment,
                                0, 1, 0, 0, increment,
                                0, 0, 1, 0, increment,
                                0, 0, 0, 1, 0,
                                0, 0, 0, 0, 1 };
                        ColorMatrix tempMatrix = new ColorMatrix(mat);
                        colorMatrix.postConcat(tempMatrix);
                    }
                }

                //
                // SATURATION
                //
                float saturation = 0f;
                saturation = Math.min(100f, Math.max(-100f, saturation));
                {
                    // Adjust Saturation
                    if (saturation != 0) {
                        float multiplier = saturation;
                        // Positive saturation is tripled before scaling: 50 gives a multiplier of
                        // 2.5, -50 gives 0.5, and -100 gives 0, which leaves only the weighted
                        // gray.
                        multiplier = (multiplier > 0) ? multiplier * 3 : multiplier;
                        multiplier = (multiplier / 100) + 1;
                        float invertMatrix = 1 - multiplier;
                        float lumR = 0.3086f * invertMatrix;
                        float lumG = 0.6094f * invertMatrix;
                        float lumB = 0.082f * invertMatrix;
                        float[] mat = new float[]{
                                lumR + multiplier, lumG, lumB, 0, 0,
                                lumR, lumG + multiplier, lumB, 0, 0,
                                lumR, lumG, lumB + multiplier, 0, 0,
                                0, 0, 0, 1, 0,
                                0, 0, 0, 0, 1};
                        ColorMatrix tempMatrix = new ColorMatrix(mat);
                        colorMatrix.postConcat(tempMatrix);
                    }
                }

                // The combined matrix is put on the gray icon as one filter.
                ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
                backgroundImage.setColorFilter(colorFilter);
            } else {
                Resources res = getResources();
                Drawable drawable = ResourcesCompat.getDrawable(res, R.drawable.ic_app_icon_grayish_amber, null);
                backgroundImage.setImageDrawable(drawable);
                // The view keeps its colour filter when the drawable changes, so a tint from an
                // earlier call would stay on the amber icon without this clear.
                backgroundImage.clearColorFilter();
            }
        }
    }
}
