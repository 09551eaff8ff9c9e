package app.feed;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.android.material.tabs.TabLayout;

import app.account.AccountFragment;
import app.bible.model.AccessToken;
import app.bible.model.Verse;
import app.captions.DialogButton;
import app.main.BaseReaderActivity2;
import app.main.LocalDataStore;
import app.media.AudioEngine;
import app.media.AudioEventListener;
import app.media.PlaybackHolder;
import app.media2.AudioDownloadManager;
import app.media2.DownloadCallback;
import app.media2.ItemActionListener;
import app.network.AppUtils;
import app.network.ResultCallback;
import app.network2.ApiRequestBuilder;
import app.network2.ResponseCallback;
import app.plan.PlanSetup;
import app.plan.PlanStatus;
import app.plans.PlanDetailsFragment;
import app.reader2.ScriptureReference;
import app.ui.AddUserFragment;
import app.ui.GameFragment;
import app.ui.MessageDialogListener;
import app.ui5.CompletionListener;
import app.ui5.DoneCallback;
import app.util3.BookEntry;
import app.util3.Translator;

/**
 * Several small callbacks in one class; kind says which one an instance is:
 * 2 the game host (target a GameFragment), 3 the connectivity result of the add-user form,
 * 4 the versification cache of a book (two-argument form) or the deep-link continuation of the
 * start (target the activity, second its saved state), 5 the sign-out confirmation, 7 the
 * playing-state listener of the media notification's players (16: of an image-audio page's radio
 * stream, target the ImageAudioFragment), 9 the decoder
 * of hidden strings, which is not made to work here (it gives its input back unchanged),
 * 11/12/13 the platform's passage, token and connect requests, 14 a completion passed on to the
 * wrapped listener, 19 the end of a saved download (target the DownloadCallback), 20 the
 * confirmation to stop a reading plan, 17/18 the asset lookup of the layout pages. Other kinds
 * only carry their target.
 */
public final class CallbackAdapter implements Callback, CompletionListener, MessageDialogListener, ResultCallback, AudioEventListener,
        DoneCallback {
    public final int kind;
    public Object target;
    public Object second;

    public CallbackAdapter(int kind) { this.kind = kind; }
    public CallbackAdapter(int kind, Object target) { this.kind = kind; this.target = target; }
    public CallbackAdapter(int kind, boolean flag) { this.kind = kind; }
    public CallbackAdapter(int kind, Object target, Object second, boolean flag) { this.kind = kind; this.target = target; this.second = second; }

    /** Kind 9: the decoder of hidden strings; decodes nothing and returns the text as given. */
    public final String decryptString(String text) {
        return text;
    }

    /** Kind 9 under the name DataManager calls it by (the config's hidden title and message): decryptString. */
    public final String transform(String text) {
        return decryptString(text);
    }

    /** Kind 2: a key the player pressed goes to the host's game listener (the unlock sequence). */
    public final void onKeyTyped(char key) {
        GameFragment fragment = (GameFragment) this.target;
        if (fragment.listener != null) {
            fragment.listener.onKeyTyped(key);
        }
    }

    /**
     * Kinds 17 and 18: whether the app's assets hold the file at path (target is the layout
     * fragment whose page is being written; without a context nothing is found).
     */
    public final boolean contains(String path) {
        Context context = ((Fragment) this.target).getContext();
        return context != null && AppUtils.assetExists(context, path);
    }

    /** Kind 2: the game's level is shown by the host. */
    public final void setProgress(int level) {
        ((GameFragment) this.target).setLevel(level);
    }

    /**
     * Kind 4 (two-argument form): the reference in the standard versification, or null when the
     * loaded mapping (target, keyed by the formatted reference) has no entry for it.
     */
    public final ScriptureReference toStandard(ScriptureReference reference) {
        return lookup("to:", reference);
    }

    /** Kind 4: the standard reference in this book's versification, or null when not mapped. */
    public final ScriptureReference fromStandard(ScriptureReference reference) {
        return lookup("from:", reference);
    }

    private ScriptureReference lookup(String direction, ScriptureReference reference) {
        if (!(this.target instanceof Map) || reference == null) {
            return null;
        }
        return (ScriptureReference) ((Map) this.target).get(direction + reference.format());
    }

    /** Kind 4 (activity form): once the deep link is handled, the start goes on to its first screen. */
    @Override
    public void finish() {
        BaseReaderActivity2.handleStartupDestination((BaseReaderActivity2) this.target, (Bundle) this.second);
    }

    /** Kind 19: a download saved completely ends with status 3 and the next one starts. */
    public final void onDownloadSuccess(final BookEntry task) {
        final AudioDownloadManager manager = ((DownloadCallback) this.target).service;
        task.status = 3;
        Log.i("AB-Media", "Download complete: " + task.getFileName());
        manager.removeDownload(task);
        final ItemActionListener listener = manager.listener;
        if (listener != null) {
            manager.runOnMainThread(() -> listener.onPlanDeleted(task));
        }
        manager.processNextDownload();
    }

    /**
     * Kind 7: a player that starts playing becomes the one the media notification shows and
     * controls.
     */
    @Override
    public void onAudioEvent(AudioEngine engine) {
        if (this.kind == 16) {
            // Kind 16: the radio stream of an image-audio page (target) started or stopped; its
            // play button and waveform follow the engine.
            app.reader.ImageAudioFragment fragment = (app.reader.ImageAudioFragment) this.target;
            boolean playing = engine.isPlaying();
            if (fragment.playButton != null) {
                fragment.playButton.updateState(playing ? app.media.AudioState.PLAYING : app.media.AudioState.PAUSED,
                        fragment.playButton.getImageColor());
            }
            if (fragment.waveformView != null) {
                fragment.waveformView.setActive(playing);
            }
            return;
        }
        PlaybackHolder holder = (PlaybackHolder) this.target;
        if (holder.notificationManager != null && engine.player != null && engine.player.isPlaying()
                && holder.currentMetadata != engine) {
            holder.notificationManager.setPlayer(engine.player);
            holder.currentMetadata = engine;
        }
    }

    /** Kind 14: the track is prepared; the wrapped listener hears the completion. */
    @Override
    public void onComplete() {
        ((CompletionListener) this.target).onComplete();
    }

    /**
     * Kind 3: without a connection the form is not submitted and the user is told so; with one,
     * the same form is submitted again past the check and the user is added.
     */
    @Override
    public void onResult(boolean hasInternet) {
        AddUserFragment fragment = (AddUserFragment) this.target;
        fragment.submitting = false;
        if (!hasInternet) {
            fragment.showMessageOnUi(Translator.INSTANCE.translate("Download_Check_Internet_Connection"));
            return;
        }
        fragment.internetChecked = true;
        fragment.onPageLoaded(fragment.submittedUrl);
    }

    /**
     * Kind 5: a confirmed sign-out signs the user out and switches the account page back to its
     * signed-out view.
     * Kind 20: a confirmed stop of a reading plan saves it as stopped, reschedules the reminders
     * and shows the plan as one not started: the details tab, without the settings tab.
     */
    @Override
    public void onButtonClicked(DialogButton button) {
        switch (this.kind) {
            case 5:
                if (button == DialogButton.SIGN_OUT) {
                    ((AccountFragment) this.target).checkInit().signOut();
                    ((AccountFragment) this.target).updateView();
                }
                return;
            case 20: {
                if (button != DialogButton.YES) {
                    return;
                }
                PlanDetailsFragment fragment = (PlanDetailsFragment) this.target;
                PlanSetup plan = fragment.plan;
                plan.state = PlanStatus.STOPPED;
                new LocalDataStore(fragment.getContext(), fragment.getAppApplication().appState).savePlanState(plan);
                fragment.getAppApplication().getWebCache().refresh();
                TabLayout tabs = fragment.tabLayout;
                tabs.selectTab(tabs.getTabAt(0));
                tabs.removeTabAt(2);
                return;
            }
            default:
                return;
        }
    }

    @Override
    public void onCheckboxChanged(boolean checked) {
    }

    /** Kinds 11, 12, 13: a failed request reaches the wrapped callback's onFailure. */
    @Override
    public void onFailure(Call call, Throwable t) {
        ((ResponseCallback) this.target).onFailure(ApiRequestBuilder.errorMessageOf(t));
    }

    /**
     * Kind 11 hands on the passage's html, 12 the access token, 13 the connect reply's text; an
     * unsuccessful status or a missing body goes to onResponseError.
     */
    @Override
    public void onResponse(Call call, Response response) {
        ResponseCallback callback = (ResponseCallback) this.target;
        Object body = response.body();
        switch (this.kind) {
            case 11:
                if (!response.isSuccessful() || body == null) {
                    callback.onResponseError("Request Passage Error: " + response.code());
                    return;
                }
                callback.onResponseSuccess(((Verse) body).getContent());
                return;
            case 12:
                if (!response.isSuccessful() || body == null) {
                    callback.onResponseError("Auth Token Error: " + response.code());
                    return;
                }
                callback.onResponseSuccess(((AccessToken) body).getAccessToken());
                return;
            default:
                if (!response.isSuccessful() || body == null) {
                    callback.onResponseError("Connect App Error: " + response.code());
                    return;
                }
                try {
                    callback.onResponseSuccess(((ResponseBody) body).string());
                } catch (IOException e) {
                    callback.onFailure(ApiRequestBuilder.errorMessageOf(e));
                }
                return;
        }
    }
}
