/*
 * Looks for external audio for the library's timing items, preparing a folder scan when needed.
 * doInBackground walks the overlays and asks host.findMediaFile for each item that has a primary
 * file name. At the first item with no file found, it may fill the FileManager's usedFolders with
 * every audio folder on the storage volumes, then stops.
 */
package app.media2;

import app.reader.MediaQuizManager;

import app.captions.ResourceEntry;
import app.network.AppUtils;
import app.network.StatusEntry;
import app.reader2.BookDocument;
import app.reader2.PlaybackState;
import app.reader2.ReaderSession;
import app.ui4.FileManager;
import app.util3.StringUtils;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

/**
 * This task is to scan audio folder and get ready for use w/ external audio files.
 */
public final class FolderScanTask extends AsyncTask<Void, Void, Void> {
	public MediaQuizManager		host;
	public BookDocument			library;
	public ReaderSession			settings;
	
	@Override
	public final Void doInBackground(Void...aParams) {
		// Grab timing items
		ArrayList timingItems = (ArrayList) library.getOverlays();
		PlaybackState item;
		ResourceEntry bookInfo;
		MediaItem2 mediaItem;
		FileManager audioMgr;
		
		for (Object next : timingItems) {
			item = (PlaybackState) next;
			// Items whose primary timing has no file name can't be searched for, so they are
			// passed over.
			if (!StringUtils.isNotBlank(item.getPrimaryTiming().fileName)) continue;
			
			bookInfo = settings.findBook(item.getPrimaryTiming());
			mediaItem = new MediaItem2(library, bookInfo, item.getPrimaryTiming(), null);
			if (StringUtils.isBlank(host.findMediaFile(mediaItem, null))) {
				audioMgr = (FileManager)host.source;
				// The scan runs only when "audio-search-all" is on and usedFolders is still null,
				// so once it is filled later runs skip it.
				if (((ReaderSession) audioMgr.config).readerSettings.getSettings().getBoolean("audio-search-all") && audioMgr.usedFolders==null) {
					// collect every folder that holds audio on the storage roots
					ArrayList folders = new ArrayList<>();
					for (Object root : AppUtils.listStorageVolumes()) {
						AppUtils.findAudioFolders(((StatusEntry) root).label, folders);
					}
					audioMgr.usedFolders = folders;
					Log.i("AB-FileManager", "Found folders containing audio: " + audioMgr.usedFolders.size());
				}
				// The loop ends at the first missing file, whether or not a scan ran; if every
				// file is found, nothing is scanned.
				break;
			}
		}
		
		return null;
	}
}
