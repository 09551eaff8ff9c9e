/*
 * Shows audio downloads as generated HTML in a web view, at three levels: a library of books, one
 * book's sections, or the items of one section, chosen from the query key held here. When the web
 * view is ready, book details are loaded, and on the first run only, the downloads table is
 * reconciled with files on the device and bundled asset files are marked selected. The page is
 * then built. Clicks in the page come back to onPageLoaded as element ids, which either toggle
 * selection or change the query and rebuild the page. Java updates the loaded page by posting
 * calls to script functions that buildPage writes, and the items list built there is shared with
 * onPageLoaded and deleteItem, whose positions match the ITEM-, INFO- and PROGRESS- ids.
 */
package app.reader;

import app.ui.WebPageFragment;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.captions.MediaItem2;
import app.captions.PreloadMode;
import app.captions.ResourceEntry;
import app.captions.ResourceList;
import app.captions.ResourceType;
import app.captions.LanguageList;
import app.feed.TaggedCallback;
import app.css.CssRule;
import app.download.DownloadTask;
import app.media.MediaRef;
import app.download.ui.DownloadItem;
import app.download.ui.DownloadItemsHtml;
import app.main.BaseReaderActivity2;
import app.main.DataManager;
import app.media2.AudioDownloadManager;
import app.media4.SourceList;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.PlaybackState;
import app.reader2.ReaderSession;
import app.reader2.ScriptureReference;
import app.settings2.ReaderSettings;
import app.settings2.ViewerSettings;
import app.network.AppUtils;
import app.ui4.AssetDatabaseHelper;
import app.util3.StringUtils;
import app.util3.Translator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Date;
import java.util.Locale;

public class DownloadFragment extends WebPageFragment {

    /**
     * Set in onAttach from the host activity; notifyDataChanged casts it to BaseReaderActivity2,
     * so it must be set and of that type before any click is handled.
     */
    public ToolbarListener listener = null;
    /**
     * Navigation key passed to findGroup in buildPage; onPageLoaded sets it to an item's url or to
     * a book id and a section label joined by '|'.
     */
    public String query;
    public DownloadListener downloadListener;
    /**
     * Created in onWebViewReady; buildPage reads it without a null check.
     */
    public DownloadItemsHtml pageBuilder;
    /**
     * Collects downloaded items whose file could not be removed in deleteItem.
     */
    public SourceList pendingRemovals;
    /**
     * After buildPage this is the same list object as pageBuilder.items; its positions are the
     * indices used in page ids and in script calls.
     */
    public SourceList items;

    @Override
    public final void onWebViewReady() {
        loadStudyNotes();

        // The manager's cancelled flag works as a run-once guard here: the reconcile and asset
        // marking run only while it is false, and setting it true afterwards skips them on later
        // calls.
        AudioDownloadManager downloadManager = getDownloadManager();
        if (!downloadManager.isCancelled()) {
            readLocalDownloads();
            registerResources();
            downloadManager.setCancelled(true);
        }

        webView.prepare();

        // The page builder must exist before setStatusMessage, because that call rebuilds the page
        // through buildPage, which dereferences pageBuilder; passing null opens whatever view
        // findGroup resolves for a null key.
        pageBuilder = new DownloadItemsHtml(getBookContext());
        setStatusMessage(null);
    }

    /**
     * Rect.set takes left, top, right, bottom, so this gives 1 on each side and 3 at top and
     * bottom.
     */
    @Override
    public final Rect getContentPadding() {
        Rect padding = new Rect();
        padding.set(1, 3, 1, 3);
        return padding;
    }

    /**
     * Loads details for every section of every book in the page cache's library, before downloads
     * are reconciled against those sections.
     */
    private void loadStudyNotes() {
        DataManager media = getPageCache();

        for (BookModel bc : media.getLibrary().books) {
            for (BookDocument task : bc.getSections()) {
                media.loadBookDetails(bc, task);
            }
        }
    }

    /**
     * Reconciles the audio_downloads table with the device. A row is collected for deletion when
     * its file is gone or when its library timing no longer names the same file. A row that still
     * matches marks its timing as downloaded, with its location, size and date.
     */
    private void readLocalDownloads() {
        AudioDownloadManager downloadManager = getDownloadManager();
        ReaderSession session = downloadManager.getFileHelper();

        try {
            SQLiteDatabase db = downloadManager.getDatabase();
            // Without a database there is nothing to reconcile, and nothing is logged.
            if (db == null) return;

            if (AssetDatabaseHelper.tableExists(db, "audio_downloads")) {
                String sql = "SELECT * FROM audio_downloads";
                Cursor cursor = db.rawQuery(sql, null);
                // Row ids are gathered during the scan and deleted only after the cursor is
                // closed, so the table is not changed while it is being read.
                ArrayList<Integer> obsolete = new ArrayList<>();
                try {
                // An empty table skips the loop, and deleteRows then gets an empty list.
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        boolean onDevice;
                        int rowId;
                        int chapterNum;
                        String bookCode;
                        String bookName;
                        String chapterName;
                        String reference = "";
                        String fileName;
                        String location;
                        String modifiedDate;
                        long fileSize;

                        // getColumnIndexOrThrow throws for a missing column; the outer catch logs
                        // it and the whole reconcile stops, with no rows deleted.
                        rowId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                        bookCode = cursor.getString(cursor.getColumnIndexOrThrow("bc"));
                        bookName = cursor.getString(cursor.getColumnIndexOrThrow("book"));
                        chapterName = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
                        // The ref column is optional: getColumnIndex returns -1 when it is absent,
                        // so reference stays empty and the reference is built from book code, name
                        // and chapter instead.
                        int columnIndex = cursor.getColumnIndex("ref");
                        if (columnIndex >= 0) {
                            reference = cursor.getString(columnIndex);
                        }
                        fileName = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                        location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                        modifiedDate = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                        fileSize = cursor.getLong(cursor.getColumnIndexOrThrow("filesize"));

                        // Checked once per row; both the library update and the deletion decision
                        // below use this value.
                        onDevice = downloadManager.fileExists(fileName, location);

                        // Books are found by the stored code and sections by the stored book name.
                        // If either lookup fails, module stays null and only onDevice decides
                        // whether the row stays.
                        BookModel bookModel = session.findBookByName(bookCode);
                        BookDocument module = bookModel != null ? bookModel.sections.findNamed(bookName) : null;
                        boolean databaseUpdateNeeded = false;

                        // Check if file is in library
                        if (module != null) {
                            // The chapter number comes from the chapter text through
                            // parseDigitsInt; it is used only when no explicit reference is
                            // stored.
                            chapterNum = StringUtils.parseDigitsInt(chapterName);
                            ScriptureReference ref;
                            // A stored reference without a prefix takes the row's book code as its
                            // prefix, so both forms resolve against the same book.
                            if (StringUtils.isNotBlank(reference)) {
                                ref = new ScriptureReference(reference);
                                if (!StringUtils.isNotBlank(ref.prefix)) {
                                    ref.prefix = bookCode;
                                }
                            } else {
                                ref = new ScriptureReference(bookCode, bookName, chapterNum);
                            }

                            // Check if timing already exists
                            MediaItem2 timing = AudioDownloadManager.findDownloadedFile(module, ref);
                            // When no timing matches, the row is not updated and not marked for
                            // update; it is dropped only if its file is missing.
                            if (timing != null) {
                                // Both names must be non-null and equal. A timing that now points
                                // at another file counts as stale even if this row's file is still
                                // present.
                                boolean exists = timing.fileName != null && fileName != null && timing.fileName.equals(fileName);
                                if (onDevice && exists) {
                                    // All is good
                                    timing.selected = true;
                                    timing.fileName = fileName;
                                    // The file's location is kept in mimeType; deleteItem later
                                    // reads that field as the path or content URI to delete.
                                    timing.mimeType = location;
                                    timing.size = fileSize;

                                    // Parse modified date
                                    Date date = null;
                                    // A fixed US locale keeps the pattern's digits independent of
                                    // the device locale. A blank or unparseable value leaves the
                                    // timing's previous date in place.
                                    if (StringUtils.isNotBlank(modifiedDate)) {
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                                        try {
                                            date = dateFormat.parse(modifiedDate);
                                        } catch (ParseException ignored) {
                                        }
                                    }
                                    if (date != null) {
                                        timing.modifiedDate = date;
                                    }

                                } else {
                                    // Clearing selection and location marks the timing as not
                                    // downloaded; databaseUpdateNeeded then queues the row for
                                    // deletion even when the file exists.
                                    timing.selected = false;
                                    timing.mimeType = null;
                                    timing.modifiedDate = null;
                                    databaseUpdateNeeded = true;
                                }
                            }
                        }

                        // Check if file can still be accessed
                        if (!onDevice || databaseUpdateNeeded) {
                            // Example: a present file whose timing lists a different name gives
                            // onDevice true and databaseUpdateNeeded true, so the row is deleted.
                            // A present file for a book not in the library keeps its row.
                            obsolete.add(rowId);
                        }

                    } while (cursor.moveToNext());
                }
                } finally {
                    // Closing in finally releases the cursor even when a column lookup throws
                    // mid-scan.
                    cursor.close();
                }

                // Refresh database
                AudioDownloadManager.deleteRows(db, obsolete);

            } else {
                Log.i("AB-Media", "Audio downloads database table not found");
            }

        } catch (Exception e) {
            // Any failure, including a missing column, is logged rather than thrown, so
            // onWebViewReady still goes on to build the page.
            String msg = e.getMessage() != null ? e.getMessage() : "";
            Log.e("AB-Media", "Failed to read audio downloads database: " + msg);
        }
    }

    /**
     * Marks as selected every media item that the session resolves to an ASSETS resource. This
     * covers each overlay's primary timing and each media reference in every section, so bundled
     * files count as present without a database row.
     */
    private void registerResources() {
        ReaderSession session = getDownloadManager().getFileHelper();

        ArrayList<BookModel> groups = session.books;
        for (int i = 0, groupsSize = groups.size(); i < groupsSize; i++) {
            BookModel bc = groups.get(i);

            ArrayList<BookDocument> sections = bc.getSections();
            for (int j = 0, sectionsSize = sections.size(); j < sectionsSize; j++) {
                BookDocument section = sections.get(j);

                // The overlay list is cast to ArrayList so it can be indexed directly; when
                // findBook returns null, the item is left unchanged.
                ArrayList<PlaybackState> timings = (ArrayList<PlaybackState>) section.getOverlays();
                for (int k = 0, timingsSize = timings.size(); k < timingsSize; k++) {
                    PlaybackState timing = timings.get(k);
                    MediaItem2 timing2 = timing.getPrimaryTiming();

                    // Mark files that ship in the app's assets
                    ResourceEntry entry = session.findBook(timing2);
                    if (entry != null && entry.type == ResourceType.ASSETS) {
                        timing2.selected = true;
                    }
                }

                // Media references are read only when the section reports having them.
                if (section.hasMediaRefs()) {
                    ArrayList<MediaRef> refs = section.getMediaRefs();
                    for (int k = 0, timingsSize = refs.size(); k < timingsSize; k++) {
                        MediaRef ref = refs.get(k);
                        MediaItem2 timing = ref.media;

                        // Mark files that ship in the app's assets
                        ResourceEntry entry = session.findBook(timing);
                        if (entry != null && entry.type == ResourceType.ASSETS) {
                            timing.selected = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles a click forwarded from the page. The script sets the location to the clicked
     * element's id, so the last path segment is that id.
     */
    @Override
    public final void onPageLoaded(String jsId) {
        String id = StringUtils.lastPathSegment(jsId);

        // SELECT-ALL is a toggle: if any checkable item is unselected, all checkable items become
        // selected; otherwise all are cleared. Example: three checkable items with two selected
        // give allSelected false, so the page runs selectAllCheckboxes and all three become
        // selected.
        if (id.startsWith("SELECT-ALL")) {
            boolean allSelected = true;
            for (DownloadItem item : (List<DownloadItem>) items) {
                if (item.checkable && !item.selected) {
                    allSelected = false;
                    break;
                }
            }
            // Non-checkable items, such as book-list entries whose files all ship in the assets,
            // are never changed by the toggle.
            if (!allSelected) {
                postToHandler("selectAllCheckboxes();");
                for (DownloadItem item : (List<DownloadItem>) items) {
                    if (item.checkable) {
                        item.selected = true;
                    }
                }
            } else {
                postToHandler("deselectAllCheckboxes();");
                for (DownloadItem item : (List<DownloadItem>) items) {
                    if (item.checkable) {
                        item.selected = false;
                    }
                }
            }

        } else if (id.startsWith("CHECKBOX")) {
            // The index read from the id is a position in items, matching the i used when the page
            // was written.
            int i = StringUtils.parseDigitsInt(id);
            DownloadItem item = (DownloadItem) items.get(i);
            if (item != null && item.checkable) {
                boolean newValue = !item.selected;
                item.selected = newValue;

                // After one box is flipped, the select-all state is recomputed so the header
                // checkbox follows it; both changes go to the page in one script.
                boolean allSelected = true;
                for (DownloadItem x : (List<DownloadItem>) items) {
                    if (x.checkable && !x.selected) {
                        allSelected = false;
                        break;
                    }
                }

                postToHandler("changeCheckbox(" + i + ", " + StringUtils.booleanToString(newValue)
                        + "); changeSelectAllCheckbox(" + StringUtils.booleanToString(allSelected) + ");");
            }

        } else if (id.startsWith("ITEM-") || id.startsWith("ICON-") || id.startsWith("INFO-")) {
            // Item, icon and info clicks navigate. A book-list item (type 2) sets the query to its
            // book id and section label joined by '|', which buildPage splits to find that
            // section. A library item (type 1) sets the query to its book id. Other types only
            // trigger the refresh below.
            int i = StringUtils.parseDigitsInt(id);
            DownloadItem item = (DownloadItem) items.get(i);

            switch (item.type) {
                case 2:
                    setStatusMessage(item.group.getBookId() + '|' + item.url);
                    break;
                case 1:
                    setStatusMessage(item.url);
                    break;
            }
        }

        // Runs after every click, including unrecognized ids, so the host refreshes through
        // onPageRefresh.
        notifyDataChanged();
    }

    /**
     * Removes a downloaded item's audio file and its database row, resets the item to not
     * downloaded and, when asked, updates its row in the loaded page. Items in any state other
     * than 1 are ignored.
     */
    public final void deleteItem(DownloadItem item, boolean notifyClient) {
        // 1 = downloaded
        if (item.state == 1) {

            // The item's url holds the chapter as digits; it selects the page whose timing is
            // deleted.
            int i = StringUtils.parseDigitsInt(item.url);

            BookModel book = items.getPrimarySource();
            BookDocument document = item.task;
            PlaybackState timing = document.getPageFor(i);
            // The book code, as the row was written (AudioDownloadManager) and is read back above.
            ScriptureReference ref = new ScriptureReference(
                    book.getBookId(),
                    document.pageLabel,
                    timing.flags);

            boolean success = false;

            // Check if audio file exists
            AudioDownloadManager downloader = getDownloadManager();
            MediaItem2 item2 = timing.getPrimaryTiming();
            // Only an existing download is deleted; if this check fails, success stays false and
            // the item goes to pendingRemovals.
            if (downloader.checkExistingDownload(item2, ref)) {
                String path = item2.mimeType;

                // Content URIs are removed through the ContentResolver; any other path is deleted
                // as a plain file.
                if (path.startsWith("content://")) {
                    Uri uri = Uri.parse(path);
                    ContentResolver resolver = downloader.getContext().getContentResolver();

                    // Here success holds even when no rows are deleted; only a SecurityException
                    // marks the deletion as failed.
                    success = true;
                    try {
                        int deletedRows = resolver.delete(uri, null, null);
                        if (deletedRows > 0) {
                            Log.i("AB-Media", "Deleted file from MediaStore: " + path);
                        } else {
                            Log.d("AB-Media", "No rows were deleted from MediaStore");
                        }
                    } catch (SecurityException e) {
                        Log.e("AB-Media", "Failed to delete file from MediaStore: " + e.getMessage());
                        success = false;
                    }

                } else {
                    success = AppUtils.deleteFile(path);
                    if (success) {
                        Log.i("AB-Media", "Deleted file from device: " + path);
                    } else {
                        Log.e("AB-Media", "Failed to delete file from device: " + path);
                    }
                }

                // The database row and the selection are cleared only after the file is gone, so a
                // failed delete leaves both as they were.
                if (success) {
                    // Clear database entry
                    downloader.deleteFromDatabase(ref);

                    // Unregister asset
                    item2.selected = false;
                    item2.mimeType = "";
                }
            }

            if (success) {
                // Update icon: 2 = not downloaded
                item.state = 2;

                if (notifyClient) {
                    // The index is the item's position in pageBuilder.items, matching the ids
                    // written by buildPage. The status text is read after state becomes 2, so it
                    // reflects the new state.
                    int index = pageBuilder.items.indexOf(item);
                    String message = pageBuilder.getStatusText(item);

                    postToHandler("updateItemNotDownloaded(" + index + ", \"" + message + "\");");
                }

            } else {
                pendingRemovals.add(item);
            }
        }
    }

    /**
     * Runs a script in the page on the UI thread; download callbacks arrive on other threads.
     */
    public final void postToHandler(String script) {
        // Scripts sent while no web view exists are dropped.
        if (webView != null) {
            webView.post(() -> webView.runScript(script));
        }
    }

    /**
     * Storing the key, announcing it on the event bus and rebuilding the page happen in one call,
     * so the page follows the last key set.
     */
    public final void setStatusMessage(String query) {
        this.query = query;

        getAppApplication().eventBus.push(71, query);

        buildPage();
    }

    /**
     * Returns the base fragment's cache store; download state, the queue and the run-once flag are
     * read from it.
     */
    public final AudioDownloadManager getDownloadManager() {
        return getCacheStore();
    }

    /**
     * Requires the host activity to be a BaseReaderActivity2; the cast throws otherwise.
     */
    public final void notifyDataChanged() {
        ((BaseReaderActivity2) listener).onPageRefresh();
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);

        // A context that is not an Activity leaves listener null. An Activity that does not
        // implement ToolbarListener fails attach with a ClassCastException naming it.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                this.listener = (ToolbarListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity + " must implement OnDownloadManagerListener");
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // DownloadListener is built around this fragment and installed on the download manager
        // when the fragment is created.
        this.downloadListener = new DownloadListener(this);
        getDownloadManager().setListener(downloadListener);
    }

    /**
     * Rebuilds the whole page. It chooses the view from the query and fills pageBuilder.items,
     * then marks items with queued downloads. It writes the head, styles, one block per item and
     * the scripts that Java calls later, and loads the result into the web view.
     */
    public final void buildPage() {
        // Without a web view nothing is built, and items keep their previous contents.
        if (!hasWebView()) return;

        String query = this.query;

        DownloadItemsHtml pageBuilder = this.pageBuilder;
        ReaderSession fileHelper = pageBuilder.session;
        BookModel bc = pageBuilder.findGroup(query);
        BookModel bc2 = pageBuilder.findGroup(query);
        BookDocument section;

        // For a query of a book id and a section label joined by '|', the second part names the
        // section; a query with only one part leaves section null.
        if (StringUtils.isNotBlank(query)) {
            ArrayList<String> params = StringUtils.splitOn(query, '|', true);
            section = bc2 != null && !params.isEmpty() && params.size() > 1 ?
                    bc2.sections.findNamed(params.get(1)) : null;
        } else if (bc2 != null) {
            // Use the only html5 module, if there is exactly one
            ResourceList list = new ResourceList(2);
            for (BookDocument section2 : bc2.getSections()) {
                if (section2.isHtml5Module()) {
                    list.addItem(section2);
                }
            }
            // Example: a book with exactly one HTML5 section opens straight to that section; with
            // none or with two, section stays null and the book list is shown.
            section = list.size() == 1 ? (BookDocument) list.get(0) : null;
        } else {
            section = null;
        }

        // Mode 1 is the library (no book and no section), 3 is one section, and 2 is a book's
        // sections. Example: a book id query that finds bc but leaves section null gives 2; a
        // blank query that finds no group gives 1.
        int mode = bc == null && section == null ? 1 : section != null ? 3 : 2;
        switch (mode) {
            case 3:
                // Single BookModel/Single BookDocument
                pageBuilder.items = pageBuilder.buildDownloadItems(bc, section);
                break;

            case 2:
                // Book List
                pageBuilder.items = new SourceList(2);

                // Each section with audio files yields at most one item. It comes from its first timing that
                // is not a DOWNLOAD or FCBH entry, or that lists the DOWNLOAD preload mode. The
                // labelled continue and the break below both leave the timing loop once that item
                // is made.
                sections:
                for (BookDocument s : bc.getSections()) {
                    if (s.hasSubtitleAudio()) {
                        for (PlaybackState timing : (List<PlaybackState>) DownloadItemsHtml.collectStates(s)) {
                            ResourceEntry resourceEntry = fileHelper.findBook(timing.getPrimaryTiming());
                            if (resourceEntry != null) {
                                ResourceType type = resourceEntry.type;
                                // An entry passes when it is neither a DOWNLOAD nor an FCBH
                                // resource, or when its capabilities include DOWNLOAD preload; &&
                                // binds tighter than ||, so the two type tests are grouped first.
                                if (type != ResourceType.DOWNLOAD && type != ResourceType.FCBH
                                        || resourceEntry.capabilities.contains(PreloadMode.DOWNLOAD)) {
                                    SourceList sourceItems = pageBuilder.items;
                                    DownloadItem item = new DownloadItem();
                                    // The item type is copied from the list's capacity; the click
                                    // handler and the queue check below switch on these values.
                                    item.type = sourceItems.capacity;
                                    item.url = s.pageLabel;
                                    sourceItems.add(item);
                                    item.name = s.displayTitle;
                                    item.group = bc;
                                    item.task = s;

                                    // The inner loop starts again from the section's first state
                                    // to find a file that is not an asset; a null entry also
                                    // counts as not an asset.
                                    for (PlaybackState timing2 : (List<PlaybackState>) DownloadItemsHtml.collectStates(s)) {
                                        ResourceEntry entry2 = fileHelper.findBook(timing2.getPrimaryTiming());
                                        if (entry2 != null && entry2.type == ResourceType.ASSETS) {
                                            continue;
                                        }

                                        // 1 = downloaded, 2 = not downloaded
                                        int percent = pageBuilder.getProgressPercent(item);
                                        // Example: 40 percent gives state 2 (not downloaded) and
                                        // 100 gives state 1.
                                        item.state = percent < 100 ? 2 : 1;
                                        item.percent = percent;
                                        item.checkable = true;
                                        continue sections;
                                    }

                                    // 3 = every file ships in the assets
                                    item.state = 3;
                                    // Reached only when every state resolved to ASSETS; such items
                                    // get no checkbox and a full progress bar.
                                    item.checkable = false;
                                    item.percent = 100;
                                    break;
                                }
                            }
                        }
                    }
                }
                break;

            default:
                // Library
                pageBuilder.items = new SourceList(1);

                // One item per book that has at least one section with audio files; the break stops after the
                // first, so a book with several modules is still listed once.
                for (BookModel bc2b : fileHelper.books) {
                    // Sections are checked in order only until one with subtitle audio is found.
                    for (BookDocument section2 : bc2b.getSections()) {
                        if (section2.hasSubtitleAudio()) {
                            SourceList sourceItems = pageBuilder.items;
                            DownloadItem item = new DownloadItem();
                            item.type = sourceItems.capacity;
                            // The book id becomes the item's url, which onPageLoaded sets as the
                            // query when the item is clicked.
                            item.url = bc2b.getBookId();
                            sourceItems.add(item);
                            item.group = bc2b;
                            // Library items are never checkable, so select-all and checkbox clicks
                            // leave them unchanged.
                            item.name = bc2b.fontMap.getFirstNonEmptyText();
                            item.checkable = false;

                            // 1 = downloaded, 2 = not downloaded
                            int percent = pageBuilder.getProgressPercent(item);
                            item.percent = percent;
                            item.state = percent < 100 ? 2 : 1;
                            break;
                        }
                    }
                }
                break;
        }

        // The fragment keeps the same list object the builder holds, so selection changes made
        // through items are seen when the page is written below.
        this.items = pageBuilder.items;


        // Check for items with queued downloads (state 4)
        switch (items.capacity) {
            // Queued items get state 4 so they are drawn as pending. How items match the queue
            // depends on the view: a section's items by document and chapter number, a book's
            // items by document, and library items by book model.
            case 3:
                for (DownloadItem item : (List<DownloadItem>) items) {
                    DownloadTask k = null;
                    TaggedCallback queue = getDownloadManager().downloadQueue;
                    // k is reset to null on each mismatch, so after the loop it is non-null only
                    // when a queued task matched; an empty queue leaves it null.
                    for (int j = 0; j < queue.getCount(); j++) {
                        k = (DownloadTask) queue.getItem(j);
                        if (k.document == item.task && k.chapter == StringUtils.parseDigitsInt(item.url)) {
                            break;
                        } else {
                            k = null;
                        }
                    }
                    if (k != null) {
                        item.state = 4;
                    }
                }
                break;

            case 2:
                for (DownloadItem item : (List<DownloadItem>) items) {
                    BookDocument document = item.task;
                    TaggedCallback queue = getDownloadManager().downloadQueue;
                    for (int j = 0; j < queue.getCount(); j++) {
                        if (((DownloadTask) queue.getItem(j)).document == document) {
                            item.state = 4;
                            break;
                        }
                    }
                }
                break;

            case 1:
                for (DownloadItem item : (List<DownloadItem>) items) {
                    BookModel group = item.group;
                    TaggedCallback queue = getDownloadManager().downloadQueue;
                    for (int j = 0; j < queue.getCount(); j++) {
                        if (((DownloadTask) queue.getItem(j)).model == group) {
                            item.state = 4;
                            break;
                        }
                    }
                }
                break;
        }

        pageBuilder = this.pageBuilder;

        ArrayList<DownloadItem> list = pageBuilder.items;
        // format selects the column order of each item row and the CSS mode below.
        int listMode = pageBuilder.format;
        ReaderSession session = pageBuilder.session;

        String title;
        boolean showSelectAll = false;
        int mode2 = pageBuilder.items.capacity;
        Translator translator = Translator.INSTANCE;

        switch (mode2) {
            case 3:
                BookDocument k = null;
                SourceList list2 = pageBuilder.items;
                // The title comes from the section of the first item; an empty section view gets
                // an empty title and no select-all row.
                if (list2.capacity != 3 || list2.isEmpty()) {
                    k = null;
                } else {
                    k = ((DownloadItem) list2.get(0)).task;
                }
                if (k != null) {
                    title = k.displayTitle;
                    showSelectAll = pageBuilder.hasNonAssetDownloads(k);
                } else {
                    title = "";
                }
                break;

            case 2:
                BookModel book = pageBuilder.items.getPrimarySource();
                if (book != null) {
                    title = book.fontMap.getFirstNonEmptyText();

                    // The book view offers select-all when any of its sections qualifies; the
                    // search stops at the first one that does.
                    for (BookDocument s : book.getSections()) {
                        if (pageBuilder.hasNonAssetDownloads(s)) {
                            showSelectAll = true;
                            break;
                        }
                    }

                } else {
                    title = "";
                }
                break;

            case 1:
                // Only the library title is translated; the other titles come from book and
                // section text.
                title = translator.translate("Download_Title");
                break;

            default:
                title = "";
                break;
        }

        pageBuilder.begin();
        pageBuilder.openHead();
        pageBuilder.writeCharset();
        pageBuilder.writeViewport();
        pageBuilder.openStyle();

        ReaderSettings settings = session.readerSettings;

        pageBuilder.writeFontFaces(settings.speechSettings, "", pageBuilder.output);

        LanguageList styleContext = settings.fontRegistry;
        String presetName = settings.getPresetName();
        // cssMode is 2 when the builder's format is 3, and 1 for any other format.
        int cssMode = 2;
        if (pageBuilder.format != 3) {
            cssMode = 1;
        }

        for (CssRule rule : settings.styleSheet) {
            // Rules with a blank selector and UI rules are left out of the page's style sheet.
            if (!StringUtils.isBlank(rule.selector) && !rule.isUi()) {
                String css = rule.render(styleContext, presetName, cssMode, pageBuilder.clearScratch());
                pageBuilder.writeLine(css);
            }
        }

        // Every book gets a title style rule, and each enabled section gets a section title rule
        // built from its own viewer settings.
        for (BookModel group : session.books) {
            pageBuilder.addStyleRule("div.download-bc-title", styleContext, presetName, group, null, group.defaultStyle);

            for (BookDocument document : group.getSections()) {
                ViewerSettings viewerSettings = document.flags;
                // Sections whose viewer settings are disabled get no title style.
                if (!viewerSettings.enabled) continue;

                pageBuilder.addStyleRule("div.download-book-title", styleContext, presetName, group, document, viewerSettings);
            }
        }

        // These classes back the invisible checkbox, the progress bar and the show and hidden
        // states that the scripts toggle.
        writeLines(pageBuilder,
                ".download-checkbox-invisible { visibility: hidden; }",
                ".download-progress { width:100%; margin-top:3px; border-radius:3px; overflow:hidden; height:4px; }",
                ".download-progress-bar { height:100%; border-radius:2px 0 0 2px; }",
                ".show { display: block; }");
        pageBuilder.writeLine(".hidden { display: none; }");
        pageBuilder.closeStyle();
        pageBuilder.closeHead();
        pageBuilder.openBody("downloads");
        pageBuilder.writeLine(pageBuilder.renderBlock("download-title", null, title));

        // The select-all row has the id SELECT-ALL, so its click reaches onPageLoaded under that
        // id; its image always starts unchecked, whatever the items' selection.
        if (showSelectAll) {
            // Select all checkbox
            pageBuilder.writeLine(pageBuilder.openBlockTag("download-select-all-items", "SELECT-ALL"));
            pageBuilder.writeLine("<table style=\"width: 100%;\">");
            pageBuilder.writeLine("<tr>");
            pageBuilder.writeLine("<td width=\"36px\">");
            pageBuilder.writeLine(pageBuilder.openBlockTag("download-checkbox", null));
            pageBuilder.writeLine("<span>" + "<img id=\"IMG-SELECT-ALL\" src=\"" + pageBuilder.getCheckboxIconName(false) + "\">" + "</span>");
            pageBuilder.writeLine("</div>");
            pageBuilder.writeLine("</td>");
            pageBuilder.writeLine("<td>");
            pageBuilder.writeLine(pageBuilder.renderBlock("download-select-all", null, translator.translate("Download_Select_All")));
            pageBuilder.writeLine("</td>");
            pageBuilder.writeLine("</tr>");
            pageBuilder.writeLine("</table>");
            pageBuilder.writeLine("</div>");
        }

        // Each item's block id is ITEM- followed by its position, the same position onPageLoaded
        // and deleteItem use to reach the item in items.
        for (int i = 0, downloadItemsSize = list.size(); i < downloadItemsSize; i++) {
            DownloadItem item = list.get(i);

            String tag = "download-item";

            if (item.checkable) {
                tag += " selectable";
            }

            // States 4 (queued) and 5 add the pending and downloading classes; other states add
            // none.
            switch (item.state) {
                case 4:
                    tag += " download-item-pending";
                    break;

                case 5:
                    tag += " download-item-downloading";
                    break;
            }

            pageBuilder.writeLine(pageBuilder.openBlockTag(tag, "ITEM-" + i));

            pageBuilder.writeLine("<table style=\"width:100%;\">");
            pageBuilder.writeLine("<tr>");

            // Format 1 puts the icon cell first and the checkbox cell last; any other format swaps
            // them.
            if (listMode == 1) {
                pageBuilder.appendIconCell(item, i);
            } else {
                pageBuilder.appendCheckboxCell(item, i);
            }

            // Title
            pageBuilder.writeLine("<td style=\"text-align:left;\">");
            pageBuilder.writeLine(pageBuilder.renderBlock("download-item-name", null, item.name));

            // Status text
            String infoText = pageBuilder.getStatusText(item);
            pageBuilder.writeLine(pageBuilder.renderBlock("download-item-info", "INFO-" + i, infoText));
            pageBuilder.writeLine("</td>");

            if (listMode == 1) {
                pageBuilder.appendCheckboxCell(item, i);
            } else {
                pageBuilder.appendIconCell(item, i);
            }
            writeLines(pageBuilder,
                    "</tr>",

                    "<tr>",

                    "<td></td>",
                    "<td>");

            // Progress bar
            pageBuilder.writeLine("<div class=\"download-progress download-item-progress\">");

            // The bar's width is the item's percent, and its id lets updateItemProgressBar resize
            // it later without a rebuild.
            int percent = item.percent;
            writeLines(pageBuilder,
                    "  <div class=\"download-progress-bar download-item-progress-bar\"" + " id=\"PROGRESS-" + i + "\"" + " style=\"width:" + percent + "%;\"></div>",
                    "</div>",

                    "</td>",
                    "<td></td>");

            pageBuilder.writeLine("</tr>");

            pageBuilder.writeLine("</table>");

            pageBuilder.writeLine("</div>");
        }

        // The click handler starts at the element that holds the listener, walks up to the nearest
        // element with an id, and navigates to that id, which returns to onPageLoaded as the last
        // path segment.
        writeLines(pageBuilder,
                "<script>",

                "function onClickItem(e) {",
                "    e.stopPropagation();",

                "    var target = e.currentTarget;");

        writeLines(pageBuilder,
                "    while (target.id == '') { target = target.parentNode; }",

                "    var targetId = target.id;",

                "    window.location.href = targetId;",
                "}");

        // changeCheckbox and changeSelectAllCheckbox are the calls posted from onPageLoaded when a
        // single checkbox is clicked.
        writeLines(pageBuilder,
                "",

                "function changeCheckbox(index, value) {",
                "    var el = document.getElementById('IMG-CHECKBOX-' + index);",
                "    updateCheckboxImage(el, value);");

        writeLines(pageBuilder,
                "    updateItemSelected(index, value);",
                "}",

                "",
                "function changeSelectAllCheckbox(value) {");

        writeLines(pageBuilder,
                "    var el = getSelectAllCheckboxElement();",
                "    updateCheckboxImage(el, value);",
                "}",

                "");

        writeLines(pageBuilder,
                "function getSelectAllCheckboxElement() {",
                "    return document.getElementById('IMG-SELECT-ALL');",
                "}",

                "");

        // selectAllCheckboxes and deselectAllCheckboxes serve the SELECT-ALL branch of
        // onPageLoaded and change every image whose id starts with IMG-CHECKBOX-.
        writeLines(pageBuilder,
                "function selectAllCheckboxes() {",
                "    var selectAllCheckbox = getSelectAllCheckboxElement();",
                "    updateCheckboxImage(selectAllCheckbox, true);",

                "");

        writeLines(pageBuilder,
                "    var checkboxes = document.querySelectorAll('[id^=\"IMG-CHECKBOX-\"]');",
                "    checkboxes.forEach(function(checkbox) {",
                "        updateCheckboxImage(checkbox, true);",
                "    });");

        writeLines(pageBuilder,
                "",
                "    updateAllItemsSelected(true);",
                "}",

                "function deselectAllCheckboxes() {");

        writeLines(pageBuilder,
                "    var selectAllCheckbox = getSelectAllCheckboxElement();",
                "    updateCheckboxImage(selectAllCheckbox, false);",

                "",
                "    var checkboxes = document.querySelectorAll('[id^=\"IMG-CHECKBOX-\"]');");
        writeLines(pageBuilder,
                "    checkboxes.forEach(function(checkbox) {",
                "        updateCheckboxImage(checkbox, false);",
                "    });",
                "");
        // hideItemDownloadDoneIcon acts only while the icon shows the download-done image.
        writeLines(pageBuilder,
                "    updateAllItemsSelected(false);",
                "}",
                "function hideItemDownloadDoneIcon(index) {",
                "    const el = document.getElementById('IMG-ICON-' + index)");
        writeLines(pageBuilder,
                "    if (el && (typeof el.src === 'string') && el.src.includes('ic_download_done')) {",
                "        el.classList.remove('hidden');",
                "        el.classList.add('hidden');",
                "    }");
        writeLines(pageBuilder,
                "}",
                "",
                "function showItemDownloadDoneIcon(index) {",
                "    const el = document.getElementById('IMG-ICON-' + index)");
        pageBuilder.writeLine("    if (el) {");
        pageBuilder.writeLine("        el.classList.remove('hidden');");
        // The done icon variant is picked from the night theme setting when the page is built, so
        // a theme change shows only after the next rebuild.
        pageBuilder.writeLine("        el.src = '" + (session.readerSettings.isNightTheme() ? "ic_download_done_white_24.png" : "ic_download_done_black_24.png") + "';");
        pageBuilder.writeLine("    }");
        writeLines(pageBuilder,
                "}",
                "",
                "function updateCheckboxImage(checkboxElement, value) {",
                "    if (value) {");
        // The checkbox images for both states are fixed into the script when the page is built.
        pageBuilder.writeLine("        checkboxElement.src = '" + pageBuilder.getCheckboxIconName(true) + "';");
        pageBuilder.writeLine("    }");
        pageBuilder.writeLine("    else {");
        pageBuilder.writeLine("        checkboxElement.src = '" + pageBuilder.getCheckboxIconName(false) + "';");
        pageBuilder.writeLine("    }");
        // updateItemProgress moves an item from pending to downloading once its percent is above
        // zero.
        writeLines(pageBuilder,
                "}",
                "",
                "function updateItemProgress(index, message, percent) {",
                "    updateItemInfo(index, message);");
        writeLines(pageBuilder,
                "    updateItemProgressBar(index, percent);",
                "    if (percent > 0) {",
                "       updateItemPending(index, false);",
                "       updateItemDownloading(index, true);");
        writeLines(pageBuilder,
                "    }",
                "}",
                "",
                "function updateItemDownloadPending(index, message) {");
        writeLines(pageBuilder,
                "    hideItemDownloadDoneIcon(index);",
                "    updateItemInfo(index, message);",
                "    updateItemPending(index, true);",
                "}");
        // A downloaded item shows the done icon and a full bar, and loses its selection and its
        // pending and downloading marks.
        writeLines(pageBuilder,
                "",
                "function updateItemDownloaded(index, message) {",
                "    showItemDownloadDoneIcon(index);",
                "    updateItemProgressBar(index, 100);");
        writeLines(pageBuilder,
                "    updateItemInfo(index, message);",
                "    updateItemSelected(index, false);",
                "    updateItemPending(index, false);",
                "    updateItemDownloading(index, false);");
        writeLines(pageBuilder,
                "}",
                "",
                "function updateMultipleItemsDownloaded(index, message, percent) {",
                "    updateItemProgressBar(index, percent);");
        // updateAllItemsSelected highlights only elements with the selectable class, so
        // non-checkable items stay unhighlighted after select-all.
        writeLines(pageBuilder,
                "    updateItemInfo(index, message);",
                "}",
                "",
                "function updateAllItemsSelected(value) {");
        writeLines(pageBuilder,
                "    var items = document.querySelectorAll('[id^=\"ITEM-\"]');",
                "    items.forEach(function(el) {",
                "        el.classList.remove('download-item-selected')",
                "        if (value && el.classList.contains('selectable')) {");
        writeLines(pageBuilder,
                "            el.classList.add('download-item-selected')",
                "        }",
                "    });",
                "}");
        writeLines(pageBuilder,
                "",
                "function updateItemSelected(index, value) {",
                "    const el = document.getElementById('ITEM-' + index)",
                "    if (el) {");
        writeLines(pageBuilder,
                "        el.classList.remove('download-item-selected')",
                "        if (value) {",
                "            el.classList.add('download-item-selected')",
                "        }");
        writeLines(pageBuilder,
                "    }",
                "}",
                "",
                "function updateItemDownloading(index, value) {");
        writeLines(pageBuilder,
                "    const el = document.getElementById('ITEM-' + index)",
                "    if (el) {",
                "        el.classList.remove('download-item-downloading')",
                "        if (value) {");
        writeLines(pageBuilder,
                "            el.classList.add('download-item-downloading')",
                "        }",
                "    }",
                "}");
        writeLines(pageBuilder,
                "",
                "function updateItemPending(index, value) {",
                "    const el = document.getElementById('ITEM-' + index)",
                "    if (el) {");
        writeLines(pageBuilder,
                "        el.classList.remove('download-item-pending')",
                "        if (value) {",
                "            el.classList.add('download-item-pending')",
                "        }");
        writeLines(pageBuilder,
                "    }",
                "}",
                "",
                "function updateItemInfo(index, text) {");
        writeLines(pageBuilder,
                "    const el = document.getElementById('INFO-' + index)",
                "    if (el) {",
                "        el.textContent = text;",
                "    }");
        writeLines(pageBuilder,
                "}",
                "",
                "function updateItemProgressBar(index, percent) {",
                "    const el = document.getElementById('PROGRESS-' + index)");
        writeLines(pageBuilder,
                "    if (el) {",
                "        el.style.width = `${percent}%`;",
                "    }",
                "}");
        // updateItemNotDownloaded is the call deleteItem posts; it hides the done icon, empties
        // the bar and clears the item's marks.
        writeLines(pageBuilder,
                "",
                "function updateItemNotDownloaded(index, message) {",
                "    hideItemDownloadDoneIcon(index);",
                "    updateItemProgressBar(index, 0);");
        writeLines(pageBuilder,
                "    updateItemInfo(index, message);",
                "    updateItemSelected(index, false);",
                "    updateItemPending(index, false);",
                "    updateItemDownloading(index, false);");
        // The listeners are attached from the script at the end of the body, after every item
        // block has been written, so the query finds all of them.
        writeLines(pageBuilder,
                "}",
                "",
                "let els = document.querySelectorAll('.download-item, .download-item-checkbox, .download-select-all-items');",
                "");
        writeLines(pageBuilder,
                "els.forEach(el => {",
                "    el.addEventListener('click', onClickItem, false);",
                "});",
                "");
        pageBuilder.writeLine("</script>");

        pageBuilder.closeBody();
        pageBuilder.closeHtml();

        String content = pageBuilder.output.toString();
        // A blank result is not loaded, so the web view keeps its current page.
        if (StringUtils.isNotBlank(content)) {
            webView.loadHtml(content);
        }
    }

    /**
     * Writes each line through writeLine in order, adding nothing between lines beyond what
     * writeLine adds.
     */
    private static void writeLines(DownloadItemsHtml builder, String... lines) {
        for (String line : lines) {
            builder.writeLine(line);
        }
    }

    @Override
    public final int getExtraBottomPadding() {
        return 71;
    }
}
