/*
 * Checks that the contents page embeds the verse of the day as an inline JPEG image, and that its
 * share action saves that image and offers it through the system chooser. The VerseImageBuilder
 * taken from the contents page supplies the expected footer and image width. Robolectric's content
 * resolver captures the bytes written for the picture, so they can be decoded and compared.
 */
package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.reader.ContentsFragment;
import app.ui.WebActionHandler;
import app.verse.VerseImageBuilder;

/** The verse of the day, from the verses table of resources.db, shows on the contents page as an image and is shared. */
@RunWith(RobolectricTestRunner.class)
public class VerseOfTheDayTest {

    @Test
    public void showsTheVerseOfTheDayImageAndSharesIt() throws Exception {
        AppMainActivity main = AppStartTest.startApp();
        ContentsFragment contents = (ContentsFragment) AppStartTest.currentPage(main);
        VerseImageBuilder verse = contents.getVerseHelper();
        assertTrue(verse.hasRequiredData());
        // A length over 10 characters rules out an empty or near-empty verse text.
        assertTrue(verse.verseText.length() > 10);
        // The page is read from the last loadDataWithBaseURL call; the image is a base64 data URI,
        // and its alt text must carry the builder's footer.
        String html = shadowOf((WebView) contents.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<img class=\"contents-verse-of-the-day-image\" src=\"data:image/jpeg;base64,"));
        assertTrue(html.contains("alt=\"" + verse.footer + "\""));

        // The host's media store: the first picture inserted is written to this stream.
        Uri picture = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // This stream is registered before the share action runs, so the bytes written for the
        // inserted picture land here and can be decoded.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(picture, jpeg);

        // The share button on the image.
        ((WebActionHandler) contents.webView.listener).runAction("S-10-10");
        // Idling runs any work the action left queued on the main looper before the results are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        // The saved JPEG must have the same width as the builder's image.
        assertEquals(verse.image.getWidth(), saved.getWidth());
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The send intent inside the chooser must carry an image type and the same content URI the
        // picture was written to.
        assertEquals("image/*", send.getType());
        assertEquals(picture, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
