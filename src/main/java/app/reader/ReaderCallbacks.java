/*
 * Forwards callbacks for font selection, seek bars and the audio/video view to one
 * TextOnImageFragment, using that fragment's fields and methods. Seek bar moves map progress into
 * a style value through progressToValue, then render the preview. A saved file is either shared
 * (kind 2) or announced by a notification. Loaded images are kept only when their request index
 * equals pendingRequestId, so a slower, older request can't overwrite a newer one. onImageLoaded
 * and onDialogResult share pendingRequestId and lastRequestedText with the fragment, and both end
 * by flushing queued text.
 */
package app.reader;

import android.graphics.Bitmap;
import android.net.Uri;

import app.captions.CaptionStyle;
import app.captions.LoadingIndicator;
import app.captions.SizeUnit;
import app.feed.ChapterShareManager;
import app.network.AppUtils;
import app.notification.BaseNotificationBuilder;
import app.notification.NotificationBuilder;
import app.notifications.ReminderNotificationHelper;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.ui.MessageInfo;
import app.ui5.FontSelectionListener;
import app.ui5.SeekBar;
import app.ui5.SeekListener;
import app.util3.StringUtils;
import app.util3.Translator;

public final class ReaderCallbacks implements FontSelectionListener, SeekListener, AudioView {

    public final TextOnImageFragment reader;

    public ReaderCallbacks(final TextOnImageFragment reader) {
        this.reader = reader;
    }

    @Override
    public void setProgress(final int progress) {
        this.reader.setOrientationOnUi(progress);
    }

    @Override
    public ScriptureReference getSession() {
        return this.reader.scriptureRef;
    }

    @Override
    public String getStringById(final int id) {
        final String tagName;
        // ID 2 maps to the "Share_Video" key. Every other ID maps to "Text_On_Image_Save_Video".
        if (id == 2) {
            tagName = "Share_Video";
        } else {
            tagName = "Text_On_Image_Save_Video";
        }

        final Translator translator = Translator.INSTANCE;
        final String translation = translator.translate(tagName);

        return translation;
    }

    @Override
    public void showDialog(final MessageInfo info) {
        // Posts immediately, whereas showDialogOnce uses the deferred variant.
        this.reader.postBarAction(info);
    }

    @Override
    public void onFileSaved(final Uri streamUri, final String name, final String extension, final int kind) {
        final Translator translator = Translator.INSTANCE;
        final TextOnImageFragment ui = this.reader;
        if (kind == 2) {
            final ChapterShareManager shareHelper = new ChapterShareManager(ui.getActivity(), ui.getAppStore());

            ui.trackShareContent("image-video", ui.scriptureRef);
            final String description = translator.translate("Share_Video");
            final String sharedText = ui.getBookContext().getShareText(ui.scriptureRef);
            shareHelper.shareStream(description, streamUri, sharedText, "video/*", 906);
        } else {
            // The application's web cache is cast to the reminder helper, which builds and posts
            // the notification.
            final BaseNotificationBuilder notifier = (ReminderNotificationHelper) ui.getAppApplication().getWebCache();

            final String title = translator.translate("Text_On_Image_Video_Saved");
            final String message = StringUtils.getFileName(name);
            final NotificationBuilder builder = new NotificationBuilder("channel-image", title, message);
            builder.type = LoadingIndicator.PICTURE;
            builder.filePath = name;
            builder.contentUri = streamUri;

            notifier.postNotification(30, notifier.buildNotification(builder));
        }
    }

    @Override
    public void showDialogOnce(final MessageInfo info) {
        this.reader.postBarActionDeferred(info);
    }

    @Override
    public boolean fileExists(final String filename) {
        // Writes outputBitmap to the given file name and returns whatever the save reports.
        final boolean exists = AppUtils.saveBitmapToFile(filename, this.reader.outputBitmap);
        return exists;
    }

    @Override
    public void showMessage(final String message) {
        this.reader.showMessageOnUi(message);
    }

    @Override
    public BookModel getSettings() {
        return this.reader.bookModel;
    }

    @Override
    public void showToast(final String message) {
        this.reader.showError(message);
    }

    @Override
    public void onFontSelected(final String fontName) {
        final TextOnImageFragment ui = this.reader;
        final CaptionStyle style = ui.style;
        // The font name is stored in the style's title, then the font is reloaded before the
        // preview is redrawn.
        style.title = fontName;
        ui.reloadFont();
        ui.renderPreview();
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress) {
        final TextOnImageFragment ui = this.reader;
        final CaptionStyle style = ui.style;

        // Bars are matched by identity. Each branch passes its own lower and upper bounds to
        // progressToValue, for example -100 and 100 for brightness.
        if (seekBar == ui.textSizeBar) {
            // The text size bar sets the outline size in percent, bounded by 3 and the last text
            // size.
            final float outline = TextOnImageFragment.progressToValue(progress, 3, ui.lastTextSize);
            style.outlineUnit = SizeUnit.PERCENT;
            style.outlineSize = outline;
        } else if (seekBar == ui.letterSpacingBar) {
            style.shadowDepth = TextOnImageFragment.progressToValue(progress, 0, 0.2f);
        } else if (seekBar == ui.lineSpacingBar) {
            // Vertical offset bounds are -20 and 100, truncated to an int and stored in percent
            // units.
            final int offset = (int)TextOnImageFragment.progressToValue(progress, -20, 100);
            style.offsetUnit = SizeUnit.PERCENT;
            style.verticalOffset = offset;
        } else if (seekBar == ui.textWidthBar) {
            final float font = TextOnImageFragment.progressToValue(progress, 20, 100);
            // Text width goes through setTextWidth rather than being written into the style.
            ui.setTextWidth(font);
        } else if (seekBar == ui.textOpacityBar) {
            style.textOpacity = (int)TextOnImageFragment.progressToValue(progress, 50, 100);
        } else if (seekBar == ui.highlightOpacityBar) {
            style.highlightOpacity = (int) TextOnImageFragment.progressToValue(progress, 50, 100);

            // Remember the highlight opacity for the selected text line.
            final int selectedIndex = ui.wordIndex;
            // Stored per line only when a line is selected (index 0 or more) and that index has an
            // entry in texts.
            if (selectedIndex >= 0) {
                final CaptionStyle currentStyle = ui.style;
                final int timing = currentStyle.highlightOpacity;
                if (currentStyle.texts.containsKey(selectedIndex)) {
                    currentStyle.times.put(selectedIndex, timing);
                }
            }
        } else if (seekBar == ui.brightnessBar) {
            style.brightness = (int)TextOnImageFragment.progressToValue(progress, -100, 100);
        } else if (seekBar == ui.contrastBar) {
            style.contrast = (int)TextOnImageFragment.progressToValue(progress, -80, 80);
        } else if (seekBar == ui.saturationBar) {
            style.saturation = (int)TextOnImageFragment.progressToValue(progress, -100, 100);
        } else if (seekBar == ui.blurBar) {
            style.blur = (int)TextOnImageFragment.progressToValue(progress, 0, 10);
        } else if (seekBar == ui.shadowSizeBar) {
            style.effectStrength = TextOnImageFragment.progressToValue(progress, 0, 0.2f);
        } else if (seekBar == ui.refSizeBar) {
            style.backgroundOpacity = (int)TextOnImageFragment.progressToValue(progress, 40, 100);
        }
        // Runs after every call, even when no bar matched.
        ui.renderPreview();
    }

    @Override
    public BookDocument getPreferences() {
        return this.reader.bookDocument;
    }

    @Override
    public String getString(final String name) {
        final Translator translator = Translator.INSTANCE;
        final String translation = translator.translate(name);
        return translation;
    }

    @Override
    public boolean isNetworkAvailable() {
        // Always reports the network as available.
        return true;
    }

    public void onDialogResult(final int which) {
        final TextOnImageFragment ui = this.reader;
        // -1 or the pending request's index clears the pending state. Queued text is flushed in
        // every case.
        if (which == -1 || which == ui.pendingRequestId) {
            ui.pendingRequestId = 0;
            ui.lastRequestedText = null;
        }
        TextOnImageFragment.flushQueuedText(ui);
    }

    /**
     * Applies a newly loaded image unless a newer request has replaced it.
     *
     * @param newImage      new bitmap image
     * @param requestIndex  index of the request that produced the image
     * @param seed          seed value stored with the image
     */
    public void onImageLoaded(final Bitmap newImage, final int requestIndex, final int seed) {
        // Ignore request if a new request has been made.
        if (requestIndex != this.reader.pendingRequestId) {
            // A stale result is recycled at once because it will never be shown. For example,
            // request 3 finishing while pendingRequestId is 5 is dropped.
            newImage.recycle();
            return;
        }

        // Clear tracking state.
        this.reader.pendingRequestId = 0;
        // The text of the completed request becomes the settings key, and the in-flight text is
        // cleared.
        this.reader.lastSettingsKey = this.reader.lastRequestedText;
        this.reader.lastRequestedText = null;
        // The previous bitmap is cleared before the new one takes its place.
        this.reader.clearRenderedBitmap();

        this.reader.renderedBitmap = newImage;
        // The seed stored with the image becomes the render version.
        this.reader.renderVersion = seed;

        // Refresh user interface and effects.
        this.reader.renderPreview();

        // Update loading state.
        TextOnImageFragment.flushQueuedText(this.reader);
    }

    @Override
    public Section getProjectInfo() {
        final TextOnImageFragment ui = this.reader;
        // Looks up the page for the reference's starting chapter in the current document.
        final Section info = ui.bookDocument.findPage(ui.scriptureRef.startChapter);
        return info;
    }

    @Override
    public void hideProgress() {
        this.reader.refreshActivityUi();
    }
}
