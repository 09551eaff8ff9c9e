/*
 * Loads the reader's library on a background thread at startup, then either opens the next screen
 * or shows the load error. onPreExecute records a start time when the activity asks for a minimum
 * delay. doInBackground loads the library unless content is already playable; the intro activity
 * always loads, with indexing on. onPostExecute pads the run up to the minimum delay and calls
 * openNextScreen, or shows the error in a confirm dialog.
 */
package app.main;

import android.os.AsyncTask;
import android.text.format.Time;

import com.bririvan.zh.tov.bible.AppIntroActivity;

import app.reader2.ReaderSession;
import app.util3.StringUtils;

/**
 * The Class StartupTask.
 */
public final class StartupTask extends AsyncTask<Void, Integer, Void> {

	/** The owner activity. */
	public final BaseReaderActivity activity;

	/** The result error message. */
	public String errorMessage = "";

	/** if processing completed successfully. */
	public boolean proceed = true;

	/** The time the processing started. */
	public long startTime = 0L;

	/**
	 * Constructor.
	 *
	 * @param owner the activity
	 */
	public StartupTask(BaseReaderActivity owner) {
		activity = owner;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	public final Void doInBackground(Void... params) {
		final BaseReaderActivity activity = this.activity;
		final ReaderSession state = activity.getState();
		// Content that is already playable skips the load, except in the intro activity, which
		// always loads.
		boolean skipLoad = state.hasPlayableContent();
		final boolean indexing = (activity instanceof AppIntroActivity);
		if ((indexing) || (!skipLoad))
			proceed = activity.getController().loadLibrary(indexing);
		else
			proceed = true;
		if (!proceed) {
			final DataManager controller = activity.getController();
			// When the data manager has no message of its own, the file manager's last error is
			// used, so the dialog still has text to show.
			if (StringUtils.isBlank(controller.lastError))
				controller.lastError = controller.getFileManager().lastError;
			errorMessage = controller.lastError;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	public final void onPostExecute(Void result) {
		super.onPostExecute(result);
		final BaseReaderActivity activity = this.activity;
		if (proceed) {
			// With the default delay of 0 the wait is skipped entirely.
			if (activity.getMinimumDelay() > 0) {
				try {
					final Time now = new Time();
					now.setToNow();
					final long endTime = now.toMillis(false);
					final long elapsed = endTime - startTime;
					final long minimum = activity.getMinimumDelay();
					// A 2000 ms minimum with 1500 ms elapsed sleeps 500 ms; once past the minimum
					// the wait is not positive and nothing sleeps. The sleep runs on the UI
					// thread.
					final long wait = minimum - elapsed;
					if (wait > 0)
						Thread.sleep(wait);
				} catch (InterruptedException exception) {
					exception.printStackTrace();
				}
			}
			activity.openNextScreen();
		}
		else {
			// errorMessage holds the data manager's last error as read in doInBackground.
			activity.showConfirm("Reader", errorMessage, null);
		}
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	public final void onPreExecute() {
		super.onPreExecute();
		if (activity.getMinimumDelay() > 0) {
			final Time now = new Time();
			now.setToNow();
			// startTime stays 0 when no delay is wanted; onPostExecute reads it only when the
			// delay is positive.
			startTime = now.toMillis(false);
		}
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
	 */
	@Override
	public final void onProgressUpdate(Integer... values) {
	}
}
