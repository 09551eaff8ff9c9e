package app.media2;

import app.ui.MessageInfo;

import app.captions.DialogButton;
import app.captions.MediaItem2;
import app.captions.MediaType2;
import app.captions.ProgressMode;
import app.captions.ResourceEntry;
import app.captions.ResourceType;

import app.assistant.ContentsRegistry;
import app.video.ComposeRequest;
import app.download.DownloadTask;
import app.media.MediaRef;
import app.feed.TaggedCallback;
import app.feed.TextFormat;
import app.media.LoadCallback;
import app.media.MediaClient;
import app.media.MediaService;
import app.media4.MediaItemAdapter;
import app.network.AppUtils;
import app.notifications.ReminderNotificationHelper;
import app.plan.ItemList;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.PlaybackState;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.reader2.Section;
import app.reader2.VerseLabel;
import app.reader.MediaQuizManager;
import app.render.ContentRenderer;
import app.ui.DualDispatchRunnable;
import app.ui4.AssetDatabaseHelper;
import app.ui4.FileManager;
import app.util3.BookEntry;
import app.util3.StringUtils;
import app.util3.Translator;
import api.ApiClient;
import api.BibleService;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.bririvan.zh.tov.bible.AppApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class AudioDownloadManager {

    public final AppApplication context;
    public final ReaderSession fileHelper;
    public final FileManager storage;
    public final MediaQuizManager resolver;
    public final HandlerThread workerThread;
    public final Handler workerHandler;
    public final TaggedCallback downloadQueue;
    public ItemActionListener listener;
    public final Handler mainHandler;
    public int completedCount;
    public final long bufferSize;
    public SQLiteDatabase database;
    public boolean cancelled;

    public AudioDownloadManager(AppApplication context, ReaderSession fileHelper,
            FileManager storage, MediaQuizManager resolver) {
        this.fileHelper = fileHelper;
        this.storage = storage;
        new ContentsRegistry(1);
        completedCount = 0;
        bufferSize = 512L;
        cancelled = false;
        // Listener callbacks are delivered through this main-looper handler.
        mainHandler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.resolver = resolver;
        downloadQueue = new TaggedCallback(26);
        // The thread must be started before getLooper is called, because a handler needs a running
        // looper.
        workerThread = new HandlerThread("FileSaverThread");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    public final AppApplication getContext() {
        return context;
    }

    public final ReaderSession getFileHelper() {
        return fileHelper;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public final void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true if the given column exists on the {@code audio_downloads}
     * table.
     *
     * @param database   the open database
     * @param columnName the column name to look for
     */
    public static boolean hasColumn(SQLiteDatabase database, String columnName) {
        // table_info returns one row per column with a "name" field. A missing table returns no
        // rows, so the result is false. The cursor is closed in finally even when returning early.
        Cursor cursor = database.rawQuery("PRAGMA table_info(audio_downloads);", null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    if (columnName.equals(name)) {
                        return true;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Deletes rows from the {@code audio_downloads} table in batches of 20 using
     * parameterized {@code DELETE ... WHERE id IN (?, ?, ...)} statements.
     *
     * @param database the database
     * @param ids      list of row ids to delete
     */
    public static void deleteRows(SQLiteDatabase database, ArrayList<Integer> ids) {
        int start = 0;
        while (start < ids.size()) {
            // Ids are deleted in batches of at most 20, each in its own transaction. For example,
            // 45 ids give batches of 20, 20 and 5. A failure in a later batch leaves earlier
            // batches deleted. An empty list runs no statement.
            int end = Math.min(start + 20, ids.size());
            List<Integer> batch = ids.subList(start, end);

            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < batch.size(); i++) {
                if (placeholders.length() > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
            }
            String sql = "DELETE FROM audio_downloads WHERE id IN (" + placeholders + ")";

            database.beginTransaction();
            try {
                SQLiteStatement statement = database.compileStatement(sql);
                try {
                    for (int i = 0; i < batch.size(); i++) {
                        // SQLite bind indexes start at 1, so placeholder i + 1 receives batch
                        // element i.
                        statement.bindLong(i + 1, batch.get(i));
                    }
                    statement.executeUpdateDelete();
                } finally {
                    statement.close();
                }
                database.setTransactionSuccessful();
                Log.d("AB-Media", batch.size() + " rows deleted.");
            } finally {
                database.endTransaction();
            }
            start = end;
        }
    }

    /**
     * Builds a {@link ComposeRequest} describing the range of verses identified by
     * {@code reference}, then executes it asynchronously on a single-threaded
     * executor.
     *
     * <p>If the playback media has timing entries, the verse string of
     * {@code reference} is split into a start/end pair and the first/last
     * matching timing entries supply the start and end of the request. When the
     * last timing entry has no length, the playback duration is used as its end.
     *
     * @param reference the scripture reference whose verse range is described
     * @param playback state whose media metadata supplies the timing data
     * @param sourceMediaUrl source media URL/path
     * @param destFilePath output file path for the copied segment
     * @param callback passed to the runnable that executes the request
     */
    public static void startDownload(ScriptureReference reference, PlaybackState playback, String sourceMediaUrl, String destFilePath, LoadCallback callback) {
        String str = reference.formatVerses();
        ComposeRequest composeRequest = new ComposeRequest();
        ItemList extras = playback.getExtras();
        if (extras != null && !extras.isEmpty()) {
            VerseLabel last = extras.last();
            // An entry whose end (number) is not past its start (chapter) has no length. Its end
            // is overwritten in place with the playback duration, cast to int, and only when that
            // duration is positive.
            if (last.number - last.chapter <= 0) {
                long duration = playback.resolveDuration();
                if (duration > 0) {
                    last.number = (int) duration;
                }
            }
            ItemList itemList;
            ItemList itemList2;
            // A single verse such as "5" gives one part, so the same filtered list supplies both
            // start and end. "3-7" gives two parts. Any other count leaves the request without a
            // start and end.
            ArrayList<String> asList = StringUtils.splitOn(str, '-', false);
            if (asList.size() == 1) {
                itemList = extras.filterItems(asList.get(0).trim());
                itemList2 = itemList;
            } else if (asList.size() == 2) {
                itemList = extras.filterItems(asList.get(0).trim());
                itemList2 = extras.filterItems(asList.get(1).trim());
            } else {
                itemList2 = null;
                itemList = null;
            }
            if (itemList != null && itemList2 != null && !itemList.isEmpty() && !itemList2.isEmpty()) {
                // The start comes from the first entry matching the opening verse, and the end
                // from the last entry matching the closing verse.
                composeRequest.startPosition = itemList.first().chapter;
                composeRequest.endPosition = itemList2.last().number;
            }
        }
        String primaryFile = playback.getPrimaryTiming().fileName;
        StringUtils.getExtension(primaryFile).compareToIgnoreCase("mp3");
        composeRequest.inputPath = sourceMediaUrl;
        composeRequest.outputPath = destFilePath;
        if (StringUtils.isNotBlank(sourceMediaUrl) && StringUtils.isNotBlank(composeRequest.outputPath)) {
            String fileExt = StringUtils.getExtension(composeRequest.inputPath);
            String extension = StringUtils.getExtension(composeRequest.outputPath);
            if (fileExt.compareToIgnoreCase(extension) != 0) {
                if (extension.compareToIgnoreCase("mp3") != 0 && extension.compareToIgnoreCase("m4a") != 0) {
                    extension.compareToIgnoreCase("webm");
                }
            }
        }
        AppUtils.createDirectory(AppUtils.getParentDirectory(destFilePath));
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new DualDispatchRunnable(composeRequest, callback, 9));
        executor.shutdown();
    }

    /**
     * Returns the MediaItem of an already-downloaded file for the specified document and reference, or null.
     * <p>
     * Matches by comparing the book/chapter/verse range from the stored {@link MediaRef}
     * entries. Falls back to {@link PlaybackState#getPrimaryTiming()} from the {@link Section}
     * matching the reference's {@code startChapter}, then to the media of the page for that chapter.
     *
     * @param document  the book document
     * @param reference the scripture reference to look up
     * @return the matching MediaItem, or null if none found
     */
    public static MediaItem2 findDownloadedFile(BookDocument document, ScriptureReference reference) {
        MediaItem2 mediaItem = null;
        if (document.hasMediaRefs() && reference.hasVerses()) {
            for (MediaRef ref : (List<MediaRef>) document.getMediaRefs()) {
                if (ref.reference != null) {
                    ScriptureReference entryRef = ref.reference;
                    // Null and blank book names are both treated as "", so they match each other.
                    String entryBook = StringUtils.isNotBlank(entryRef.book) ? entryRef.book : "";
                    String refBook = StringUtils.isNotBlank(reference.book) ? reference.book : "";
                    if (entryBook.equals(refBook)
                            && entryRef.startChapter == reference.startChapter
                            && entryRef.startVerse() == reference.startVerse()
                            && entryRef.endChapter == reference.endChapter
                            && entryRef.endVerse() == reference.endVerse()) {
                        mediaItem = ref.media;
                        break;
                    }
                }
            }
        }
        // If no stored reference matches, the code falls back to the section for the start
        // chapter, then to that chapter's page media. It returns null if neither has a primary
        // timing.
        if (mediaItem == null) {
            int chapter = reference.startChapter;
            Section section = document.findPage(chapter);
            if (section != null && section.metadata != null) {
                mediaItem = section.metadata.getPrimaryTiming();
            }
            if (mediaItem == null) {
                PlaybackState pageMedia = document.getPageFor(chapter);
                if (pageMedia != null) {
                    mediaItem = pageMedia.getPrimaryTiming();
                }
            }
        }
        return mediaItem;
    }

    /**
     * Builds a key identifying the download task
     *
     * @return the book id, book and chapter of a chapter download, or else the file name
     */
    public static String buildKey(BookEntry task) {
        if (task instanceof DownloadTask) {
            DownloadTask query = (DownloadTask) task;
            return query.model.getBookId() + "|" + query.document.pageLabel + "." + query.chapter;
        } else {
            return task.getFileName();
        }
    }

    /**
     * Builds the effective {@link ScriptureReference} for a bulk download task, falling back to the
     * task's own book and chapter values when no explicit reference was set. The result is always a
     * concrete reference (never null).
     *
     * @param task the bulk download task
     * @return a ScriptureReference for the task, with book and prefix populated as appropriate
     */
    public static ScriptureReference buildRequestInfo(DownloadTask task) {
        if (task.reference != null) {
            // A new reference is parsed from the formatted string, so filling in prefix and book
            // here leaves task.reference unchanged.
            ScriptureReference info = new ScriptureReference(task.reference.format());
            if (!StringUtils.isNotBlank(info.prefix)) {
                info.prefix = task.model.getBookId();
            }
            if (!StringUtils.isNotBlank(info.book)) {
                info.book = task.document.pageLabel;
            }
            return info;
        } else
            return new ScriptureReference(task.model.getBookId(), task.document.pageLabel, task.chapter);
    }

    /**
     * Constructs a SQL WHERE clause for querying or deleting a download record from the database.
     * <p>
     * If the 'ref' column exists and the reference has verses, builds a query using the 'ref' column.
     * Otherwise, builds a query using the 'bc', 'book', and 'chapter' columns.
     *
     * @param database  the SQLiteDatabase instance to check for column existence
     * @param reference the ScriptureReference containing query parameters
     * @return a SQL WHERE clause string
     */
    public static String buildWhereClause(SQLiteDatabase database, ScriptureReference reference) {
        // Build the where clause
        String whereClause;
        // Each call runs a table_info query to decide whether rows are matched by the formatted
        // reference or by bc, book and chapter.
        if (hasColumn(database, "ref") && reference.hasVerses()) {
            whereClause = "ref = \"";
            String refString = reference.format();
            // Double quotes inside the value are doubled so it stays inside the quoted literal.
            // For example, a"b becomes "a""b".
            whereClause += (refString != null ? refString.replace("\"", "\"" + "\"") : "") + "\"";
        } else {
            // A null prefix or book becomes an empty string, so it matches rows holding "" rather
            // than NULL. The chapter is appended as a bare integer.
            whereClause = "bc = \""
                    + (reference.prefix != null ? reference.prefix.replace("\"", "\"" + "\"") : "")
                    + "\" AND book = \""
                    + (reference.book != null ? reference.book.replace("\"", "\"" + "\"") : "")
                    + "\" AND chapter = " + reference.startChapter;
        }
        return whereClause;
    }

    public final MessageInfo buildNotification(BookEntry downloadTask) {
        Translator translator = Translator.INSTANCE;
        // Video tasks get the video title. Everything else gets the audio title.
        String dialogMessage = translator.translate(downloadTask instanceof MediaItemAdapter ? "Video_Download_Title" : "Audio_Download_Title");

        String contentString;
        if (downloadTask instanceof DownloadTask) {
            DownloadTask query = (DownloadTask) downloadTask;
            String bulkMessage = translator.translate("Audio_Downloading");
            bulkMessage = formatTitle(bulkMessage, query);
            contentString = bulkMessage;

        } else {
            contentString = translator.translate("Video_Downloading");
        }
        MessageInfo downloadProgressMessage = new MessageInfo(dialogMessage, contentString);
        downloadProgressMessage.progress = ProgressMode.DETERMINATE;
        downloadProgressMessage.buttons = EnumSet.of(DialogButton.CANCEL);
        // The callback is attached so the Cancel button can act on this task.
        downloadProgressMessage.listener = new DownloadCallback(this, downloadTask);
        return downloadProgressMessage;
    }

    public final void deleteFromDatabase(ScriptureReference reference) {
        try {
            // Get the database
            SQLiteDatabase database = getDatabase();
            // Nothing is deleted when there is no database or table. Errors below are logged and
            // not rethrown.
            if (database == null || !AssetDatabaseHelper.tableExists(database, "audio_downloads"))
                return;

            // Execute the delete statement
            database.execSQL("DELETE FROM audio_downloads WHERE " + buildWhereClause(database, reference));

            // Log the result
            Log.i("AB-Media", "Deleted from audio downloads database: " + reference.format());

        } catch (Exception e) {
            String error = "Failed to delete from audio downloads database: ";
            error += (e.getMessage() != null ? e.getMessage() : "");

            // Log the error
            Log.i("AB-Media", error);
        }
    }

    public final void fetchDownloadUrl(BookEntry task) {
        String url = task.getUrl();

        // Wire the retrofit download service
        MediaService downloadService;
        // The Retrofit instance is shared through a static field. It is built once with 60-second
        // read and connect timeouts and reused by later calls.
        if (MediaClient.retrofit == null) {
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .build();
            MediaClient.retrofit = new Retrofit.Builder()
                    .baseUrl("https://example.com/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(okHttpClient)
                    .build();
        }
        downloadService = MediaClient.retrofit.create(MediaService.class);
        downloadService.resolve(url).enqueue(new DownloadCallback(this, task));
    }

    public final void processNextDownload() {
        // Only the head of the queue is processed. It is not removed here.
        BookEntry currentTask = downloadQueue.isEmpty2() ? null : downloadQueue.getItem(0);
        if (currentTask != null) {
            Log.i("AB-Media", "*** DOWNLOAD MEDIA FILE: " + buildKey(currentTask) + " ***");

            // Obtain the Download File object
            ResourceEntry downloadable = getDownloadInfo(currentTask);

            // Notify that downloading started
            updateProgress(currentTask);

            switch (downloadable.type) {
                case FCBH:
                    // A URL containing "Expires=" is treated as if there were none, and a fresh
                    // one is requested from the server. That branch casts to DownloadTask, so such
                    // tasks must be bulk tasks.
                    if (currentTask.hasUrl() && !currentTask.getUrl().contains("Expires=")) {
                        // Download the audio or video file with an actual URL
                        fetchDownloadUrl(currentTask);
                    } else {
                        DownloadTask bulkTask = (DownloadTask) currentTask;
                        fetchServerUrl(bulkTask, new TaggedCallback(20, this, bulkTask, false));
                    }
                    break;
                case FOLDER:
                    // Download the audio or video file as a static web folder file
                    String fileName = currentTask.getFileName();
                    String url = downloadable.description;

                    // Format the webserver URL
                    String baseFolder = url + (url.endsWith("/") ? "" : "/");
                    url = baseFolder + fileName;

                    // Format the complete URL
                    url = url.replaceAll(" ", "%20");

                    // Set the url string
                    currentTask.setUrl(url);

                    // Download the audio or video file with a static web URL
                    fetchDownloadUrl(currentTask);
                    break;
            }
        }
    }

    public final void fetchServerUrl(DownloadTask task, TaggedCallback listener) {
        // Obtain the server URL
        ResourceEntry downloadable = getDownloadInfo(task);
        task.status = 6;
        // The catalog entry fields are reused here: url holds the API key, description holds the
        // server host, and thumbnail holds the fileset id.
        String apiKey = downloadable.url;
        String serverHost = downloadable.description;

        // Wire the Bible API
        ApiClient apiService = new ApiClient(serverHost, apiKey);

        // Parse the fileset ID information
        String fileset = downloadable.thumbnail;

        // Parse the chapter information
        BookDocument document = task.document;
        ScriptureReference reference = buildRequestInfo(task);
        String bookCode = StringUtils.isNotBlank(reference.book) ? reference.book : document.pageLabel;
        // The reference's chapter is used when it is positive. Otherwise the task's own chapter is
        // used.
        int chapterNumber = reference.startChapter > 0 ? reference.startChapter : task.chapter;
        Log.i("AB-Media", "Fetching download URL from server: " + buildKey(task));

        // Create the callback for the Retrofit service call
        UrlCallback callback = new UrlCallback(this, fileset, bookCode, chapterNumber, listener, task, document, reference);
        BibleService bibleService = apiService.service;
        // Whether stream access applies to this entry decides which chapter endpoint is called.
        // Both calls report to the same callback.
        if (fileHelper.usesStreamAccess(downloadable, MediaType2.AUDIO)) {
            bibleService.getFilesetChapter(fileset, bookCode, chapterNumber).enqueue(callback);
        } else {
            bibleService.downloadChapter(fileset, bookCode, chapterNumber).enqueue(callback);
        }
    }

    public final boolean fileExists(String filename, String location) {
        MediaQuizManager resolver = this.resolver;
        // content: URIs are looked up in the audio media store first, then in the video store. Any
        // other location is treated as a file path. A null location always counts as missing.
        if (location != null) {
            // Content URIs are looked up in the Android Media Store
            if (location.startsWith("content:")) {
                boolean found = resolver.existsInMediaStore(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, filename, location);
                if (!found) {
                    return resolver.existsInMediaStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, filename, location);
                }
                return found;
            }
            return AppUtils.fileExists(location);
        }
        return false;
    }

    public final ResourceEntry getDownloadInfo(BookEntry task) {
        return fileHelper.readerSettings.rules.findById(task.getKey());
    }

    /**
     * Gets the database
     *
     * @return the database
     */
    public final SQLiteDatabase getDatabase() {
        // The database is opened once and cached, so these column checks run once per manager.
        // Columns are added only when the table already exists. A table created by saveToDatabase
        // already has ref and filesize.
        if (database == null) {
            // Open the database
            database = context.getSpeechHelper().openWritableDatabase();

            // Check for the 'ref' column
            if (AssetDatabaseHelper.tableExists(database, "audio_downloads") && !hasColumn(database, "ref")) {
                Log.i("AB-Media", "Adding reference column to audio files database");
                String query = "ALTER TABLE audio_downloads ADD COLUMN ref TEXT;";
                database.execSQL(query);
            }

            // Check for the 'filesize' column
            if (AssetDatabaseHelper.tableExists(database, "audio_downloads") && !hasColumn(database, "filesize")) {
                Log.i("AB-Media", "Adding filesize column to audio files database");
                String query = "ALTER TABLE audio_downloads ADD COLUMN filesize INTEGER DEFAULT 0;";
                database.execSQL(query);
            }
        }
        return database;
    }

    /**
     * Loads the timings of the section's media when it names a timings file
     */
    public final void ensureDownloaded(BookDocument document, Section section) {
        if (section != null) {
            PlaybackState timing = document.getPageMedia(section);
            // Timings are loaded only when a timing filename is set and none are loaded yet.
            // Repeat calls after a successful parse do nothing.
            if (timing != null && StringUtils.isNotBlank(timing.label) && !timing.hasExtras()) {
                queueFiles(document, section);
            }
        }
    }

    public final boolean checkExistingDownload(MediaItem2 item, ScriptureReference reference) {
        boolean fileExists = false;

        // Check if the file has already been selected
        if (item.selected) {
            // Check the saved location
            fileExists = fileExists(item.fileName, item.mimeType);
            item.selected = fileExists;

            // Check to see if the file is missing
            if (!fileExists) {
                Log.i("AB-Media", "Audio file no longer available. It may have been deleted.");
                deleteFromDatabase(reference);
            }
        }

        // Check the saved file locations
        if (!fileExists) {
            String audioFilename = item.fileName;

            // Check the saved audio file locations
            String mimeType = null;
            try {
                // Check if the database is available and the downloaded audio table exists
                SQLiteDatabase database = getDatabase();
                if (database != null) {
                    if (AssetDatabaseHelper.tableExists(database, "audio_downloads")) {
                        // Get a reference to the download information
                        String whereClause = buildWhereClause(database, reference);

                        // Query the download information
                        Cursor cursor = database.rawQuery("SELECT * FROM audio_downloads WHERE " + whereClause, null);
                        int count = cursor.getCount();
                        String scriptureRef = reference.format();

                        // Does the data exist?
                        if (count > 0) {
                            // Move to the query record
                            cursor.moveToFirst();

                            // Get the audio file information
                            String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                            String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));

                            // Close the cursor
                            cursor.close();

                            // Set the audio properties
                            Log.i("AB-Media", "Audio download found in database: " + scriptureRef + " - " + filename + ", " + location);

                            // Has the filename changed?
                            if (filename == null || audioFilename == null || !filename.equals(audioFilename)) {
                                // Log the filename change
                                Log.i("AB-Media", "Audio filename has changed since this file was downloaded: " + filename + " -> " + audioFilename);

                                // Remove the old file entry
                                deleteFromDatabase(reference);
                            } else {
                                // Does the downloaded file still exist on the file system?
                                if (!fileExists(filename, location)) {
                                    // Log the missing file
                                    Log.i("AB-Media", "Audio file not found on device. It might have been deleted: " + filename);

                                    // Remove the old file entry
                                    deleteFromDatabase(reference);
                                } else {
                                    // Log the found file
                                    Log.i("AB-Media", "Audio file found on device: " + filename);

                                    // Found a downloaded audio file
                                    mimeType = location;
                                }
                            }
                        } else {
                            // Log the missing audio download
                            Log.i("AB-Media", "Audio download not found in database: " + scriptureRef);

                            // Close the cursor
                            cursor.close();
                        }
                    } else {
                        Log.i("AB-Media", "Audio downloads database table not found");
                    }
                }
            } catch (Exception e) {
                String message = "Failed to read audio downloads database: ";
                message += (e.getMessage() != null ? e.getMessage() : "");
                Log.i("AB-Media", message);
            }

            // Check if a file was found
            if (mimeType != null) {
                // Set an existing file
                fileExists = true;
                item.selected = true;
                item.mimeType = mimeType;
            }
        }
        return fileExists;
    }

    /**
     * Retrieves the timings for audio or video
     *
     * @param section  the {@link Section} containing the Timings
     * @param document the {@link BookDocument} containing the Manifest
     */
    public final void queueFiles(BookDocument document, Section section) {
        // Get the timings for the page
        PlaybackState timing = document.getPageMedia(section);

        // Check that timings do not exist
        if (timing != null && !timing.hasExtras()) {
            // Get the timing filename
            String filename = timing.label;
            boolean skipPlayer = StringUtils.isBlank(filename);

            // Check if the timings are missing
            if (skipPlayer && timing.hasLabel()) {
                // Check if the timings are available locally
                ResourceEntry downloadable = fileHelper.findBook(timing.getPrimaryTiming());
                if (downloadable != null) {
                    switch (downloadable.type) {
                        case DOWNLOAD:
                        case FOLDER:
                        case FCBH: {
                            // Get the project name for building the local audio folder url
                            String projectName = StringUtils.getBaseName(timing.getPrimaryTiming().fileName);
                            if (StringUtils.isNotBlank(projectName)) {
                                // Get the timings file name
                                String baseName = TextFormat.concat(projectName, ".txt");

                                // Create the media file reference
                                MediaItem2 mediaItem = new MediaItem2();
                                mediaItem.typeCode = downloadable.key;
                                mediaItem.fileName = baseName;

                                // Look for the timings file on the device
                                app.media2.MediaItem2 callback = new app.media2.MediaItem2(document, downloadable, mediaItem);
                                String path = resolver.findMediaFile(callback, null);
                                if (AppUtils.fileExists(path)) {
                                    // Local folder already exists
                                    // Set the location of the timings file to the folder
                                    filename = path; // Use the local folder for files

                                    // Update the page audio
                                    timing.label = filename;
                                    timing.kind = ResourceType.FOLDER;
                                    skipPlayer = false;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // Check if timings were found
            if (!skipPlayer) {
                // Build the timings object
                List<String> lines = null;
                List<String> verses;
                if (section != null) {
                    verses = section.getVerses();
                } else {
                    verses = null;
                }
                if (timing.kind == ResourceType.FOLDER) {
                    // Build the media item reference
                    ContentRenderer parser = new ContentRenderer(10);

                    // Read the timings file from the folder
                    filename = timing.label;
                    lines = new ArrayList<>();
                    try {
                        // The file is read as UTF-8 line by line. An IOException is only printed,
                        // so any lines already read are still parsed.
                        InputStream inputStream = new FileInputStream(filename);
                        try {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
                            String str;
                            while ((str = reader.readLine()) != null)
                                lines.add(str);
                        } finally {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (!lines.isEmpty()) {
                        // Parse the timings
                        parser.parseVerseFile(lines, timing, verses);
                    }
                } else {
                    // Build the media item reference
                    ContentRenderer parser = new ContentRenderer(10);

                    // Read the timings file from the assets
                    String folder = timing.label;
                    String fileName = AppUtils.resolveAssetPath(context, folder, "audio");
                    if (fileHelper.compressedAssets) {
                        // Read the timings file from the assets as text
                        String content = storage.readAsset(fileName);
                        if (content != null) {
                            lines = StringUtils.splitLines(content);
                        }
                    } else {
                        // Get the lines from the specified file in the assets
                        lines = storage.readAssetLines(fileName, !fileName.contains("."));
                    }

                    // Parse the timings
                    if (lines != null) {
                        parser.parseVerseFile(lines, timing, verses);
                    }
                }
            }
        }
    }

    public final void onDownloadFailed(BookEntry task) {
        // The failed status is set before the queue is cleared and the listener is notified.
        task.status = 4;

        // Log the failure
        Log.i("AB-Media", "Download failed: " + task.getFileName());
        Log.i("AB-Media", "Download failure: " + task.errorMessage);

        // Clear all tasks
        clearAll();

        // Notify the listener on the main thread
        final ItemActionListener listener = this.listener;
        if (listener != null) {
            runOnMainThread(new TaskDispatcher(listener, task, 0));
        }
    }

    public final void clearAll() {
        // Pending request URLs are removed before the queue is emptied, while the items can still
        // be read. The item list and id map are then cleared together under the queue lock.
        for (int i = 0; i < downloadQueue.size2(); i++) {
            BookEntry downloadRequest = downloadQueue.getItem(i);
            if (downloadRequest.hasUrl()) {
                ((AppApplication) context.getApplicationContext()).pendingSet.remove(downloadRequest.getUrl());
            }
        }
        synchronized (downloadQueue) {
            ((List) downloadQueue.payload).clear();
            ((ConcurrentHashMap) downloadQueue.host).clear();
        }
        // With completedCount at zero, updateProgress shows nothing until the count is set again.
        completedCount = 0;
    }

    /**
     * Removes the task from the download queue as well as from the application's pending requests
     *
     * @param downloadTask the current download task
     */
    public final void removeDownload(BookEntry downloadTask) {
        // Remove the download task
        synchronized (downloadQueue) {
            if (downloadTask != null && ((List) downloadQueue.payload).remove(downloadTask)) {
                ((ConcurrentHashMap) downloadQueue.host).remove(Long.valueOf(0L));
            }
        }

        // Remove the download task from the pending requests
        ((AppApplication) context.getApplicationContext()).pendingSet.remove(downloadTask.getUrl());

        downloadQueue.isEmpty2();
    }

    public final String formatTitle(String template, DownloadTask task) {
        if (task.reference != null && task.reference.hasVerses()) {
            BookModel model = task.model;
            // With a verse reference, the combined "%book %chapter" placeholder is replaced as a
            // whole by the formatted reference.
            return template.replace("%book %chapter", ReaderSession.formatReference(model, task.reference, true, false));
        }

        template = template.replace("%book", task.document.separator);
        if (BookDocument.isPictureStory(task.document)) {
            // Picture stories drop the chapter placeholder together with its leading space, so no
            // trailing gap is left after the book name.
            template = template.replace(" %chapter", "");
        } else {
            template = template.replace("%chapter", Integer.toString(task.chapter));
        }

        return template;
    }

    public final void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs immediately and synchronously. From any other
        // thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        mainHandler.post(runnable);
    }

    /**
     * Saves the filename to the audio downloads database
     *
     * @param mediaItem the downloaded media item
     * @param reference the scripture reference requested
     */
    public final void saveToDatabase(MediaItem2 mediaItem, ScriptureReference reference) {
        String audioFilename = mediaItem.fileName;
        String mimeType = mediaItem.mimeType;

        // A missing size is taken from the file at the stored location. File.length returns 0 for
        // a file that does not exist.
        if (mediaItem.size <= 0) {
            File audioFile = new File(mimeType);
            mediaItem.size = audioFile.length();
        }

        String fileSize = StringUtils.formatFileSize(mediaItem.size);
        Log.i("AB-Media", "Saving to audio downloads database: " + audioFilename + ", " + mimeType + " (" + fileSize + ")");

        // Open the database
        try {
            // Check if the database is available
            SQLiteDatabase database = getDatabase();
            if (database != null) {
                // Create the table if it does not exist
                if (!AssetDatabaseHelper.tableExists(database, "audio_downloads")) {
                    // The table is created with every column, including ref and filesize, which
                    // getDatabase otherwise adds to older tables.
                    database.execSQL("CREATE TABLE audio_downloads (id INTEGER PRIMARY KEY, bc TEXT, book TEXT, chapter INTEGER, ref TEXT, voice TEXT, filename TEXT, location TEXT, date DATETIME,filesize INTEGER DEFAULT 0);");
                }

                // Build the content values for the audio file download insert
                ContentValues values = new ContentValues();
                values.put("bc", reference.prefix);
                values.put("book", reference.book);
                values.put("chapter", reference.startChapter);
                values.put("ref", reference.format());
                values.put("filename", audioFilename);
                values.put("location", mimeType);

                // Set the date from now
                Date now = new Date();
                // Locale.US keeps the timestamp in ASCII digits whatever the device locale is.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                String mysqlTimestamp = format.format(now);
                values.put("date", mysqlTimestamp);

                // Set the file size
                values.put("filesize", mediaItem.size);

                // Insert the record
                database.insert("audio_downloads", null, values);
            }
        } catch (Exception e) {
            String error = "Failed to save to audio downloads database: ";
            error += (e.getMessage() != null ? e.getMessage() : "");

            // Log the error
            Log.i("AB-Media", error);
        }
    }

    public final void updateProgress(BookEntry downloadTask) {
        // Nothing is shown until completedCount is positive. That count also serves as the total
        // for the percentage below.
        if (completedCount > 0) {
            AppApplication app = (AppApplication) this.context.getApplicationContext();
            ReminderNotificationHelper webCache = (ReminderNotificationHelper) app.getWebCache();
            // The final 100% message is shown only when the queue holds just this one task and it
            // has reached 100. Every other state falls through to the proportional progress below.
            boolean lastTaskFinished = downloadQueue.size2() == 1 && downloadTask.progress == 100;
            Translator translator = Translator.INSTANCE;
            String dialogMessage = translator.translate("Download_Downloading_Files");
            String contentString;
            if (lastTaskFinished) {
                if (completedCount == 1) {
                    if (downloadTask instanceof DownloadTask) {
                        DownloadTask query = (DownloadTask) downloadTask;
                        String bulkMessage = translator.translate("Download_Book_Chapter_File_Downloaded");
                        bulkMessage = formatTitle(bulkMessage, query);
                        contentString = bulkMessage;
                    } else {
                        contentString = translator.translate("Download_File_Downloaded");
                    }
                } else {
                    contentString = translator.format("Download_N_Files_Downloaded", completedCount);
                }
                webCache.showDownloadProgress(100, dialogMessage, contentString);
                return;
            }
            // Overall percent is the share of tasks already finished plus the current task's
            // share, using integer division. For example, with completedCount 4, two tasks still
            // queued and the current one at 50%, this gives (4 - 2) * 100 / 4 = 50, plus 50 / 4 =
            // 12, so 62. The completedCount > 0 guard above keeps both divisions from dividing by
            // zero.
            int progress = ((completedCount - downloadQueue.size2()) * 100) / completedCount + ((int) (downloadTask.progress / completedCount));
            if (downloadTask instanceof DownloadTask) {
                DownloadTask query = (DownloadTask) downloadTask;
                String bulkMessage = translator.translate("Audio_Downloading");
                bulkMessage = formatTitle(bulkMessage, query);
                contentString = bulkMessage;
            } else {
                contentString = translator.translate("Video_Downloading");
            }
            webCache.showDownloadProgress(progress, dialogMessage, contentString);
        }
    }

    public final void onDownloadProgress(BookEntry task) {
        Log.d("AB-Media", "Download progress: " + task.getFileName() + " - " + task.progress + "%");

        // Update the progress bar
        updateProgress(task);
        final ItemActionListener listener = this.listener;
        if (listener != null) {
            runOnMainThread(new TaskDispatcher(listener, task, 2));
        }
    }
}
