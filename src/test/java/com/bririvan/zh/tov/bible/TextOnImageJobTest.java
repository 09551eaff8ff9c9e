package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import app.captions.Alignment;
import app.captions.ReadingState;
import app.captions.StorageLocation2;
import app.captions.TextEffect;
import app.reader.ContentsFragment;
import app.reader.CropImageFragment;
import app.reader.EditImageTextFragment;
import app.reader.TextOnImageFragment;
import app.ui.WebActionHandler;

/** The verse-of-the-day image's edit button opens the text-on-image designer; a change applies and the image is saved. */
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
        // The saved picture is announced on the pictures channel.
        Notification posted = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(30);
        assertEquals("channel-image", posted.getChannelId());
        // The channel exists, so Android shows it.
        assertNotNull(((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("channel-image"));
    }

    /** A tap (down and up) on a view at (x, y), as a finger gives it. */
    static void tap(View view, float x, float y, long at) {
        MotionEvent down = MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The picture the designer shows now (the output is drawn again in place, so it is copied). */
    static Bitmap shown(TextOnImageFragment designer) {
        return designer.outputBitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Asserts that the designer's picture differs from the one before and returns the new one. */
    static Bitmap changed(String what, TextOnImageFragment designer, Bitmap before) {
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap now = shown(designer);
        assertFalse(what, now.sameAs(before));
        return now;
    }

    @Test
    public void designsTheImageWithEachToolEditsTheTextAndSharesIt() throws Throwable {
        AppMainActivity main = AppStartTest.startApp();
        ContentsFragment contents = (ContentsFragment) AppStartTest.currentPage(main);
        ((WebActionHandler) contents.webView.listener).runAction("E-");
        shadowOf(Looper.getMainLooper()).idle();
        TextOnImageFragment designer = (TextOnImageFragment) AppStartTest.currentPage(main);
        Bitmap picture = shown(designer);

        // Backgrounds: another shipped background from the list (position 0 is the gallery button).
        RecyclerView backgrounds = (RecyclerView) designer.imageAdapter.recyclerView;
        int other = 1;
        while (((ReadingState) designer.imageAdapter.items.get(other - 1)).path.equals(designer.style.fontFamily)) other++;
        String chosen = ((ReadingState) designer.imageAdapter.items.get(other - 1)).path;
        backgrounds.findViewHolderForAdapterPosition(other).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(chosen, designer.style.fontFamily);
        picture = changed("background", designer, picture);

        // Fonts: the other font in the list.
        int font = designer.fontListAdapter.selectedPosition == 0 ? 1 : 0;
        designer.fontListAdapter.recyclerView.findViewHolderForAdapterPosition(font).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(designer.fontListAdapter.fonts.get(font), designer.style.title);
        picture = changed("font", designer, picture);

        // Reference: bold (before the size step, whose largest text pushes a long verse's reference
        // below the picture).
        designer.refBoldButton.performClick();
        assertTrue(designer.style.customPosition);
        picture = changed("reference bold", designer, picture);

        // Size: the slider pulled to its far end.
        float size = designer.style.outlineSize;
        tap(designer.textSizeBar, designer.textSizeBar.getWidth() - 1, 5, SystemClock.uptimeMillis());
        assertTrue(designer.style.outlineSize > size);
        picture = changed("size", designer, picture);

        // Colours: the top right of the square (full colour), then the hue bar at a third (green).
        tap(designer.textSatView, designer.textSatView.getWidth() - 1, 1, SystemClock.uptimeMillis());
        assertEquals("#FF0000", designer.style.textColor);
        picture = changed("colour", designer, picture);
        tap(designer.textHueView, designer.textHueView.getWidth() / 2, 5, SystemClock.uptimeMillis());
        assertEquals("#00FFFF", designer.style.textColor);
        picture = changed("hue", designer, picture);

        // Effects: shadow, then glow.
        designer.shadowButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TextEffect.SHADOW, designer.style.effect);
        picture = changed("shadow", designer, picture);
        designer.glowButton.performClick();
        assertEquals(TextEffect.GLOW, designer.style.effect);
        picture = changed("glow", designer, picture);

        // Blur: the background is blurred (off the main thread) and the picture drawn again.
        tap(designer.blurBar, designer.blurBar.getWidth() / 2, 5, SystemClock.uptimeMillis());
        assertTrue(designer.style.blur > 0);
        AppStartTest.idleUntil(() -> !designer.renderRequested);
        assertNotNull(designer.fallbackBitmap);
        picture = changed("blur", designer, picture);

        // A double tap on the picture opens the text editor; its done button puts the edited text on the picture.
        long at = SystemClock.uptimeMillis();
        tap(designer.previewView, 200, 200, at);
        tap(designer.previewView, 200, 200, at + 150);
        EditImageTextFragment editor = (EditImageTextFragment) AppStartTest.top(main);
        assertTrue(editor.editText.getText().toString().startsWith(designer.text.trim()));
        editor.editText.setText("Be still, and know that I am God.");
        main.onOptionsItemSelected(new RoboMenuItem(2131362232));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(designer, AppStartTest.top(main));
        assertEquals("Be still, and know that I am God.", designer.text);
        picture = changed("text", designer, picture);

        // The toolbar's share button: the picture goes to the media store and out through the chooser.
        Uri shared = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(shared, jpeg);
        main.onOptionsItemSelected(new RoboMenuItem(2131362241));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(designer.outputBitmap.getWidth(), BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size()).getWidth());
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(shared, send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Photo pick: the gallery button starts the system photo picker; the photo the user picks
        // opens the crop screen, whose done button makes the cropped photo the background.
        backgrounds.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(30, 90, 160));
        ByteArrayOutputStream photoJpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, photoJpeg);
        Uri picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photoJpeg.toByteArray()));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
        CropImageFragment crop = (CropImageFragment) AppStartTest.top(main);
        // The crop screen shows the photo scaled to 1080 wide.
        assertEquals(1080, crop.scaledBitmap.getWidth());
        main.onOptionsItemSelected(new RoboMenuItem(2131362232));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(designer, AppStartTest.top(main));
        assertEquals(StorageLocation2.STORAGE, designer.style.source);
        assertTrue(designer.style.fontFamily.endsWith("cropped.jpg"));
        // The blur still applies: the new background is blurred before it is drawn.
        AppStartTest.idleUntil(() -> !designer.renderRequested);
        picture = changed("photo", designer, picture);
        assertEquals(1080, picture.getWidth());
        // The photo's blue shows in the corner, away from the text.
        int corner = picture.getPixel(5, 5);
        assertTrue(Color.blue(corner) > 120 && Color.red(corner) < 60);
    }
}
