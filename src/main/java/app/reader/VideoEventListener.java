/*
 * Handles media list and audio callbacks for a ChapterFragment. Clicking an item with a source URL
 * plays it; otherwise a translated not-found message is shown. A long click plays video items, and
 * moving a video item asks the book viewer to confirm a download. An audio event opens page 0 in
 * mode 0; in other modes it goes to the next page or reveals the next button, depending on the
 * quiz's auto-advance setting.
 */
package app.reader;

import app.captions.MediaType2;
import app.main.BaseReaderActivity2;
import app.media.AudioEngine;
import app.media.AudioEventListener;
import app.feed.TaggedCallback;
import app.ui.MessageInfo;
import app.ui4.FileManager;
import app.ui5.ItemActionListener;
import app.util3.StringUtils;
import app.util3.Translator;

/** Audio/video item callbacks delegating to {@link ChapterFragment}. */
public final class VideoEventListener implements AudioEventListener, ItemActionListener {
    public final int mode;
    public final ChapterFragment chapterFragment;

    public VideoEventListener(ChapterFragment chapterFragment, int mode) {
        this.mode = mode;
        this.chapterFragment = chapterFragment;
    }

    @Override
    public void onItemClicked(app.media2.MediaItem2 mediaItem2) {
        app.media4.MediaItem2 mediaItem22 = mediaItem2.item;
        // Playback needs a non-blank sourceUrl; otherwise the file name taken from the title fills
        // %filename% in the message.
        if (StringUtils.isNotBlank(mediaItem22.sourceUrl)) {
            this.chapterFragment.playVideo(mediaItem22);
            return;
        }
        String fileName = StringUtils.getFileName(mediaItem22.title);
        String translate = Translator.INSTANCE.translate("Video_File_Not_Found");
        // If the translation is blank, the click shows nothing.
        if (StringUtils.isNotBlank(translate)) {
            this.chapterFragment.showMessageOnUi(translate.replace("%filename%", fileName));
        }
    }

    @Override
    public void onItemLongClicked(app.media2.MediaItem2 mediaItem2) {
        MediaType2 mediaType2 = mediaItem2.type;
        // On long click, items with no type or a non-video type are ignored.
        if (mediaType2 != null && mediaType2.isVideo()) {
            this.chapterFragment.playVideo(mediaItem2.item);
        }
    }

    @Override
    public void onItemMoved(app.media2.MediaItem2 mediaItem2) {
        MediaType2 mediaType2 = mediaItem2.type;
        if (mediaType2 != null && mediaType2.isVideo()) {
            BaseReaderActivity2 baseReaderActivity2 = (BaseReaderActivity2) this.chapterFragment.readerHost;
            app.media4.MediaItem2 mediaItem22 = mediaItem2.item;
            AudioPlayerFragment bookViewer = baseReaderActivity2.getBookViewer();
            // Without a book viewer that has a context there is nowhere to show the dialog, so the
            // move is ignored.
            if (bookViewer == null || bookViewer.getContext() == null) {
                return;
            }
            if (FileManager.isNetworkAvailable(bookViewer.requireContext())) {
                Translator translator = Translator.INSTANCE;
                String translate = translator.translate("Video_Download_Title");
                String translate2 = translator.translate("Video_Download_Confirm");
                // The confirmation dialog uses the default buttons, with a TaggedCallback (code
                // 14) holding the viewer and the item as its listener.
                TaggedCallback taggedCallback = new TaggedCallback(14, bookViewer, mediaItem22, false);
                MessageInfo messageInfo = new MessageInfo(translate, translate2);
                messageInfo.useDefaultButtons();
                messageInfo.listener = taggedCallback;
                bookViewer.postBarAction(messageInfo);
                return;
            }
            // Without a network, the user is told to connect instead of being asked to download.
            bookViewer.showMessageOnUi(Translator.INSTANCE.translate("Audio_Download_Connect"));
        }
    }

    @Override
    public void onAudioEvent(AudioEngine audioEngine) {
        switch (this.mode) {
            case 0:
                // In mode 0, every audio event goes back to page 0.
                this.chapterFragment.openPage(0);
                return;
            default:
                ChapterFragment chapterFragment = this.chapterFragment;
                // The auto-advance setting is read on every event, so a change applies from the
                // next event on.
                if (chapterFragment.getQuiz().settings.getBoolean("auto-advance")) {
                    chapterFragment.goToNextPage();
                    return;
                } else {
                    chapterFragment.runScript("showNextButton()");
                    return;
                }
        }
    }

    @Override
    public void onItemPlayed(app.media2.MediaItem2 mediaItem2) {
        app.media4.MediaItem2 mediaItem22 = mediaItem2.item;
        // Entries without an inner item are skipped.
        if (mediaItem22 != null) {
            this.chapterFragment.showMediaItem(mediaItem22);
        }
    }
}
