package com.bririvan.zh.tov.bible;

import static com.bririvan.zh.tov.bible.ReadJobsTest.click;
import static com.bririvan.zh.tov.bible.VerseActionsJobTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaCodecInfo;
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
import java.io.IOException;
import java.io.InputStream;

import app.reader.AudioPlayerFragment;
import app.reader.ChapterFragment;

/** Share an audio clip or a video: MediaComposer cuts a selected verse's audio into an .m4a, or makes an .mp4 of it, which is shared. */
@RunWith(RobolectricTestRunner.class)
public class ShareClipJobTest {

    /** The host has no codecs: ones that pass the bytes through stand in for the mp3 decoder and the AAC and AVC encoders. */
    static void addCodec(String name, String mime, boolean encoder) {
        boolean video = mime.startsWith("video/");
        MediaFormat format = video ? MediaFormat.createVideoFormat(mime, 640, 480) : new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(encoder);
        if (video) capabilities.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(capabilities.build()).build());
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(1_000_000, 1_000_000, (in, out) -> out.put(in));
        if (encoder) ShadowMediaCodec.addEncoder(name, config); else ShadowMediaCodec.addDecoder(name, config);
    }

    @Before
    public void addCodecs() {
        addCodec("test.mp3.decoder", "audio/mpeg", false);
        addCodec("test.aac.encoder", "audio/mp4a-latm", true);
        addCodec("c2.android.avc.encoder", "video/avc", true);
    }

    @After
    public void removeCodecs() {
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
        ShadowMediaExtractor.reset();
    }

    /** The host has no mp3 demuxer: its extractor is given the chapter's audio, as copied for the clip, as one track. */
    private static byte[] addChapterAudioTrack(AppMainActivity main, AudioPlayerFragment viewer) throws IOException {
        byte[] mp3;
        try (InputStream in = main.getAssets().open("audio/C01-GEN-001.mp3")) { mp3 = in.readAllBytes(); }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(viewer.getTempMediaDir(), "input.mp3").getAbsolutePath()),
                MediaFormat.createAudioFormat("audio/mpeg", 44100, 1), mp3);
        return mp3;
    }

    /**
     * Verse 1 tapped, the selection bar's share button, then the share choice with that tag; checks the file
     * saved to the media store under that name and returns the ACTION_SEND that the chooser wraps.
     */
    private static Intent shareVerse1(AppMainActivity main, ChapterFragment gen1, int choice, String name, ByteArrayOutputStream saved)
            throws InterruptedException {
        click(gen1.webView, "SELECT-1");
        press(main.getBookViewer().backgroundStyle.context, 18);
        main.getTextConfigHelper().popupWindow.getContentView().findViewWithTag(choice).performClick();
        for (int i = 0; i < 1500 && shadowOf(main).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(name, shadowOf(main.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(saved.size() > 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertNotNull("nothing shared", chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void aSelectedVerseIsSharedAsAnAudioClip() throws Exception {
        AppMainActivity main = AppStartTest.startApp();
        ReadJobsTest.openContentsItem(main, 2);
        addChapterAudioTrack(main, main.getBookViewer());
        // The host's media store: the first audio file inserted is written to this stream.
        Uri audio = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream clip = new ByteArrayOutputStream();
        shadowOf(main.getContentResolver()).registerOutputStream(audio, clip);

        // "Share Audio" among the share choices, on Genesis 2 reached with the Next button.
        Intent send = shareVerse1(main, ReadJobsTest.pressNav(main, true), 101, "Gen_2_1.m4a", clip);
        assertEquals("audio/*", send.getType());
        assertEquals(audio, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aSelectedVerseIsSharedAsAVideo() throws Exception {
        AppMainActivity main = AppStartTest.startApp();
        ChapterFragment gen1 = ReadJobsTest.openContentsItem(main, 2);
        AudioPlayerFragment viewer = main.getBookViewer();
        byte[] mp3 = addChapterAudioTrack(main, viewer);
        // The verse's clip is cut first into temp/media/audio/output.m4a; the extractor reads it as a one-second AAC track.
        MediaFormat aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        aac.setLong(MediaFormat.KEY_DURATION, 1_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(viewer.getTempMediaDir(), "audio/output.m4a").getAbsolutePath()), aac, mp3);
        Uri video = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream mp4 = new ByteArrayOutputStream();
        shadowOf(main.getContentResolver()).registerOutputStream(video, mp4);

        // "Share Video": the verse's text on a slide over its audio.
        Intent send = shareVerse1(main, gen1, 102, "Gen_1_1.mp4", mp4);
        assertEquals(video, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
