/*
 * Drives exporting a passage as shared audio or as a captioned video. The three Object fields
 * change meaning with the constructor: startExport and prepareTask use the controller and view
 * form; onItemPlayed builds a handler through the no-arg form and sets host, source, controller
 * and mediaType to the shapes that onSuccess casts. The usual path is startExport, which checks
 * the format and the permission, shows a progress dialog and loads the content. onItemPlayed then
 * picks a target path for the mode and starts the download with the new handler. In that handler,
 * onSuccess either shares the audio file (mode 1) or renders one caption slide per verse label and
 * composes a video from them (mode 2).
 */
package app.reader;

import app.media.LoadCallback;
import app.media2.AudioDownloadManager;
import app.media2.MediaItem2;
import app.media3.MediaComposer;
import app.feed.ChapterShareManager;
import app.feed.LanguageListLoader;
import app.feed.ResourceTask;
import app.feed.TaggedCallback;
import app.feed.TextFormat;
import app.captions.CaptionPosition;
import app.captions.CaptionStyle;
import app.captions.DialogButton;
import app.captions.ProgressMode;
import app.captions.SizeUnit;
import app.captions.TextEffect;
import app.download.DownloadTask;
import app.permissions.BooleanHolder;
import app.network.AppUtils;
import app.plan.ItemList;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.PlaybackState;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.reader2.VerseLabel;
import app.render.ContentRenderer;
import app.text.ScriptureParser;
import app.ui.BaseNavigationFragment;
import app.ui.DualDispatchRunnable;
import app.ui.MessageInfo;
import app.ui4.FileManager;
import app.ui4.FontUtils;
import app.ui5.ItemActionListener;
import app.util3.StringUtils;
import app.util3.Translator;
import app.video.ComposeRequest;
import app.video.SlideImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

import java.io.File;
import java.util.AbstractCollection;
import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaExportHandler implements ItemActionListener, LoadCallback {

  /**
   * Export mode: 1 shares audio, 2 builds a video, and any other value leaves the target path
   * empty and makes onSuccess do nothing.
   */
  public int mediaType;
  /**
   * source holds an AudioView, a Section or a target path String, depending on how the handler was
   * built; each method casts it to the type it expects.
   */
  public Object source;
  /**
   * host holds the player fragment or a book document, and prepareTask replaces it with the
   * DownloadTask it queues.
   */
  public Object host;
  public Object controller;

  public MediaExportHandler(BookDocument document, BookModel model, Section verse) {
    this.controller = model;
    this.host = document;
    this.source = verse;
    mediaType = 0;
  }

  /**
   * Null-safe form of hasSource, so callers can test an exporter that may not exist.
   */
  public static boolean isAvailable(MediaExportHandler exporter) {
    return exporter != null && exporter.hasSource();
  }

  /**
   * The export mode is passed as itemId and used as the dialog title's string id; the cancel-only
   * dialog reports to a DownloadDialogListener in mode 2.
   */
  public void showProgressDialog(int itemId) {
    AudioView view = (AudioView) source;
    String title = view.getStringById(itemId);
    String message = view.getString("Video_Creating_Video");
    MessageInfo info = new MessageInfo(title, message);
    info.progress = ProgressMode.INDETERMINATE;
    info.buttons = EnumSet.of(DialogButton.CANCEL);
    info.listener = new DownloadDialogListener(this, 2);
    view.showDialogOnce(info);
  }

  @Override
  public void onFailure() {
    ((AudioPlayerFragment) host).refreshActivityUi();
  }

  @Override
  public void onProgress(int progress) {
    // nothing
  }

  /**
   * Reports a missing audio file: the file name from the item's settings replaces %filename% in
   * the translated text, and nothing is shown when the translation is blank.
   */
  @Override
  public void onItemClicked(MediaItem2 item) {
    BaseNavigationFragment fragment = (AudioPlayerFragment) host;
    fragment.refreshActivityUi();
    String fileName = StringUtils.getFileName(item.settings.fileName);
    String message = Translator.INSTANCE.translate("Audio_File_Not_Found");
    if (StringUtils.isNotBlank(message)) {
      fragment.showMessageOnUi(message.replace("%filename%", fileName));
    }
  }

  @Override
  public void onItemPlayed(MediaItem2 media) {
    // The value stored in settings.mimeType is used as the input path or content URI for the
    // download.
    String path = media.settings.mimeType;
    AudioPlayerFragment fragment = (AudioPlayerFragment) host;
    ScriptureReference passage = (ScriptureReference) controller;
    Section section = (Section) source;
    String targetPath;

    // Mode 2 writes to a fixed temp/media/audio/output.m4a under the app's external files dir, or
    // its internal files dir when external storage returns null. Mode 1 uses a generated m4a name
    // for the passage.
    switch (mediaType) {
      case 2:
        Context context = fragment.getCacheStore().context;
        File storage = context.getExternalFilesDir(null);
        String mediaPath = AppUtils.joinPath(AppUtils.buildPath(storage == null ? context.getFilesDir().getAbsolutePath() : storage.getAbsolutePath(), "temp", "media"), "audio");
        targetPath = AppUtils.joinPath(mediaPath, "output.m4a");
        break;
      case 1:
        targetPath = fragment.generateFileName("m4a", passage);
        break;
      default:
      targetPath = "";
    }

    // This handler carries the mode, target path and passage that onSuccess later casts back from
    // host, source and controller.
    MediaExportHandler handler = new MediaExportHandler();
    handler.host = fragment;
    handler.mediaType = mediaType;
    handler.source = targetPath;
    handler.controller = passage;

    // A content URI is copied to a local file first, and the whole cache dir is emptied
    // beforehand, so it holds only the latest copy.
    if (path.startsWith("content://")) {
      Uri uri = Uri.parse(path);
      FileManager fileHelper = fragment.getFileHelper();
      Context context = fileHelper.context;
      File cache = context.getCacheDir();
      AppUtils.deleteRecursively(cache);
      path = fragment.getFileHelper().copyToCache(uri);
    }

    AudioDownloadManager cacheStore = fragment.getCacheStore();
    PlaybackState metadata = section.metadata;
    cacheStore.getClass();
    AudioDownloadManager.startDownload(passage, metadata, path, targetPath, handler);
  }

  @Override
  public void onItemMoved(MediaItem2 media) {
    AudioPlayerFragment fragment = (AudioPlayerFragment) host;
    fragment.refreshActivityUi();
    // Tags the item with a callback of kind 15 that points back to this handler before asking the
    // fragment to download it; a long click takes the same path.
    media.source = new TaggedCallback(15, this, media, false);
    fragment.requestAudioDownload(media);
  }

  @Override
  public void onItemLongClicked(MediaItem2 item) {
    onItemMoved(item);
  }

  @Override
  public void onSuccess() {
    // Here source holds the finished file's path, as set by onItemPlayed.
    String path = (String) source;
    ScriptureReference reference = (ScriptureReference) controller;
    AudioPlayerFragment fragment = (AudioPlayerFragment) host;
    String textContent;
    String slidePath;

    switch (mediaType) {
      case 1:
        fragment.refreshActivityUi();
        ChapterShareManager shareManager = new ChapterShareManager(fragment.getActivity(), fragment.getAppStore());
        fragment.trackShareContent("audio", (ScriptureReference) controller);
        Uri contentUri;

        // On Android Q and later the file is copied into the media store under the book's folder.
        // Once copied, the temp copy is deleted and the content URI is shared. Earlier versions
        // share the file directly through the adapter's URI.
        if (FileManager.isAndroidQOrLater()) {
          // The shared name keeps the temp file's extension; for a base name B and a path ending
          // in .m4a, the file is named B.m4a in the book's media folder.
          String extension = StringUtils.getExtension(path);
          StringBuilder builder = new StringBuilder();
          builder.append(fragment.buildFileBaseName(reference));
          builder.append(".").append(extension);
          String filename = builder.toString();
          String dirPath = AppUtils.joinPath(FileManager.getMediaFolder(filename), fragment.getBookContext().getDefaultValue());
          contentUri = fragment.getFileHelper().copyToMediaStore(path, dirPath, filename);
          // The temp file is deleted only after a successful media store copy; otherwise the
          // original file is shared through the storage adapter's URI.
          if (contentUri != null) {
            AppUtils.deleteFile(path);
          } else {
            contentUri = shareManager.getStorage().getFileUri(new File(path));
          }
          shareManager.shareStream(Translator.INSTANCE.translate("Share_Audio"), contentUri, null, "audio/*", 905);
        } else {
          String title = Translator.INSTANCE.translate("Share_Audio");
          File file = new File(path);
          contentUri = shareManager.getStorage().getFileUri(file);
          shareManager.shareStream(title, contentUri, null, "audio/*", 905);
        }
        return;

      case 2:
        String videoPath = fragment.generateFileName("mp4", reference);
        ResourceTask resourceHandler = new ResourceTask(fragment, videoPath, reference, 5);
        BookDocument document = (BookDocument) fragment.buildPlayerState().document;
        Section section = document.findPage(reference.startChapter);
        AudioDownloadManager cacheStore = fragment.getCacheStore();
        ReaderSession session = cacheStore.fileHelper;
        Context context = cacheStore.context;
        File tempDir = context.getExternalFilesDir(null);
        // Slides live in temp/media/images next to the audio temp folder; an existing images
        // folder is removed with its contents before being recreated.
        slidePath = AppUtils.buildPath(tempDir == null ? context.getFilesDir().getAbsolutePath() : tempDir.getAbsolutePath(), "temp", "media");
        String imageDir = AppUtils.joinPath(slidePath, "images");
        if (StringUtils.isNotBlank(imageDir)) {
          File imageFolder = new File(imageDir);
          if (imageFolder.exists() && imageFolder.isDirectory()) {
            String dirPath = imageDir;
            File file = new File(dirPath);
            AppUtils.deleteRecursively(file);
          }
        }
        // Made after the last export's slides are cleared with their folder.
        AppUtils.createDirectory(imageDir);

        ComposeRequest request = new ComposeRequest();
        request.audioPath = path;
        request.outputPath = videoPath;
        int startVerse = reference.startVerse();
        // Without a verse range, start and end are the same verse, so a single verse still yields
        // at least one slide when its label is found.
        int endVerse = reference.hasVerseEnd() ? reference.endVerse() : reference.startVerse();
        BookModel bookModel = session.getFirstPanelBook();
        String currentBook = reference.book;
        BookDocument bookDocument = bookModel.sections.findNamed(currentBook);
        // Assigns the verse texts to the section before its labels are read as captions.
        ScriptureParser parser = new ScriptureParser(session, bookModel, bookDocument, section);
        parser.assignTexts(bookDocument, section);
        ItemList captions = section.metadata.getExtras();
        String verseNumber = Integer.toString(startVerse);
        VerseLabel match = null;

        // Find the first label covering the start verse, either as a range or as a single verse
        int captionCount = captions.size();
        // Range labels such as "2-4" are tested with matches, while single labels must equal the
        // start verse exactly; for start verse 3, a label "3" is matched directly.
        for (int i = 0; i < captionCount; i++) {
          VerseLabel label = (VerseLabel) captions.get(i);
          if (label.verse != null && label.verse.contains("-")) {
            if (label.matches(verseNumber)) {
              match = label;
              break;
            }
          } else if (verseNumber.equals(label.verse)) {
            match = label;
            break;
          }
        }

        // When no label is found the start index is not valid, and the slide loop below requires
        // it to be at least 0, so no slides are made.
        int startEntryIndex = captions.indexOf(match);
        String endVerseNumber = Integer.toString(endVerse);
        ItemList entries = captions.filterItems(endVerseNumber);
        // The last label matching the end verse closes the range, so every label of a verse split
        // across several captions is included.
        Object endEntry = entries.isEmpty() ? null : entries.get(entries.size() - 1);
        int endEntryIndex = captions.indexOf((VerseLabel) endEntry);

        // One slide image per label, shown for the label's duration
        while (startEntryIndex >= 0 && startEntryIndex <= endEntryIndex) {
          VerseLabel entry = (VerseLabel) captions.get(startEntryIndex);
          // A slide lasts number minus chapter; for example, a label with number 5200 and chapter
          // 3000 gives 2200.
          int duration = entry.number - entry.chapter;
          textContent = entry.text;
          String languageCode = session.readerSettings.speechSettings.getFirstFamily();
          LanguageListLoader font = FontUtils.INSTANCE.loadFontFamily(session, context, languageCode);

          CaptionStyle captionStyle = new CaptionStyle();
          // Formats 0xFFFFFF as "#FFFFFF", white text.
          captionStyle.textColor = String.format("#%06X", Integer.valueOf(0xFFFFFF));
          captionStyle.sourceUrl = "#23397A";
          captionStyle.videoWidth = 640;
          captionStyle.videoHeight = 480;
          captionStyle.position = CaptionPosition.CENTER;
          captionStyle.effect = TextEffect.NONE;
          captionStyle.autoSize = true;
          captionStyle.outlineUnit = SizeUnit.PERCENT;
          captionStyle.outlineSize = 13.0f;
          captionStyle.offsetUnit = SizeUnit.PERCENT;
          captionStyle.verticalOffset = 10;

          // The slide bitmap has the same 640 by 480 size as the caption style, so the text is
          // laid out for the full frame.
          Bitmap slide = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
          Canvas canvas = new Canvas(slide);
          ContentRenderer.drawScaledText(canvas, captionStyle, font, textContent, "", null);
          // Slide files are numbered from the count already in the request, giving image1.jpg,
          // image2.jpg and so on in verse order.
          slidePath = AppUtils.joinPath(imageDir, "image" + (request.getImages().size() + 1) + ".jpg");
          AppUtils.saveBitmapToFile(slidePath, slide);
          AbstractCollection slides = request.getImages();
          SlideImage image = new SlideImage();
          image.path = slidePath;
          image.durationMs = duration;
          slides.add(image);
          ++startEntryIndex;
        }

        String parentDir = AppUtils.getParentDirectory(videoPath);
        AppUtils.createDirectory(parentDir);
        // The composition runs on its own single thread, and shutdown takes no further tasks but
        // lets the submitted one finish.
        ExecutorService composeExecutor = Executors.newSingleThreadExecutor();
        composeExecutor.execute(new DualDispatchRunnable(request, resourceHandler, 10));
        composeExecutor.shutdown();
        return;

      default:
    }
  }

  /**
   * Queues a download for the view's project when a playback state is found, with a dialog
   * listener in mode 0 receiving the downloader's events; nothing happens when no state is found.
   */
  public void prepareTask() {
    AudioView view = (AudioView) source;
    Section section = view.getProjectInfo();
    BaseReaderFragment controller = (BaseReaderFragment) this.controller;
    PlaybackState state = BaseReaderFragment.findItem(view.getPreferences(), section);

    if (state != null) {
      host = new DownloadTask(view.getSettings(), view.getPreferences(), state.flags, state);
      DownloadDialogListener dialogListener = new DownloadDialogListener(this, 0);
      MessageInfo notification = controller.getCacheStore().buildNotification((DownloadTask) host);
      view.showDialogOnce(notification);
      AudioDownloadManager downloader = controller.getCacheStore();
      DownloadTask task = (DownloadTask) host;
      TaggedCallback queue = downloader.downloadQueue;
      queue.addItem(task);
      downloader.listener = dialogListener;
      // completedCount is set to the queue size right after the add, and processing starts here
      // only when this task is the sole entry.
      downloader.completedCount = queue.size2();
      // Start right away when this is the only queued task
      if (queue.size2() == 1) {
        downloader.processNextDownload();
      }
    }
  }

  /**
   * Re-encodes the audio into a fixed output.m4a in the controller's temp media dir, passing
   * syncMode to the file handler; content URIs are first copied into the emptied cache dir.
   */
  public void startEncoding(PlaybackState state, String audioPath, int syncMode) {
    BaseReaderFragment controller = (BaseReaderFragment) this.controller;
    String tempDir = controller.getTempMediaDir();
    String outputPath = AppUtils.joinPath(tempDir, "output.m4a");
    AudioFileHandler handler = new AudioFileHandler(this, outputPath, syncMode);
    String path = audioPath;
    if (audioPath.startsWith("content://")) {
      Uri uri = Uri.parse(audioPath);
      File cache = controller.getFileHelper().context.getCacheDir();
      AppUtils.deleteRecursively(cache);
      path = controller.getFileHelper().copyToCache(uri);
    }

    AudioDownloadManager cacheStore = controller.getCacheStore();
    ScriptureReference reference = ((AudioView) source).getSession();
    cacheStore.getClass();
    AudioDownloadManager.startDownload(reference, state, path, outputPath, handler);
  }

  /**
   * True only when source is not null.
   */
  public boolean hasSource() {
    return (Section) source != null;
  }

  /**
   * Sets the mode first, because the progress dialog and the handlers built below depend on it.
   */
  public void startExport(int exportMode) {
    BaseReaderFragment controller = (BaseReaderFragment) this.controller;
    mediaType = exportMode;
    AudioView view = (AudioView) source;
    Section project = view.getProjectInfo();
    PlaybackState state = project != null ? project.metadata : null;
    boolean proceed = false;

    if (state != null) {
      proceed = true;
      // File type 15 needs Opus decoding, so on devices without it the export stops with a
      // not-supported message.
      if (TextFormat.getFileType(state.getPrimaryTiming().fileName) == 15 && !MediaComposer.isOpusDecodingSupported()) {
        view.showMessage(view.getString("Message_Feature_Not_Supported_On_Device"));
        proceed = false;
      }
    }

    if (proceed) {
      // Feature code for video (mode 2) or audio export
      int permission = exportMode == 2 ? 206 : 209;
      BooleanHolder holder = controller.createProgressDialog();
      boolean allowed = holder.request(permission);
      // The permission is consumed only when it was granted and the network is available; offline,
      // a granted request still proceeds without consuming it.
      if (allowed && view.isNetworkAvailable()) {
        allowed = holder.consume(permission);
      }

      if (allowed) {
        showProgressDialog(exportMode);
        AudioFileHandler fileHandler = new AudioFileHandler(this, state, exportMode);
        controller.loadContent(state, fileHandler);
      }
    }
  }

  public MediaExportHandler(BaseReaderFragment controller, AudioView view) {
    this.controller = controller;
    this.source = view;
  }

  public MediaExportHandler() {
  }
}
