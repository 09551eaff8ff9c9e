package app.main;

import android.app.DownloadManager;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bririvan.zh.tov.bible.AppApplication;

import java.util.concurrent.TimeUnit;

import org.renvaren.app.android.scripture.analytics.TrackScreenWorker;

import app.captions.MediaItem2;
import app.captions.ResourceEntry;
import app.captions.SettingsHolder;
import app.reader2.BookDocument;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.ui4.BaseActivity;
import app.util3.StringUtils;

/**
 * The Class BaseReaderActivity.
 */
public abstract class BaseReaderActivity extends BaseActivity {

	/** The application settings and state. */
	public ReaderSession state;

	/** The download manager. */
	public DownloadManager downloadManager = null;

	/** The work manager. */
	public final WorkManager workManager = WorkManager.getInstance();

	/**
	 * Gets the preferences.
	 *
	 * @return the preferences
	 */
	@Override
	public final SharedPreferences getPreferences() {
		final AppApplication application = (AppApplication)getApplicationContext();
		// Returns null when no application context is available.
		return application != null ? application.getSharedPrefs() : null;
	}

	/**
	 * Gets the controller.
	 *
	 * @return the data manager
	 */
	public final DataManager getController() {
		return ((AppApplication)getApplicationContext()).getSpeechHelper();
	}

	/**
	 * Gets the helper.
	 *
	 * @return the helper
	 */
	public final SettingsHolder getHelper() {
		final AppApplication application = (AppApplication)getApplicationContext();
		// Created lazily once and kept on the application, so every activity shares it.
		if (application.cacheHolder == null)
			application.cacheHolder = new SettingsHolder(1);
		return application.cacheHolder;
	}

	/**
	 * Gets the state.
	 *
	 * @return the state
	 */
	public final ReaderSession getState() {
		// Taken from the application's shared state on first access. It is also assigned to
		// appState, so both fields refer to one object.
		if (state == null) {
			state = ((AppApplication)getApplicationContext()).sharedState;
			appState = state;
		}
		return state;
	}

	/**
	 * Gets the minimum delay.
	 * 
	 * Used for delays to any main error messages to the user.
	 *
	 * @return the minimum delay in milliseconds
	 */
	public long getMinimumDelay() {
		// Zero means StartupTask neither records a start time nor waits. Subclasses return a
		// positive value to enforce a minimum time.
		return 0L;
	}

	/**
	 * Checks if is feature enabled.
	 *
	 * @param key the key
	 * @return if feature enabled
	 */
	public final boolean isFeatureEnabled(String key) {
		return getState().readerSettings.getSettings().getBoolean(key);
	}

	/**
	 * Checks if is loaded.
	 *
	 * @return if is loaded
	 */
	public final boolean isLoaded() {
		return getState().hasPlayableContent();
	}

	/**
	 * Open the next screen.
	 */
	public abstract void openNextScreen();

	/**
	 * Track screen view.
	 *
	 * @param page the page
	 * @param chapter the chapter
	 */
	public final void trackScreenView(BookDocument page, Section chapter) {
		Data eventData = null;
		// Nothing is queued when analytics is disabled.
		if (getState().readerSettings.analytics.enabled) {
			final BookModel book = getState().getBookModel(page);
			final Data.Builder builder = new Data.Builder();
			String bookCol = "";
			String bookId = "";
			String bookAbbr = "";
			String chapterId = "";
			String damId = "";
			builder.putString("screenName", page.pageLabel);
			if (book != null) {
				bookCol = book.getBookId();
				bookId = page.pageLabel;
				bookAbbr = page.separator;
				chapterId = (chapter != null ? Integer.toString(chapter.level) : "");
				builder.putString("bookCol", bookCol).putString("bookId", bookId).putString("bookAbbrev", bookAbbr).putString("chapter", chapterId);
			}
			// damId is "none" when the chapter has no notes. Otherwise it comes from the resource
			// thumbnail, then the primary timing code, and is "unknown" if both are blank.
			if ((chapter != null) && (chapter.hasNotes())) {
				final MediaItem2 timing = (chapter.metadata != null ? chapter.metadata.getPrimaryTiming() : null);
				final ResourceEntry resource = state.findBook(timing);
				if (resource != null)
					damId = resource.thumbnail;
				if ((StringUtils.isBlank(damId)) && (chapter.metadata != null))
					damId = (chapter.metadata.hasPrimaryLabel() ? chapter.metadata.getPrimaryTiming().extractCode() : null);
				if (StringUtils.isBlank(damId))
					damId = "unknown";
			}
			else
				damId = "none";
			builder.putString("damId", damId);
			eventData = builder.build();
			// The 5-second delay plus REPLACE on one unique name means a screen left within 5 s
			// has its pending event cancelled by the next one.
			final OneTimeWorkRequest eventRequest = new OneTimeWorkRequest.Builder(TrackScreenWorker.class).setInputData(eventData).addTag("screen-view-event").setInitialDelay(5L, TimeUnit.SECONDS).build();
			workManager.beginUniqueWork("screenevent", ExistingWorkPolicy.REPLACE, eventRequest).enqueue();
		}
	}
}
