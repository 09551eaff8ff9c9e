/*
 * Starts the app under Robolectric with native graphics, lays its window out at 1080 by 1920, and
 * writes what it shows to target/start: a PNG of the drawn window, and a text file with the title,
 * the current page's class, the visible drawer items and the page texts. The start method drives
 * the whole run and hands the decor view to writeTexts, which walks the view tree depth first. The
 * servers started at the beginning are stopped in the finally block, whether or not the writing
 * fails.
 */
package com.bririvan.zh.tov.bible;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import stubs.server.StubServers;

/**
 * The README's start command (not part of the test run): starts the app under Robolectric as the
 * launcher would, with the stand-in servers, and leaves what a person would see under target/start:
 * first-screen.png and screen.txt (title, drawer items, the first page's text).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before the app, so requests made during startup can reach them.
        StubServers stubs = StubServers.startAll();
        try {
            AppMainActivity main = AppStartTest.startApp();
            View root = main.getWindow().getDecorView();
            // The decor view is measured and laid out by hand at a fixed 1080 by 1920, so draw has
            // sizes to work with; the bitmap below uses the same size, so the whole window fits on
            // it.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            File out = new File("target/start");
            // The result of mkdirs is ignored; if the folder already exists, the files in it are
            // overwritten.
            out.mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (OutputStream png = new FileOutputStream(new File(out, "first-screen.png"))) {
                // The quality of 100 does not matter for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            try (PrintWriter text = new PrintWriter(new File(out, "screen.txt"), "UTF-8")) {
                text.println("Title: " + main.titleView.getText());
                text.println("Screen: " + AppStartTest.currentPage(main).getClass().getSimpleName());
                text.println("Drawer:");
                Menu drawer = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
                for (int i = 0; i < drawer.size(); i++) {
                    // Hidden drawer items are skipped, so the list holds only items a user could
                    // tap.
                    if (drawer.getItem(i).isVisible()) text.println("  " + drawer.getItem(i).getTitle());
                }
                text.println("Page:");
                writeTexts(root, text);
            }
            System.out.println("Wrote " + new File(out, "first-screen.png").getAbsolutePath() + " and screen.txt");
        } finally {
            stubs.stopAll();
        }
    }

    /** The texts on screen: each visible text view, and each web view's page as plain text. */
    private static void writeTexts(View view, PrintWriter text) throws IOException {
        // An invisible or gone view ends the walk for its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) {
            // Robolectric's WebView draws no page, so the text comes from the last
            // loadDataWithBaseURL call; a web view with no such call prints nothing.
            ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            String html = page != null ? page.data : null;
            if (html != null) {
                // Script and style blocks go first with their contents, because the backreference
                // matches the same closing tag; then every other tag and each &nbsp; become
                // spaces, and runs of whitespace collapse. For example, <p>In&nbsp;the
                // <b>beginning</b></p> prints as In the beginning.
                text.println("  " + html.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ")
                        .replaceAll("<[^>]+>", " ").replaceAll("&nbsp;", " ").replaceAll("\\s+", " ").trim());
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // A group adds lines only through text views with text and web views below it; other
            // leaf views add nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
