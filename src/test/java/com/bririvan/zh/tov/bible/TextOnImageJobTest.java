package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import app.captions.Alignment;
import app.reader.ContentsFragment;
import app.reader.TextOnImageFragment;
import app.ui.WebActionHandler;

/** J24: the verse-of-the-day image's edit button opens the text-on-image designer; a change applies and the image is saved. */
@RunWith(RobolectricTestRunner.class)
// Text is measured only by the native graphics; the designer sizes its text by measuring it.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextOnImageJobTest {

    @Test
    public void editsTheVerseImageAndSavesIt() throws Exception {
        AppMainActivity main = AppStartTest.startApp();
        ContentsFragment contents = (ContentsFragment) AppStartTest.currentPage(main);
        ((WebActionHandler) contents.webView.listener).runAction("E-");
        shadowOf(Looper.getMainLooper()).idle();
        TextOnImageFragment designer = (TextOnImageFragment) AppStartTest.currentPage(main);
        assertNotNull(designer.outputBitmap);
        assertFalse(designer.renderRequested);

        // Left alignment, then a fresh render.
        designer.alignLeftButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Alignment.LEFT, designer.style.horizontalAlignment);
        assertFalse(designer.renderRequested);

        // The host's media store: the first picture inserted is written to this stream.
        Uri picture = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(picture, jpeg);
        // The toolbar's save button.
        main.onOptionsItemSelected(new RoboMenuItem(2131362239));
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
        assertNotNull(saved);
        assertEquals(designer.outputBitmap.getWidth(), saved.getWidth());
        // J27: the saved picture is announced on the pictures channel.
        Notification posted = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(30);
        assertEquals("channel-image", posted.getChannelId());
    }
}
