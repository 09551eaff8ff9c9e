/*
 * Bundles several unrelated helpers in one class, and the constructor used decides which of them
 * an instance can serve: network-callback registration, a hidden web view that loads a renderer
 * page, an editor for one disk cache entry, a quiz score store in SQLite, and a media file
 * locator. The three Object fields hold different types for each role, and every method casts them
 * to the types its own constructor stored. Calling a method on an instance built by another
 * constructor therefore fails with ClassCastException or NullPointerException. The boolean flag is
 * also reused: it means network availability, permission to scan storage roots, or "quiz rows not
 * yet loaded", depending on the role.
 */
package app.reader;

import app.media2.MediaItem2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.manager.ConnectivityMonitor;
import com.bumptech.glide.manager.FrameworkConnectivityMonitor;
import com.bumptech.glide.manager.ConnectivityNetworkCallback;
import com.bririvan.zh.tov.bible.AppApplication;

import app.network.AppUtils;
import app.network.StatusEntry;
import app.captions.ResourceEntry;
import app.captions.MediaType2;
import app.reader2.ReaderSession;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.ui4.FileManager;
import app.ui4.AssetDatabaseHelper;
import app.quiz.Quiz;
import app.quiz.QuizLevel;
import app.util.LazyDiskCacheProvider;
import app.ui.WebActionHandler;
import app.ui.CancelOnUpdateListener;
import app.util3.StringUtils;
import app.util3.Permission;
import app.cache.DiskCache;
import app.cache.CacheEntry;
import app.storage.StorageLocation;
import app.permissions.BooleanHolder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.renvaren.app.android.common.components.CustomisedWebView;

public final class MediaQuizManager implements FrameworkConnectivityMonitor {
   /**
    * FileManager for media lookup, DiskCache for cache editing, the network callback for
    * connectivity, or the lazily opened SQLiteDatabase for quizzes.
    */
   public Object source;
   /**
    * Context for media lookup, ReaderSession for quizzes, the connectivity-manager provider, or
    * the per-value written flags for cache editing.
    */
   public Object context;
   /**
    * ReaderSession, the web view, the CacheEntry, the application context, or the connectivity
    * listener; it is the only field fixed at construction.
    */
   public final Object host;
   public boolean enabled;

   /**
    * Media-lookup role; the flag starts true, so the first findMediaFile call on older Android may
    * scan the storage roots.
    */
   public MediaQuizManager(final Context context, final ReaderSession session, final FileManager fileManager) {
      enabled = true;
      this.host = session;
      this.context = context;
      this.source = fileManager;
   }

   @Override
   public boolean register() {
      final LazyDiskCacheProvider connMgr = (LazyDiskCacheProvider) this.context;
      // A null active network means no connection, so the flag starts false until the callback
      // reports otherwise.
      enabled = ((ConnectivityManager) connMgr.get()).getActiveNetwork() != null;

      try {
         androidx.window.layout.a_2.u((ConnectivityManager) connMgr.get(), (ConnectivityNetworkCallback) source);

         return true;

      } catch (RuntimeException e) {
         // The warning is logged only when the tag allows WARN, but false is returned either way.
         if (Log.isLoggable(CONNECTIVITY_TAG, Log.WARN))
            Log.w(CONNECTIVITY_TAG,"Failed to register callback", e);

         return false;
      }
   }

   @Override
   public void unregister() {
      ((ConnectivityManager) ((LazyDiskCacheProvider) context).get()).unregisterNetworkCallback((ConnectivityNetworkCallback) source);
   }

   /**
    * Attaches the hidden web view used to render text on images and loads the renderer page into it.
    * @param activity The hosting activity, for loading the renderer asset.
    * @param parentView The view into which the web view is added when it has no parent yet.
    * @param webView The web view that does the rendering.
    */
   public MediaQuizManager(final FragmentActivity activity, final ViewGroup parentView, final CustomisedWebView webView) {
      // This role uses no source and no flag; only the web view is kept.
      enabled = false;
      source = null;
      host = webView;

      final RenderBridge renderBridge = new RenderBridge(this);
      // ATTACH THE OFFSCREEN WEBVIEW TO THE HIDDEN LAYOUT
      if (webView.getParent() == null) {
         // A 1x1 invisible view stays in the layout so it can render, without being seen or taking
         // up space.
         FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
         webView.setLayoutParams(params);
         webView.setVisibility(View.INVISIBLE);
         parentView.addView(webView);
      }

      // Preparation and the bridge setup happen before the page is loaded below.
      webView.prepare();
      webView.setupBridge(new WebActionHandler(8, this), activity, renderBridge, "RendererBridge");

      final StringBuilder builder = new StringBuilder();
      String html;
      try (InputStream stream = activity.getAssets().open("text-on-image-renderer.html");
           BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
         String line;
         // readLine drops the line terminators, so each line gets a newline back to keep the page
         // text intact.
         while ((line = reader.readLine()) != null) {
            builder.append(line);
            builder.append('\n');
         }
         html = builder.toString();

      } catch (IOException e) {
         // If the asset cannot be read, an empty page is loaded instead of failing the
         // constructor.
         html = "";
      }

      webView.loadHtml(html);
   }

   public MediaQuizManager(final DiskCache diskCache, final CacheEntry entry) {
      this.source = diskCache;
      this.host = entry;
      // Written flags are tracked per cache value only for an entry that is not yet readable; for
      // a readable entry context stays null and newFile never touches it.
      context = entry.readable ? null : new boolean[diskCache.valueCount];
   }

   /**
    * Quiz role: source stays null until getDatabase opens the database, and the true flag lets
    * loadQuizResults run once.
    */
   public MediaQuizManager(final AppApplication application, final ReaderSession session) {
      enabled = true;
      host = application.getApplicationContext();
      this.context = session;
   }

   public MediaQuizManager(final LazyDiskCacheProvider connectivityManager, final ConnectivityMonitor.ConnectivityListener listener) {
      // The callback receives this instance, so network changes reported to it can reach the
      // listener and flag held here.
      source = new ConnectivityNetworkCallback(this);
      this.context = connectivityManager;
      this.host = listener;
   }

   /**
    * Tries <external files dir>/<author>/<label> first when the item has a group, then <external
    * files dir>/<label>; for author "X" and label "a.mp3" that is .../X/a.mp3, then .../a.mp3, and
    * null if neither exists.
    */
   public String findInAppFolder(final MediaItem2 item) {
      final FileManager fileManager = (FileManager) this.source;
      final ResourceEntry group = item.group;
      String path = null;
      if (group != null) path = AppUtils.buildPath(fileManager.getExternalFilesDirPath(), group.author, item.getLabel());
      if (!AppUtils.fileExists(path)) path = AppUtils.joinPath(fileManager.getExternalFilesDirPath(), item.getLabel());
      return AppUtils.fileExists(path) ? path : null;
   }

   /**
    * Looks up one MediaStore row by the numeric id parsed from the string, and is true only if
    * that row's display name equals the name, ignoring case; a null cursor or no matching row
    * gives false.
    */
   public boolean existsInMediaStore(final Uri contentUri, final String name, final String id) {
      final String[] projection = new String[]{"_id", "_display_name"};
      final String[] args = new String[]{Long.toString(StringUtils.toLong(id))};

      try (Cursor c = ((Context) context).getContentResolver().query(contentUri, projection, "_id = ?", args, "_id ASC")) {
         if (c != null) {
            final int colName = c.getColumnIndexOrThrow("_display_name");

            while (c.moveToNext()) {
               if (name.equalsIgnoreCase(c.getString(colName))) return true;
            }
         }
      }

      return false;
   }

   /**
    * Search order on Android Q and later: the app folder, then MediaStore. On older versions: the
    * app folder, the remembered folders, <storage root>/<author> on each root, MediaStore resolved
    * to a real file path, then a full search. A folder where the file was found moves to the front
    * of the remembered list. The listener only receives a progress report before the full search.
    */
   public String findMediaFile(final MediaItem2 item, final CancelOnUpdateListener listener) {
      String path;
      final String name = item.getLabel();
      // A blank label returns null before any search or logging.
      if (!StringUtils.isNotBlank(name)) return null;
      Log.i(MEDIA_TAG, "Looking for file: " + name);

      if (FileManager.isAndroidQOrLater()) {
         path = findInAppFolder(item);
         if (path == null) path = findInMediaStore(item);
      } else {
         final FileManager fileManager = (FileManager) this.source;
         final MediaType2 mediaType = item.type;
         final ResourceEntry group = item.group;
         final String label = item.getLabel();
         ArrayList<String> folders = null;
         path = findInAppFolder(item);

         if (isSearchAllEnabled()) {
            // folders is the FileManager's own list, so loading and reordering it below changes
            // the shared state used by later calls.
            folders = mediaType.isVideo() ? fileManager.videoFolders : fileManager.audioFolders;
            final boolean loaded = mediaType.isVideo() ? fileManager.videoFoldersLoaded : fileManager.audioFoldersLoaded;

            // Load the saved list of folders once
            if (!loaded && folders.isEmpty()) {
               // Ordinal 0 reads the audio-folders file and ordinal 1 the video-folders file; only
               // the audio case records savedCount, and any other ordinal loads nothing.
               switch (mediaType.ordinal()) {
               case 0: {
                  final String configDir = fileManager.getFilesDirPath();
                  // When there is no files directory, an empty path is passed to the loader.
                  FileManager.loadUsedFolders(configDir != null ? AppUtils.joinPath(configDir, "audio-folders") : "", folders);
                  fileManager.savedCount = folders.size();
                  fileManager.audioFoldersLoaded = true;
                  break;
               }
               case 1: {
                  final String configDir = fileManager.getFilesDirPath();
                  FileManager.loadUsedFolders(configDir != null ? AppUtils.joinPath(configDir, "video-folders") : "", folders);
                  fileManager.videoFoldersLoaded = true;
                  break;
               }
               default:
                  break;
               }
            }

            if (path == null) path = FileManager.findInFolders(label, folders);
         }

         // The storage-root scan runs only while the flag is set; a scan in which no root has the
         // author's folder clears it, so later calls skip this step.
         if (path == null && group != null && this.enabled) {
            // Storage volumes are listed once and cached on the FileManager for later calls and
            // for the full search.
            if (fileManager.storageRoots == null) fileManager.storageRoots = AppUtils.listStorageVolumes();
            final ArrayList<StatusEntry> roots = fileManager.storageRoots;
            boolean found = false;

            if (roots != null) {
               for (final StatusEntry root : roots) {
                  String dir = AppUtils.joinPath(root.label, group.author);

                  // In each existing <root>/<author> folder the direct file is tried first, then
                  // its subfolders when search-all is on; the loop stops at the first root that
                  // yields a file.
                  if (StringUtils.isNotBlank(dir) && new File(dir).exists()) {
                     Log.i(MEDIA_TAG,"Looking in folder: " + dir);
                     path = AppUtils.joinPath(dir, item.getLabel());
                     if (!AppUtils.fileExists(path)) path = null;
                     if (path == null && isSearchAllEnabled()) path = searchFolders(item, dir);
                     found = true;
                  } else {
                     Log.i(MEDIA_TAG,"Folder not found: " + dir);
                  }

                  if (path != null) break;
               }
            }

            if (!found) enabled = false; // no such folder exists, so stop looking there
         }

         if (path == null) {
            // MediaStore returns a content URI string, so it is converted to a file path and kept
            // only if that file exists.
            path = findInMediaStore(item);

            if (path != null) {
               path = AppUtils.getRealPathFromUri((Context) context, Uri.parse(path));

               if (!AppUtils.fileExists(path)) {
                  Log.i(MEDIA_TAG,"File not found: " + path);
                  path = null;
               }
            }
         }

         // Last resort, only with search-all on: a recursive search of every storage root when no
         // used-folder list exists, otherwise a scan of the used folders alone.
         if (path == null && isSearchAllEnabled()) {
            if (listener != null) FindFileTask.reportProgress(listener.task, new Integer[]{0});

            if (fileManager.usedFolders == null) {
               Log.i(FILE_MANAGER_TAG, "Looking in all folders");
               if (fileManager.storageRoots == null) fileManager.storageRoots = AppUtils.listStorageVolumes();

               for (final StatusEntry root : (ArrayList<StatusEntry>) fileManager.storageRoots) {
                  path = FileManager.findFileRecursive(root.label, label);
                  if (path != null) break;
               }
            } else {
               Log.i(FILE_MANAGER_TAG, "Looking in all audio folders");
               path = FileManager.findInFolders(label, fileManager.usedFolders);
            }
         }

         // Add the folder of the file to the top of the list so future searches will try this folder first
         if (path != null && folders != null) {
            final String folder = AppUtils.getParentDirectory(path);

            if (folders.isEmpty()) {
               folders.add(folder);
            } else if (!folders.get(0).equals(folder)) {
               folders.remove(folder);
               folders.add(0, folder);
            }
         }
      }

      if (path != null) {
         Log.i(MEDIA_TAG, "File found: " + path);
      } else {
         Log.i(MEDIA_TAG, "File not found: " + name);
      }

      return path;
   }

   /**
    * Three passes over the direct subfolders of parentDir: first those whose names contain the
    * page label, display title or separator, then all of them, then a depth-first recursion into
    * each. Each level repeats the same order, and null is returned when the subfolders cannot be
    * listed or nothing matches.
    */
   public static String searchFolders(final MediaItem2 item, String parentDir) {
      String path = null;
      final String name = item.getLabel();
      final List<String> subdirs = AppUtils.listSubdirectories(parentDir);

      if (subdirs != null) {
         final BookDocument info = item.info;

         if (info != null) {
            for (String subdir : subdirs) {
               // first try subdirectories whose names contain one of the page's identifiers
               if (subdir.contains(info.pageLabel) || subdir.contains(info.displayTitle) || subdir.contains(info.separator)) {
                  path = AppUtils.buildPath(parentDir, subdir, name);
                  if (!AppUtils.fileExists(path)) path = null;
                  if (path != null) break;
               }
            }
         }

         if (path == null) {
            for (String subdir : subdirs) {
               path = AppUtils.buildPath(parentDir, subdir, name);
               if (!AppUtils.fileExists(path)) path = null;
               if (path != null) break;
            }
         }

         if (path == null) {
            for (String subdir : subdirs) {
               path = searchFolders(item, AppUtils.joinPath(parentDir, subdir));
               if (path != null) break;
            }
         }
      }

      return path;
   }

   /**
    * Returns a content URI string, not a file path. On Android Q and later, audio is always
    * allowed and video only when settings store video in MediaStore; before Q the
    * read-external-storage permission is required.
    */
   public String findInMediaStore(final MediaItem2 item) {
      boolean allowed;
      final MediaType2 mediaType = item.type;
      final String name = item.getLabel();
      String path = null;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         // From Android Q, audio is looked up in MediaStore; video only when stored there
         allowed = mediaType == MediaType2.AUDIO
               || mediaType.isVideo() && ((ReaderSession) host).readerSettings.getVideoStorage() == StorageLocation.MEDIA_STORE;
      } else {
         allowed = BooleanHolder.hasPermission((Context) context, Permission.READ_EXTERNAL_STORAGE);
      }

      if (allowed) {
         Log.i(MEDIA_TAG,"Looking for file in MediaStore: " + name);
         path = queryMediaStoreByName(name, mediaType.isVideo() ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

         // If still not found, check Videos collection
         if (path == null && mediaType == MediaType2.AUDIO) {
            path = queryMediaStoreByName(name, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
         }

         if (path == null) Log.i(MEDIA_TAG,"File not found in MediaStore: " + name);
      } else {
         Log.i(MEDIA_TAG,"Not looking in MediaStore: read permission not granted yet");
      }

      return path;
   }

   /**
    * One-shot load: the flag is cleared only after rows were read from a database that opened, so
    * a thrown exception or a null database leaves it set and the next call tries again.
    */
   public void loadQuizResults() {
      if (!enabled) return;

      try {
         final SQLiteDatabase scoresDb = getDatabase();

         if (scoresDb != null) {
            readQuizRows(scoresDb);
            enabled = false; // so we don't do it again
         }
      } catch (Exception e) {
         final String error = e.getMessage() != null ? e.getMessage() : "";
         androidx.concurrent.futures.a_2.u("Failed to read quiz info from database: ", error, TAG);
      }
   }

   /**
    * Replays the stored quiz actions into the in-memory pages: "U" marks a page's quiz as
    * shuffled, and "S" appends a score. Rows whose book name or page label no longer resolve, or
    * whose action is null, are skipped. Scores are appended in whatever order the query returns
    * them.
    */
   public void readQuizRows(SQLiteDatabase db) {
      // The table is created only by the first saveScore, so a fresh database has nothing to read.
      if (!AssetDatabaseHelper.tableExists(db, "quiz")) return;

      final Cursor c = db.rawQuery("SELECT * FROM quiz", null);

      // An empty result skips the loop, because the do-while would otherwise read a row before
      // checking that one exists.
      if (c.getCount() > 0) {
         c.moveToFirst();

         do {
            final String bookName = c.getString(c.getColumnIndexOrThrow("bc"));
            final String pageLabel = c.getString(c.getColumnIndexOrThrow("book"));
            final String action = c.getString(c.getColumnIndexOrThrow("action"));
            final BookModel book = ((ReaderSession) context).findBookByName(bookName);
            final BookDocument page = book != null ? book.sections.findNamed(pageLabel) : null;

            if (action != null && page != null) {
               if (action.equals("U")) {
                  page.getLayoutCache().shuffled = true;
               } else if (action.equals("S")) {
                  final int score = c.getInt(c.getColumnIndexOrThrow("score"));
                  final String dateTime = c.getString(c.getColumnIndexOrThrow("date"));

                  try {
                     final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                     sdf.parse(dateTime);
                  } catch (ParseException e) {
                  }

                  final Quiz quiz = page.getLayoutCache();
                  final QuizLevel result = new QuizLevel(score);
                  quiz.scores.add(result);
               }
            }
         } while (c.moveToNext());
      }

      c.close();
   }

   /**
    * Under the cache's lock, only the entry's current editor may get the file. For an entry that
    * is not yet readable it marks value 0 as written. It returns dirty file 0 and makes sure the
    * cache directory exists.
    */
   public File newFile() {
      final File file;

      synchronized ((DiskCache) source) {
         final CacheEntry entry = (CacheEntry) host;

         if (entry.currentEditor != this) {
            throw new IllegalStateException();
         }

         if (!entry.readable) {
            ((boolean[]) context)[0] = true;
         }

         file = entry.dirtyFiles[0];
         ((DiskCache) source).directory.mkdirs();
      }

      return file;
   }

   public String queryMediaStoreByName(final String name, final Uri contentUri) {
      String path = null;
      final Context context = (Context) this.context;
      final ContentResolver r = context.getContentResolver();
      final String[] projection = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME};
      final String selection = MediaStore.MediaColumns.DISPLAY_NAME + " = ?";
      final String[] args = new String[]{name};
      final String order = MediaStore.MediaColumns.DISPLAY_NAME + " ASC";

      try (Cursor c = r.query(contentUri, projection, selection, args, order)) {
         if (c != null) {
            final int idCol = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
            final int colName = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);

            while (c.moveToNext()) {
               long id = c.getLong(idCol);
               String found = c.getString(colName);

               if (name.equalsIgnoreCase(found)) {
                  Uri uri = ContentUris.withAppendedId(contentUri, id);
                  path = uri.toString();
                  Log.i(MEDIA_TAG, "Found in MediaStore: " + found + ", " + uri);
                  break;
               }
            }
         }
      }

      return path;
   }

   /**
    * Opens the writable database on first use and keeps it in source, so later calls reuse the
    * same handle.
    */
   public SQLiteDatabase getDatabase() {
      if (this.source == null) {
         AppApplication app = (AppApplication) this.host;
         this.source = app.getSpeechHelper().openWritableDatabase();
      }

      return (SQLiteDatabase) this.source;
   }

   /**
    * The score is added to the page's in-memory quiz before the database write, so it stays in
    * memory even if the write fails. The table is created on first use with the columns
    * readQuizRows reads back. A row is stored with action "S" and a Locale.US timestamp in the
    * same yyyy-MM-dd HH:mm:ss pattern that the reader parses.
    */
   public void saveScore(final BookModel book, final BookDocument page, final int score) {
      Log.i(TAG, "Saving score to Quiz Database: " + page.pageLabel);
      Quiz quiz = page.getLayoutCache();
      Date date = new Date();
      final QuizLevel result = new QuizLevel(score);
      quiz.scores.add(result);

      try {
         final SQLiteDatabase scoresDb = getDatabase();

         if (scoresDb != null) {
            if (!AssetDatabaseHelper.tableExists(scoresDb, "quiz")) {
               final String sql;
               sql = "CREATE TABLE quiz ( " +
                     "   id INTEGER PRIMARY KEY, " +
                     "    bc TEXT, " +
                     "    book TEXT, " +
                     "    action TEXT, " +
                     "    score INTEGER, " +
                     "    date DATETIME);";
               scoresDb.execSQL(sql);
            }

            final ContentValues content = new ContentValues();
            content.put("bc", book.getBookId());
            content.put("book", page.pageLabel);
            content.put("action", "S");
            content.put("score", score);
            date = new Date();
            final SimpleDateFormat sdf;
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            content.put("date", sdf.format(date));
            scoresDb.insert("quiz", null, content);
         }
      } catch (Exception e) {
         final String error = e.getMessage() != null ? e.getMessage() : "";
         androidx.concurrent.futures.a_2.u("Failed to save score to quiz database: ", error, TAG);
      }
   }

   public void commitEdit() throws IOException {
      // Completes the edit on the owning cache for this editor and passes false as the third
      // argument.
      DiskCache.completeEdit((DiskCache) source, this, false);
   }

   public boolean isSearchAllEnabled() {
      // Always false on Android Q and later, whatever the "audio-search-all" setting says, which
      // turns off every folder scan in findMediaFile.
      return ((ReaderSession) host).readerSettings.settingsMap.getBoolean("audio-search-all") && !FileManager.isAndroidQOrLater();
   }

   /**
    * Log tags: quiz database messages, media lookup steps, full-folder searches, and connectivity
    * callback failures.
    */
   private static final String TAG = "AB-Quiz";
   private static final String MEDIA_TAG = "AB-Media";
   private static final String FILE_MANAGER_TAG = "AB-FileManager";
   private static final String CONNECTIVITY_TAG = "ConnectivityMonitor";
}
