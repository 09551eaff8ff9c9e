/*
 * Covers several unrelated jobs, and the five Object fields change type depending on which
 * constructor built the instance. With a reader session and a file manager, it loads a chapter
 * from a compressed local file or requests it from the remote passage API. With an activity and
 * settings, it builds share intents and creates its file manager lazily. With a map and a set, it
 * groups response callbacks by key. With a URL, directory, queue and downloader, it is the
 * Retrofit callback that saves one feed image and then continues the queue. Callers must only use
 * the methods that match the constructor they used, because every cast depends on it.
 */
package app.feed;

import app.books.export.PlatformChapterCallback;
import app.feed2.ImageUrls;
import app.markup.PageParser;
import app.network.AppUtils;
import app.network2.ApiRequestBuilder;
import app.network2.ResponseCallback;
import app.reader2.BibleBooks;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.settings.SettingsProvider;
import app.ui4.FileManager;
import app.ui5.BackgroundTrackingTextView;
import app.util3.StringUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class ChapterShareManager implements Callback
{
    public Object source;
    public Object cache;
    public Object context;
    public Object listeners;
    public Object holder;

    public ChapterShareManager(LinearLayout service, View queue, LinearLayout db)
    {
        this.source = service;
        this.cache = queue;
        this.context = db;
    }
    
    /**
     * Adds a space-separated verse range, skipping start values of zero or less. For example, with
     * builder "3", (5,7) gives "3 5-7", and (9,9) then gives "3 5-7 9".
     */
    public static void appendRange(StringBuilder builder, int start, int end)
    {
        if (start > 0)
        {
            if (builder.length() > 0)
            {
                builder.append(" ");
            }
            
            builder.append(start);
            
            if (end > start)
            {
                builder.append("-");
                builder.append(end);
            }
        }
    }

    /**
     * Deletes children before their directory, which must be empty to be removed. A failed child
     * clears the result but does not stop its siblings from being deleted. Null or missing files
     * return true.
     */
    public static boolean deleteRecursively(File file)
    {
        boolean ok = true;

        if (file != null && file.exists())
        {
            if (file.isDirectory())
            {
                File[] children = file.listFiles();

                if (children != null)
                {
                    for (File child : children)
                    {
                        if (!deleteRecursively(child))
                        {
                            ok = false;
                        }
                    }
                }
            }

            if (!file.delete())
            {
                ok = false;
            }
        }

        return ok;
    }
    
    /**
     * With book id 1, page label GEN and level 3, the key is "1|GEN.3". loadChapter logs this key
     * and passes it to the platform callback.
     */
    public static String cacheKey(BookDocument document, BookModel model, Section section)
    {
        return model.getBookId() + "|" + document.pageLabel + "." + section.level;
    }
    
    /**
     * Only visible children are searched, so a hidden group hides every button inside it, even a
     * visible one. The search descends into nested groups.
     */
    public static boolean hasVisibleButton(ViewGroup db)
    {
        for (int t = 0; t < db.getChildCount(); t++)
        {
            View child = db.getChildAt(t);
            
            if (child.getVisibility() == View.VISIBLE)
            {
                if (child instanceof ImageButton || child instanceof BackgroundTrackingTextView)
                {
                    return true;
                }
                
                if (child instanceof ViewGroup && hasVisibleButton((ViewGroup) child))
                {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * A blank title is replaced by the page label with ".yvr" appended, which matches the
     * extension buildFilePath uses.
     */
    public static void ensureFileName(BookDocument document)
    {
        if (StringUtils.isBlank(document.title))
        {
            document.title = TextFormat.appendAll(new StringBuilder(), document.pageLabel, ".yvr");
        }
    }
    
    /**
     * The source field holds a comma-separated address list in this role. The extra is only set
     * when the split gives at least one entry.
     */
    public void putEmailExtra(Intent intent)
    {
        if (StringUtils.isNotBlank((String) this.source))
        {
            ArrayList<String> list = StringUtils.splitOn((String) this.source, ',', false);

            if (!list.isEmpty())
            {
                intent.putExtra(Intent.EXTRA_EMAIL, (String[]) list.toArray((String[]) new String[0]));
            }
        }
    }
    
    /**
     * Callbacks are grouped by key, so several requests for the same key share one list. The
     * methods synchronize on this instance because callers can register while another thread takes
     * the list.
     */
    public synchronized void addListener(String feedListener, ResponseCallback key)
    {
        List<ResponseCallback> listener = ((HashMap<String, List<ResponseCallback>>) this.listeners).get(feedListener);

        if (listener == null)
        {
            listener = new ArrayList<>();
            ((HashMap<String, List<ResponseCallback>>) this.listeners).put(feedListener, listener);
        }

        listener.add(key);
    }

    public synchronized void unmark(String key)
    {
        ((HashSet<String>) this.holder).remove(key);
    }

    /**
     * Removes and returns every callback for the key, or null if none was registered. It also
     * clears the key from the holder set so a later request can mark it again.
     */
    public synchronized List<ResponseCallback> takeListeners(String source)
    {
        List<ResponseCallback> result = ((HashMap<String, List<ResponseCallback>>) this.listeners).remove(source);
        unmark(source);
        return result;
    }
    
    /**
     * Returns an empty string if any argument is missing or the chapter directory cannot be built.
     * loadChapter then finds no file and goes to the network.
     */
    public String buildFilePath(BookDocument document, BookModel model, Section section)
    {
        String fileName, chapterUrl = buildChapterUrl(model);
    
        if (document != null && section != null && StringUtils.isNotBlank(chapterUrl))
        {
            fileName = document.pageLabel + "-";

            String sectionLevel = Integer.toString(section.level);
            
            // Pad the chapter number to three digits
            while (sectionLevel.length() < 3)
            {
                // Level 3 becomes "003" and level 12 becomes "012", so GEN chapter 3 is stored as
                // "GEN-003.yvr". Levels with three or more digits are left unchanged.
                sectionLevel = "0" + sectionLevel;
            }
            
            fileName += sectionLevel;
            fileName += ".yvr";
            
            return AppUtils.joinPath(chapterUrl, fileName);
        }
    
        return "";
    }
    
    /**
     * In the sharing role, the listeners field starts null and is filled on first use with a file
     * manager built from the activity and settings.
     */
    public FileManager getStorage()
    {
        if ((FileManager) this.listeners == null)
        {
            this.listeners = new FileManager((Context) this.context, (SettingsProvider) this.holder);
        }
        
        return (FileManager) this.listeners;
    }
    
    /**
     * The builder is created once and kept in the context field. Its entries field is reloaded
     * from the session host on every call, so a changed host is used by the next request.
     * loadChapter later passes entries to the auth headers.
     */
    public ApiRequestBuilder createConfig()
    {
        if ((ApiRequestBuilder) this.context == null)
        {
            this.context = new ApiRequestBuilder(0);
        }
        
        ((ApiRequestBuilder) this.context).entries = (String) ((ReaderSession) this.source).getCache().host;
        CallbackAdapter adapter = new CallbackAdapter(9);
        ((ApiRequestBuilder) this.context).notes = adapter.decryptString("lodWH1rt4LQBf7wTm+0dhh7GdN/3K88Xd3xLOyWA8yKS8+pGlqJUuarOsCrEL6cstT2dpHNge/Q=");
        ((ApiRequestBuilder) this.context).highlights = adapter.decryptString("5xMTcmSYLSrYPlxgXG4uMr7LYzlYjCn89x8ORHqkq8vPA0NjeSHvVA==");
        ((ApiRequestBuilder) this.context).clientSecret = adapter.decryptString("ow+rbDvsLChV352HBg1YV7CA7lf38e0/Qx2jyx/aj3sICx7bGxRDRYdxkaK01DquzXjrA8RW97Y8EiqliHfNIFA4ppIdQKi8");
        
        return (ApiRequestBuilder) this.context;
    }
    
    /**
     * The chapter directory sits under the app files directory in a per-bible folder named after
     * activeSection. An empty result tells callers that no storage is available.
     */
    public String buildChapterUrl(BookModel reader)
    {
        String filesDir = ((FileManager) this.cache).getFilesDirPath();
        
        if (reader != null && StringUtils.isNotBlank(filesDir))
        {
            return AppUtils.buildPath(filesDir, "youversion", "bible-" + reader.activeSection);
        }
        
        return "";
    }
    
    public void grantUriToApps(Intent intent, Uri uri)
    {
        // setFlags replaces any flags already on the intent. The loop then grants read access on
        // the URI to each activity that can handle the intent.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Context context = (Context) this.context;
        List<ResolveInfo> resolvedApps = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    
        Iterator<ResolveInfo> ii = resolvedApps.iterator();
        
        while (ii.hasNext())
        {
            ResolveInfo resolvedApp = ii.next();
            context.grantUriPermission(resolvedApp.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
    
    /**
     * Reports failure through the callback when the chapter cannot be served. Otherwise it tries
     * the cached file first and falls back to the network.
     */
    public void loadChapter(BookModel model, BookDocument document, Section section, ResponseCallback callback)
    {
        if (!isConfigured(document, model, section))
        {
            callback.onResponseError("YouVersion is not configured for this chapter.");
            return;
        }
        
        String filePath = buildFilePath(document, model, section);
        boolean isOffline = false;
        
        if (AppUtils.fileExists(filePath))
        {
            try (InputStream stream = new FileInputStream(filePath))
            {
                List<String> compressedLines = null;
                // The file is read as a compressed stream and split into lines. The section is
                // only parsed, and marked offline, when at least one line comes back.
                String contentString = FileManager.readCompressedStream(stream);
                
                if (contentString != null)
                {
                    compressedLines = StringUtils.splitLines(contentString);
                }
                
                if (compressedLines != null && !compressedLines.isEmpty())
                {
                    section.reset();
                    PageParser parser = new PageParser((ReaderSession) this.source);
                    section.reset();
                    parser.parse(compressedLines, document, section);
                    isOffline = true;
                }
            }
            catch (IOException ignored) {}
        }
        
        if (isOffline)
        {
            // "CACHED" tells the caller that the section was filled from disk and no request was
            // made.
            callback.onResponseSuccess("CACHED");
        }
        else
        {
            String cacheKey = cacheKey(document, model, section);
            android.util.Log.i("AB-Platform", "Requesting chapter from Platform: " + cacheKey);
            
            ApiRequestBuilder config = createConfig();
            int bookId = model.activeSection;
            String bookCode = document.pageLabel;
            int chapter = section.level;
            // Chapter 0 stands for the book introduction and gets an ID built from the book code
            // and ".INTRO". Positive chapters are built by the helper from the chapter, the book
            // code and ".".
            String passageId = (chapter > 0) ? androidx.concurrent.futures.a_2.f(chapter, bookCode, ".") : TextFormat.concat(bookCode, ".INTRO");
    
            PlatformChapterCallback platformCallback = new PlatformChapterCallback(this, cacheKey, config, section, model, document, callback);
    
            // The response goes to the platform callback wrapped in an adapter, and that callback
            // receives this manager, the cache key and the caller's callback.
            ApiRequestBuilder.apiService().getPassage(bookId, passageId, "html", true, true, ApiRequestBuilder.authHeaders((String) config.entries)).enqueue(new CallbackAdapter(11, platformCallback));
        }
    }

    /**
     * A failed download is logged and the queue goes on, so one bad image does not stop the rest.
     */
    @Override
    public void onFailure(Call call, Throwable t)
    {
        Log.e("AB-FeedManager", "Feed item image download error: " + t.getMessage());
        ((FeedManager) this.listeners).downloadNextImage((ArrayList) this.context, (String) this.cache, (DispatchRunnable) this.holder);
    }

    @Override
    public void onResponse(Call call, Response response)
    {
        String destDir = (String) this.cache;
        FeedManager downloader = (FeedManager) this.listeners;
        
        if (response.isSuccessful() && response.body() != null)
        {
            ResponseBody body = (ResponseBody) response.body();
            String url = (String) this.source;
            AppUtils.createDirectory(destDir);
            
            String contentType = null;
            
            if (body.contentType() != null)
            {
                contentType = body.contentType().toString();
            }
            
            String cacheName = ImageUrls.cacheName(url);
            
            // An extension is added only when the URL's cleaned path has none. The content type
            // chooses it, and "img" is used when no image type is known.
            if (StringUtils.isNotBlank(cacheName) && !StringUtils.isNotBlank(StringUtils.getExtension(ImageUrls.cleanUrl(url))))
            {
                String ext = "img";
                
                if (StringUtils.isNotBlank(contentType))
                {
                    String lowerContentType = contentType.toLowerCase(Locale.ROOT);
                    
                    if (lowerContentType.startsWith("image/"))
                    {
                        if (lowerContentType.startsWith("image/jpeg") || lowerContentType.startsWith("image/jpg"))
                        {
                            ext = "jpg";
                        }
                        else if (lowerContentType.startsWith("image/png"))
                        {
                            ext = "png";
                        }
                        else if (lowerContentType.startsWith("image/gif"))
                        {
                            ext = "gif";
                        }
                        else if (lowerContentType.startsWith("image/webp"))
                        {
                            ext = "webp";
                        }
                        else if (lowerContentType.startsWith("image/svg+xml"))
                        {
                            ext = "svg";
                        }
                        else
                        {
                            // Unknown image subtypes are kept after removing unusual characters.
                            // For example, "image/avif" gives "avif" and "image/x-icon" gives
                            // "x-icon".
                            String guessedExt = lowerContentType.substring("image/".length()).replaceAll("[^a-z0-9.+-]", "");
                            
                            if (!StringUtils.isBlank(guessedExt))
                            {
                                ext = guessedExt;
                            }
                        }
                    }
                }
                
                cacheName = TextFormat.concat(cacheName, ".", ext);
            }
            
            File outputFile = new File(destDir, cacheName);
            
            try (InputStream is = body.byteStream();
                 OutputStream os = new FileOutputStream(outputFile))
            {
                // Copies the body in 8 KB chunks until read returns -1.
                byte[] buffer = new byte[8192];
                int bytesRead;
                
                while ((bytesRead = is.read(buffer)) != -1)
                {
                    os.write(buffer, 0, bytesRead);
                }
                
                Log.i("AB-FeedManager", "Feed item image downloaded: " + outputFile.getName());
            }
            catch (IOException e)
            {
                Log.e("AB-FeedManager", "Failed to write feed item image: " + e.getMessage());
                // A partial file is removed after a write error so that a truncated image is not
                // left in the cache.
                outputFile.delete();
            }
        }
        else
        {
            Log.e("AB-FeedManager", "Feed item image download failed: HTTP " + response.code());
        }
        
        // Runs after success and after failure alike, so the queue always moves on to its next
        // item.
        downloader.downloadNextImage((ArrayList) this.context, destDir, (DispatchRunnable) this.holder);
    }
    
    public void shareFile(String intentTitle, String fileContents, String fileName)
    {
        Context context = getStorage().context;
        
        // Uses external cache storage when it exists and the internal cache directory otherwise.
        File fileDir = context.getExternalCacheDir();
        
        if (fileDir == null)
        {
            fileDir = context.getCacheDir();
        }
        
        String tempFilePath = AppUtils.joinPath(fileDir.getAbsolutePath(), fileName);
        AppUtils.writeStringToFile(fileContents, tempFilePath);
        
        // Nothing is shared if the temporary file could not be written.
        if (AppUtils.fileExists(tempFilePath))
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            
            putEmailExtra(intent);
            
            String subject = "";
            
            // In this role, the cache field holds an optional subject. If it is blank, the
            // settings default is used instead.
            if (StringUtils.isNotBlank((String) this.cache))
            {
                subject = (String) this.cache;
            }
            else
            {
                subject = ((SettingsProvider) this.holder).getDefaultValue();
            }
            
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            
            File tempFile = new File(tempFilePath);
            Uri contentUri = getStorage().getFileUri(tempFile);
            
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Read access is granted for the intent and again for the chooser, so whichever app
            // the user picks can open the URI.
            grantUriToApps(intent, contentUri);
            
            Intent shareWith = Intent.createChooser(intent, intentTitle);
            grantUriToApps(shareWith, contentUri);
            
            // Request code 902 marks a file share, and shareText uses 901.
            startIntent(shareWith, 902);
        }
    }
    
    /**
     * The caller chooses the MIME type and the request code. The text extra is only added when it
     * is not blank.
     */
    public void shareStream(String intentTitle, Uri contentUri, String optionalText, String mimeType, int requestCode)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        
        if (StringUtils.isNotBlank(optionalText))
        {
            intent.putExtra(Intent.EXTRA_TEXT, optionalText);
        }
    
        intent.setType(mimeType);
        grantUriToApps(intent, contentUri);
        
        Intent shareWith = Intent.createChooser(intent, intentTitle);
        grantUriToApps(shareWith, contentUri);
    
        startIntent(shareWith, requestCode);
    }

    public void shareText(String intentTitle, String fileContents)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, fileContents);
        
        putEmailExtra(intent);
        
        String subject = "";
        
        if (StringUtils.isNotBlank((String) this.cache))
        {
            subject = (String) this.cache;
        }
        else
        {
            subject = ((SettingsProvider) this.holder).getDefaultValue();
        }
        
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        
        Intent shareWith = Intent.createChooser(intent, intentTitle);
    
        startIntent(shareWith, 901);
    }

    /**
     * All of these must hold: every argument is present, the model is paginated, the session cache
     * has a host, and the page label is a canonical book.
     */
    public boolean isConfigured(BookDocument document, BookModel model, Section section)
    {
        return model != null && document != null && section != null && model.isPaginated() && StringUtils.isNotBlank((String) ((ReaderSession) this.source).getCache().host) && BibleBooks.isCanonical(document.pageLabel);
    }
    
    /**
     * Does nothing when there is no context. An Activity starts the intent for a result with the
     * request code. Any other context starts it without one, so the code is dropped.
     */
    public void startIntent(Intent intent, int requestCode)
    {
        Context context = (Context) this.context;
        
        if (context != null)
        {
            if (context instanceof Activity)
            {
                ((Activity) context).startActivityForResult(intent, requestCode);
            }
            else
            {
                context.startActivity(intent);
            }
        }
    }
    
    /**
     * Sharing role. The file manager is built later by getStorage.
     */
    public ChapterShareManager(FragmentActivity activity, SettingsProvider settings)
    {
        this.listeners = null;
        this.context = activity;
        this.holder = settings;
    }

    public ChapterShareManager() {}

    /** Retrofit callback role: one feed image to save into destDir, then the rest of the queue. */
    public ChapterShareManager(String url, String destDir, ArrayList queue, FeedManager downloader, DispatchRunnable onComplete)
    {
        this.source = url;
        this.cache = destDir;
        this.context = queue;
        this.listeners = downloader;
        this.holder = onComplete;
    }
}
