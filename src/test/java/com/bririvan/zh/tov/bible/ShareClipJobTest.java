package com.bririvan.zh.tov.bible;

import static com.bririvan.zh.tov.bible.ReadJobsTest.click;
import static com.bririvan.zh.tov.bible.VerseActionsJobTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import app.reader.AudioPlayerFragment;
import app.reader.ChapterFragment;

/** Share an audio clip (J23): a selected verse's audio is cut from the chapter's audio by MediaComposer into an .m4a and shared. */
@RunWith(RobolectricTestRunner.class)
public class ShareClipJobTest {

    /** The host has no codecs: ones that pass the bytes through stand in for the mp3 decoder and the AAC encoder. */
    static void addCodec(String name, String mime, boolean encoder) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(encoder).build()).build());
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> out.put(in));
        if (encoder) ShadowMediaCodec.addEncoder(name, config); else ShadowMediaCodec.addDecoder(name, config);
    }

    @Before
    public void addCodecs() {
        addCodec("test.mp3.decoder", "audio/mpeg", false);
        addCodec("test.aac.encoder", "audio/mp4a-latm", true);
    }

    @After
    public void removeCodecs() {
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
        ShadowMediaExtractor.reset();
    }

    @Test
    public void aSelectedVerseIsSharedAsAnAudioClip() throws Exception {
        AppMainActivity main = AppStartTest.startApp();
        ChapterFragment gen1 = ReadJobsTest.openContentsItem(main, 2);
        AudioPlayerFragment viewer = main.getBookViewer();
        // The host has no mp3 demuxer: its extractor is given the chapter's audio, as copied for the clip, as one track.
        byte[] mp3;
        try (InputStream in = main.getAssets().open("audio/C01-GEN-001.mp3")) { mp3 = in.readAllBytes(); }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(viewer.getTempMediaDir(), "input.mp3").getAbsolutePath()),
                MediaFormat.createAudioFormat("audio/mpeg", 44100, 1), mp3);
        // The host's media store: the first audio file inserted is written to this stream.
        ContentResolver resolver = main.getContentResolver();
        Uri audio = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream clip = new ByteArrayOutputStream();
        shadowOf(resolver).registerOutputStream(audio, clip);

        // Verse 1 tapped, the selection bar's share button, then "Audio" among the share choices.
        click(gen1.webView, "SELECT-1");
        press(viewer.backgroundStyle.context, 18);
        main.getTextConfigHelper().popupWindow.getContentView().findViewWithTag(101).performClick();
        for (int i = 0; i < 500 && shadowOf(main).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals("Gen_1_1.m4a", shadowOf(resolver).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(clip.size() > 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertNotNull("nothing shared", chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(audio, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
