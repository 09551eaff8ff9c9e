package app.media2;

import app.captions.DialogButton;
import app.feed.BackgroundTask;
import app.feed.CallbackAdapter;
import app.ui.MessageDialogListener;
import app.util3.BookEntry;

import android.util.Log;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Receives the download response and posts its body to a background task.
 * Also cancels the download when the dialog's cancel button is pressed.
 */
public final class DownloadCallback implements Callback, MessageDialogListener {
  public final BookEntry   					download;
  public final AudioDownloadManager 			service;

  public DownloadCallback(AudioDownloadManager svc, BookEntry dn) {
    super();
	service = svc;
	download = dn;
  }
  @Override
  public void onButtonClicked(DialogButton aButton) {
    // Only CANCEL acts: status 5 is set before the entry is removed, and the listener hears it
    // through onPlanShared on the main thread.
    if (aButton == DialogButton.CANCEL) {
        Log.i("AB-Media", "Cancel download: " + AudioDownloadManager.buildKey(download));
        download.status = 5;
        service.removeDownload(download);
        ItemActionListener listener = service.listener;
        if (listener != null) {
            service.runOnMainThread(new TaskDispatcher(listener, download, 1));
        }
    }
  }
  @Override
  public void onCheckboxChanged(boolean aChecked) {
    // do nothing
  }
  @Override
  public void onFailure(Call call, Throwable t) {
	// A transport failure stores the throwable's message on the entry and sets retryDelay before
	// onDownloadFailed runs.
	download.errorMessage=t.getMessage();
	if (download.retryDelay <= 0) download.retryDelay = 1000;
	else download.retryDelay *= 2;
	service.onDownloadFailed(download);
  }
  @Override
  public void onResponse(Call call, Response response) {
    ResponseBody body = (ResponseBody)response.body();
    boolean success = response.isSuccessful();
    // The status is checked before the body, so an error reply never reaches the background task.
    if (!success) {
      Log.e("AB-Media", "Server returned error: "+response.code());
      service.onDownloadFailed(download);
      return;
    }
    if (body == null) {
      Log.e("AB-Media", "Server returned empty body");
      service.onDownloadFailed(download);
      return;
    }
    
    // The body is not read or closed here; it goes with the entry to a BackgroundTask posted on
    // service.workerHandler.
    CallbackAdapter task = new CallbackAdapter(19, this);
    service.workerHandler.post(new BackgroundTask(this, body, download, task, 1));
  }
}
