/*
 * Handles the server's reply to a media URL request and turns it into a local file name. On code
 * 200, onResponse reads the JSON body, takes a "path" from its "data" array and hands it to
 * handleUrl. Any other code, a missing body, a parse or read failure, or a transport error in
 * onFailure ends in listener.prepareRequest. handleUrl records the name on download.media and
 * rewrites the cached key map to the "fcbh" file. It then either completes the download or hands
 * it on, depending on listener.kind.
 */
package app.media2;

import app.reader.AudioFileHandler;

import app.captions.ResourceEntry;
import app.feed.TaggedCallback;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ScriptureReference;
import app.util3.StringUtils;

import com.bririvan.zh.tov.bible.AppApplication;

import app.json.JsonArray;
import app.json.JsonObject;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.download.DownloadTask;

/**
 * Receives the server's reply to a media URL request, stores the returned
 * path in the book/paths cache and passes the download on to the listener.
 */
public final class UrlCallback implements Callback {
  public final DownloadTask download;
  public final BookDocument library;
  public final ScriptureReference filter;
  public final AudioDownloadManager		downloader;
  public final TaggedCallback		listener;
  public final int						verse;
  public final String 					bookId;
  public final String 					chapterId;

  public UrlCallback(AudioDownloadManager aDownloader, String aBook, String aChapter, int aVerse, TaggedCallback aListener, DownloadTask aDownload, BookDocument aLibrary, ScriptureReference aFilter) {
    super();
	downloader = aDownloader;
	bookId = aBook;
	chapterId = aChapter;
	verse = aVerse;
	listener = aListener;
	download = aDownload;
	library = aLibrary;
	filter = aFilter;
  }

  public final void handleUrl(String aPath) {
    int pos;

  	String url = StringUtils.lastPathSegment(aPath);
  	
  	// remove query parameters if any
  	if ((pos = url.indexOf("?")) >= 0) {
  		url = url.substring(0, pos);
  	}
  	
    // update book/paths cache
  	AppApplication global = (AppApplication)downloader.context.getApplicationContext();
  	TaggedCallback cache = (global != null ? global.lifecycle : null);
  	// fileName gets the trimmed name, while description keeps the full path as received.
  	download.media.fileName=url;
  	download.media.description=aPath;
	BookModel dao = download.model;

	// make key and store in map
	cache.loadCache();
	String key = TaggedCallback.buildTaggedKey(dao, library, filter);
	HashMap map = (HashMap) cache.host;
	// The value is "bookId|url", with an empty book part when bookId is blank. A null bookId and
	// "x.mp3" give "|x.mp3".
	map.put(key, (!StringUtils.isNotBlank(bookId) ? "" : bookId) + "|" + url);

	if ((HashMap) cache.host != null) {
		// Mode 0 opens the file private and truncated, so each call rewrites the whole map, one
		// "key\tvalue" line per entry.
		try (FileOutputStream f = ((AppApplication) cache.payload).openFileOutput("fcbh", 0)) {
			for (Map.Entry next : (Set<Map.Entry>) ((HashMap) cache.host).entrySet()) {
				f.write(((String) next.getKey()+"\t"+(String) next.getValue()+"\n").getBytes());
			}
			f.close();
		}
		catch	(Exception e) {
		}
	}

    Log.i("AB-Media", "Retrieved download URL from server: "+AudioDownloadManager.buildKey(download));
    
    // Kind 9 hands the item on; every other kind looks for the file on disk.
    switch(listener.kind) {
		default: {
	    	AudioDownloadManager loader = (AudioDownloadManager)listener.host;
			ResourceEntry bookInfo = loader.getDownloadInfo(download);
		    MediaItem2 mediaItem = new MediaItem2(download.document, bookInfo, download.media);
		    String compoundUrl = loader.resolver.findMediaFile(mediaItem, null);
		    // The database is written only when a file was found and the media item is not yet
		    // enabled.
		    if (StringUtils.isNotBlank(compoundUrl) && !mediaItem.enabled) {
		      // Store in database
		      ScriptureReference req = AudioDownloadManager.buildRequestInfo(download);
		      download.media.mimeType=compoundUrl;
		      loader.saveToDatabase(download.media, req);
		      mediaItem.enabled = true;
		    }
			download.media.mimeType=compoundUrl;
			// mimeType is set even when compoundUrl is blank, and selected is true only for a
			// non-blank path.
			download.media.selected=StringUtils.isNotBlank(compoundUrl);
			// A found file completes this download with status 3, reports it through onReadingChanged
			// and starts the next one; otherwise the URL is fetched again for listener.payload.
			if (download.media.selected) {
				download.status=3;
				loader.removeDownload(download);
				
				if (loader.listener != null) {
					loader.runOnMainThread(new ResultDispatcher(loader.listener, download, 1));
				}
				loader.processNextDownload();
				break;
			}
			
	      loader.fetchDownloadUrl((DownloadTask)listener.payload);
			break;
		}
		case 9:
			((TaggedCallback)listener.host).processItem((MediaItem2)listener.payload);
			break;
    }
  }
  @Override
  public final void onFailure(Call call2, Throwable t) {
    Log.e("AB-Media", "Error retrieving URL for '"+bookId+":"+chapterId+" "+verse+"' from server. Error: "+t.getMessage());
    // Unlike onResponse, this path checks listener for null before handing the download back.
    if (listener != null) {
      listener.prepareRequest(download);
    }
  }
  @Override
  public final void onResponse(Call call, Response response) {
    ScriptureReference currentTarget = download.reference;
    switch (response.code()) {
      case 200:
// Try-with-resources closes the body on every exit: each break read, the return after handleUrl
// and the IOException path.
read:	try (ResponseBody body = (ResponseBody)response.body()) {

	      if (body == null) {
	        Log.e("AB-Media", "Response body is null");
			// break read leaves the try block and falls through to prepareRequest below.
			break read;
	      }
	
		    String bodyRead = body.string();
		    AudioFileHandler p = new AudioFileHandler();
		    JsonObject jsonObj = p.parse(bodyRead);
		    if ((jsonObj == null)) {
		      Log.e("AB-Media", "Failed to parse JSON");
		      break read;
		    }

	      String url = null;
	      // Grab first audio URL from "data" array
	      Object dataObj = jsonObj.map.get("data");

	      JsonArray dataArr = (dataObj instanceof JsonArray ? (JsonArray)dataObj : null);
	      if ((dataArr==null) || dataArr.isEmpty()) {
	        Log.e("AB-Media", "Failed to get 'data' array of elements in JSON");
	        break read;
	      }

		// with several elements, only the one starting at the requested verse is taken
		boolean strongMatch = ((dataArr.size() > 1) && (currentTarget != null) && currentTarget.hasStartVerse());
		JsonObject jsonElement;
		Object dataElement;
		String path;
		
		for (int i=0;i<dataArr.size();i++) {
			jsonElement = null;
			
			if (i >= 0 && i < dataArr.size()) {
				dataElement = dataArr.get(i);
				if (dataElement instanceof JsonObject) {
					jsonElement = (JsonObject)dataElement;
				}
			}
			// Elements that are not JSON objects are skipped.
			if (jsonElement == null) {
				continue;
			}
			//Grab "path" property from data node
			path = StringUtils.normalizePathSeparators(jsonElement.get("path"));
			// Blank paths are skipped. With a strong match and a start verse of 5, an element with
			// verse_start "1" is skipped and one with "5" is taken. A single-element array takes
			// its path whatever its verse.
			if (StringUtils.isBlank(path) || (strongMatch && StringUtils.parseIntSafe(jsonElement.get("verse_start")) != currentTarget.startVerse())) {
				continue;
			}
			url = path;
			break;
		}

	    if (StringUtils.isBlank(url)) {
	      Log.e("AB-Media", "Failed to get 'path' property of element in JSON");
	      break read;
	    }
	    // The return keeps a found URL from reaching the prepareRequest call that follows the try.
	    handleUrl(url);
	    return;
      } catch (IOException e) {
        Log.e("AB-Media", "Exception while getting body as string: " + e.getMessage());
        Log.e("AB-Media", Log.getStackTraceString(e));
      }
      listener.prepareRequest(download);
      break;
      
    // A 403 is handled like any other non-200 code; only the log message differs.
    case 403:
      Log.e("AB-Media", "Permission denied for '"+bookId+":"+chapterId+" "+verse+"' from server.");
      listener.prepareRequest(download);
      break;

	default:
        Log.e("AB-Media", "Error retrieving URL for '"+bookId+":"+chapterId+" "+verse+"' from server.");
        listener.prepareRequest(download);
    	break;
    }
  }
}
