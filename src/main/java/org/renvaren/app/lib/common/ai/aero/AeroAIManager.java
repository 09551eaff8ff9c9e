/*
 * Drives a remote forced-alignment service: it gets an access token, lists languages that support
 * speech recognition, uploads audio with reference phrases as an alignment task, then polls that
 * task until it finishes. Both request methods first check the token's age, and if it is stale
 * they chain a token request ahead of the real call. Results never come back as return values;
 * they arrive through Retrofit callbacks that end in the caller's ResponseCallback. The alignment
 * path runs syncTextAndAudio, then forceAlignment for a task id, then getAlignmentResults, which
 * schedules pollAlignmentStatus until a finished state is stored in mAlignmentResponse. Callers
 * should read getLanguages or getTimingFileLines only after success, because each new request
 * resets that state.
 */
package org.renvaren.app.lib.common.ai.aero;

import androidx.window.layout.a_2;

import lang.LangCode;
import lang.LangCodeComparator;
import lang.ResourceRegistry;

import phrase.Phrase;
import phrase.PhraseList;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;

import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIParts;
import org.renvaren.app.lib.common.ai.AIProvider;
import app.network2.ResponseCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AeroAIManager extends AIManager {
    private static final String STATE_PENDING = "PENDING";
    /**
     * isApiTokenValid compares the time elapsed since mTokenTime against this value: a token
     * stored 19 minutes ago is reused, and one stored 20 or more minutes ago is cleared.
     */
    private static final long TOKEN_LIFE = 1000L * 60 * 20; // 20 minutes
    /**
     * Null until a language request succeeds, and set back to null at the start of every
     * requestAvailableLanguages call.
     */
    private ResourceRegistry mLangCodes;
    /**
     * Cleared by each syncTextAndAudio and set only when a poll finds a finished state with
     * results; pollAlignmentStatus also uses it to stop a second success from being reported.
     */
    private AeroAlignmentResponse mAlignmentResponse;
    /**
     * The executor running the current polling loop; getAlignmentResults replaces it, and poll
     * callbacks compare against it by identity.
     */
    private ScheduledExecutorService mScheduler;
    /**
     * Time in milliseconds when the current token was stored, or 0 after an expired token has been
     * cleared.
     */
    private long mTokenTime;
    private boolean mCancelled;

    public AeroAIManager(AIProvider provider) {
        super(provider);
    }

    /**
     * An HTTP call already under way still completes; the flag only blocks later steps, which are
     * starting alignment after a token, starting the poll, and continuing to poll. In those cases
     * the listener is not called.
     */
    public void cancel() {
        this.mCancelled = true;
    }

    /**
     * Always returns an outer list with exactly one element, so null phrases give [[]] and two
     * phrases give [[{key,text},{key,text}]]; ForcedAlignmentRequest sends this nested shape as
     * ref_texts.
     */
    private List<List<Map<String, String>>> getPhrasesAsMap(PhraseList phrases) {
        List<List<Map<String, String>>> result = new ArrayList<>();
        List<Map<String,String>> allPhrases = new ArrayList<>();
        if (phrases != null) {
            for (Phrase item : phrases) {
                Map<String,String> phrase = new HashMap<>();
                phrase.put("key", item.key);
                phrase.put("text", item.text);
                allPhrases.add(phrase);
            }
        }
        result.add(allPhrases);
        return result;
    }

    public ResourceRegistry getLanguages() {
        return this.mLangCodes;
    }

    /**
     * Returns one line per result item in the order the server returned them, or an empty list
     * when no finished alignment is stored.
     */
    public List<String> getTimingFileLines() {
        List<String> result = new ArrayList<>();
        if (mAlignmentResponse != null && mAlignmentResponse.hasResults()) {
            for (AeroAlignmentResultItem item : mAlignmentResponse.getResults()) {
                result.add(item.getLineForTimingFile());
            }
        }
        return result;
    }

    public boolean isCancelled() {
        return this.mCancelled;
    }

    public void requestAvailableLanguages(ResponseCallback listener) {
        // Cleared first so that getLanguages returns null while the request is under way and after
        // it fails.
        mLangCodes = null;
        if (isApiTokenValid()) {
            requestLanguages(listener);
        }
        else {
            requestTokenBeforeLanguages(listener);
        }
    }

    public void syncTextAndAudio(PhraseList phrases, String audioPath, String lang, ResponseCallback listener) {
        List<List<Map<String, String>>> refText = getPhrasesAsMap(phrases);
        mAlignmentResponse = null;
        mCancelled = false;


        final ForcedAlignmentRequest request = new ForcedAlignmentRequest(false, false, lang, refText);
        final MultipartBody.Part filePart = AIParts.file("files", new File(audioPath));
        // Receives the task id from forceAlignment and starts polling unless the run was cancelled
        // in the meantime; errors go straight to the caller's listener.
        final ResponseCallback pollListener = new ResponseCallback() {

            @Override
            public void onResponseSuccess(String body) {
                if (!isCancelled()) {
                    callGetAlignmentResults(AeroAIManager.this, body, listener);
                }
            }

            @Override
            public void onFailure(String body) {
                listener.onFailure(body);
            }

            @Override
            public void onResponseError(String body) {
                listener.onResponseError(body);
            }
        };
        if (isApiTokenValid()) {
            forceAlignment(request, filePart, pollListener);
        }
        else {
            // Token errors go to the caller's listener, while the alignment outcome goes through
            // pollListener.
            requestTokenBeforeForceAlignment(listener, request, filePart, pollListener);
        }
    }

    /**
     * Has a side effect: an expired token is removed from the provider and its time reset to 0, so
     * the next call authenticates again. With mTokenTime at 0, the elapsed time is the whole epoch
     * clock, far above 1,200,000 ms, so any key set without a recorded time counts as expired.
     */
    private boolean isApiTokenValid() {
        if (getProvider().hasApiKey()) {
            if (System.currentTimeMillis() - mTokenTime < TOKEN_LIFE) {
                return true;
            } else {
                getProvider().setApiKey(null);
                mTokenTime = 0;
            }
        }
        return false;
    }

    private void requestTokenBeforeLanguages(ResponseCallback listener) {
        requestAccessToken(new ResponseCallback() {

            @Override
            public void onFailure(String body) {
                listener.onFailure(body);
            }

            @Override
            public void onResponseError(String error) {
                listener.onResponseError(error);
            }

            @Override
            public void onResponseSuccess(String token) {
                // Stores the token and its time before fetching languages, so later calls within
                // the lifetime skip authentication.
                AeroAIManager.this.getProvider().setApiKey(token);
                mTokenTime = System.currentTimeMillis();
                callRequestLanguages(AeroAIManager.this, listener);
            }
        });
    }

    private void requestTokenBeforeForceAlignment(final ResponseCallback listener, final ForcedAlignmentRequest request, final MultipartBody.Part filePart, final ResponseCallback alignmentListener) {
        requestAccessToken(new ResponseCallback() {

            @Override
            public void onResponseSuccess(String body) {
                AeroAIManager.this.getProvider().setApiKey(body);
                setTokenTime(AeroAIManager.this, System.currentTimeMillis());
                // If the run was cancelled while the token was being fetched, no alignment is sent
                // and no listener is called.
                if (!isCancelled()) {
                    callForceAlignment(AeroAIManager.this, request, filePart, alignmentListener);
                }
            }

            @Override
            public void onFailure(String message) {
                listener.onFailure(message);
            }

            @Override
            public void onResponseError(String error) {
                listener.onResponseError(error);
            }
        });
    }

    /**
     * Maps outcomes onto the listener: a non-blank token calls onResponseSuccess; a reply without
     * a token or an HTTP error calls onResponseError; a read error or transport failure calls
     * onFailure.
     */
    private void requestAccessToken(final ResponseCallback listener) {
        getService().getToken(getProvider().getUsername(), getProvider().getPassword()).enqueue(new Callback<AeroTokenResponse>() {
            @Override
            public void onResponse(Call<AeroTokenResponse> call, Response<AeroTokenResponse> response) {
                try {
                    if (response.isSuccessful()) {
                        AeroTokenResponse tokenResponse = response.body();
                        if (tokenResponse != null && tokenResponse.hasAccessToken()) {
                            listener.onResponseSuccess(tokenResponse.getAccessToken());
                        } else {
                            listener.onResponseError("Token request failed: empty or invalid response.");
                        }
                    } else {
                        // Uses the error body text when there is one and otherwise the status
                        // code, for example "HTTP 401"; reading the body can throw the IOException
                        // caught below.
                        String err = response.errorBody() != null ? response.errorBody().string() : "HTTP " + response.code();
                        listener.onResponseError("Token request failed: " + err);
                    }
                }
                catch (IOException e) {
                    listener.onFailure("Failed to read error/response body: " + e.getMessage());
                }
            }


            @Override
            public void onFailure(Call<AeroTokenResponse> call, Throwable t) {
                String msg;
                // An unknown host gets a fixed message; other failures use the throwable's
                // message, or its toString when that message is null.
                if (t instanceof UnknownHostException) {
                    msg = "Unable to connect to server.";
                } else if (t.getMessage() != null) {
                    msg = t.getMessage();
                } else {
                    msg = t.toString();
                }
                listener.onFailure(msg);
            }
        });
    }

    /**
     * The success reply is just "OK" with no data; the caller reads the parsed list through
     * getLanguages afterwards.
     */
    private void requestLanguages(ResponseCallback listener) {
        getService().getLanguages(getProvider().getAuthHeaders()).enqueue(new Callback<List<AeroLanguage>>(){
                @Override
                public void onResponse(Call<List<AeroLanguage>> call, Response<List<AeroLanguage>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        List<AeroLanguage> languages = response.body();
                        callSaveLanguagesAsLangCodes(AeroAIManager.this, languages);
                        listener.onResponseSuccess("OK");
                    } else {
                        listener.onResponseError("Request Languages Error: " + response.code());
                    }
                }

                @Override
                public void onFailure(Call<List<AeroLanguage>> call, Throwable t) {
                    String msg;
                    if (t instanceof UnknownHostException) {
                        msg = "Unable to connect to server.";
                    } else if (t.getMessage() != null) {
                        msg = t.getMessage();
                    } else {
                        msg = t.toString();
                    }
                    listener.onFailure(msg);
                }
        });
    }

    /**
     * Keeps only entries whose ASR flag is set and uses the ISO value for both code and isoCode; a
     * null list leaves an empty registry rather than null.
     */
    private void saveLanguagesAsLangCodes(List<AeroLanguage> languages) {
        mLangCodes = new ResourceRegistry();
        if (languages != null) {
            for (AeroLanguage language : languages) {
                if (language.isAsrSupported()) {
                    LangCode langCode = new LangCode();
                    langCode.code = language.getIsoCode();
                    langCode.isoCode = language.getIsoCode();
                    langCode.name = language.getName();
                    mLangCodes.add(langCode);
                }
            }
        }
        // Sort with a locale-neutral collator that ignores accents and case
        Collator collator = Collator.getInstance(Locale.ROOT);
        collator.setStrength(Collator.PRIMARY);
        a_2.y(mLangCodes, new LangCodeComparator(collator, a_2.l()));
    }

    private void forceAlignment(ForcedAlignmentRequest data, MultipartBody.Part file, final ResponseCallback listener) {
        // Sends the form parts from toPartMap together with the audio file part; on success the
        // listener gets the task id string.
        Call<AeroTaskResponse> call = getService().forceAlignment(getProvider().getAuthHeaders(), data.toPartMap(), file);
        call.enqueue(new Callback<AeroTaskResponse>() {
            @Override
            public void onResponse(Call<AeroTaskResponse> call, Response<AeroTaskResponse> response) {
                try {
                    if (response.isSuccessful()) {
                        AeroTaskResponse taskResp = response.body();
                        if (taskResp != null && taskResp.hasTaskId()) {
                            listener.onResponseSuccess(taskResp.getTaskId());
                        } else {
                            listener.onResponseError("Force Alignment failed: empty or invalid response.");
                        }
                    } else {
                        String err = response.errorBody() != null ? response.errorBody().string() : "HTTP " + response.code();
                        listener.onResponseError("Force Alignment request failed: " + err);
                    }
                } catch (IOException e) {
                    listener.onFailure("Failed to read error/response body: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<AeroTaskResponse> call, Throwable t) {
                String msg;
                if (t instanceof UnknownHostException) {
                    msg = "Unable to connect to server.";
                } else if (t.getMessage() != null) {
                    msg = t.getMessage();
                } else {
                    msg = t.toString();
                }
                listener.onFailure(msg);
            }});
    }

    /**
     * Shutting down the previous executor stops its future polls, and replies already under way
     * detect the replacement through the identity check in pollAlignmentStatus. The initial delay
     * of 0 sends the first poll at once, then again at 5 s, 10 s and so on. Each tick does not
     * wait for the previous reply, so several requests can be under way at the same moment.
     */
    private void getAlignmentResults(String taskId, ResponseCallback listener) {
        // Poll the task status every 5 seconds until it is no longer pending
        if (mScheduler != null) {
            mScheduler.shutdown();
        }
        mScheduler = Executors.newSingleThreadScheduledExecutor();
        mScheduler.scheduleAtFixedRate(() -> pollAlignmentStatus(taskId, listener), 0, 5, TimeUnit.SECONDS);
    }

    /**
     * The match ignores case, so "pending" also counts; a null state gives false and is treated as
     * finished.
     */
    private static boolean isPending(AeroAlignmentResponse resp) {
        return STATE_PENDING.equalsIgnoreCase(resp.getState());
    }

    /**
     * A null state produces the generic message; otherwise the state string is appended.
     */
    private static String getAlignmentStatusErrorMessage(AeroAlignmentResponse resp) {
        return (resp.getState() != null) ? "Force Alignment failed: " + resp.getState() : "Force Alignment failed: empty or invalid response.";
    }

    private void pollAlignmentStatus(String taskId, final ResponseCallback listener) {
        // Captures the executor in place when this request is sent, so the reply can tell whether
        // a newer run has replaced it.
        final ScheduledExecutorService scheduler = mScheduler;
        getService().getAlignmentStatus(getProvider().getAuthHeaders(), taskId).enqueue(new Callback<AeroAlignmentResponse>(){
                @Override
                public void onResponse(Call<AeroAlignmentResponse> call, Response<AeroAlignmentResponse> response) {
                    // Replies for a task from an earlier run are ignored.
                    if (scheduler != mScheduler) {
                        scheduler.shutdown();
                        return;
                    }
                    // A non-2xx reply or an empty body stops polling and reports the status code.
                    if (!response.isSuccessful() || response.body() == null) {
                        mScheduler.shutdown();
                        listener.onResponseError("Force Alignment Status Error: " + response.code());
                        return;
                    }

                    AeroAlignmentResponse aligRsp = response.body();
                    // A pending state keeps polling. So does a reply that arrives after a result
                    // has already been stored, which prevents a second report. A cancelled run
                    // stops here without calling the listener.
                    if (isPending(aligRsp) || mAlignmentResponse != null) {
                        if (isCancelled()) {
                            mScheduler.shutdown();
                        }
                        return;
                    }

                    // A finished state stops polling. If a result list is present, it is stored
                    // and "OK" is reported. Otherwise an error is built from the state; for
                    // example, no state and no results give "Force Alignment failed: empty or
                    // invalid response."
                    mScheduler.shutdown();
                    if (aligRsp.hasResults()) {
                        mAlignmentResponse = aligRsp;
                        listener.onResponseSuccess("OK");
                    } else {
                        listener.onResponseError(describeAlignmentStatusError(aligRsp));
                    }
                }

                @Override
                public void onFailure(Call<AeroAlignmentResponse> call, Throwable t) {
                    String msg;
                    if (t instanceof UnknownHostException) {
                        msg = "Unable to connect to server.";
                    } else if (t.getMessage() != null) {
                        msg = t.getMessage();
                    } else {
                        msg = t.toString();
                    }
                    // Shuts down the captured executor rather than mScheduler, so a failure from
                    // an older run does not stop a newer run's polling.
                    scheduler.shutdown();
                    listener.onFailure(msg);
                }});
    }

    private AeroService getService() {
        return AeroApiClient.getAeroService(getProvider());
    }

    /**
     * These static forwarders each call the matching instance method; the anonymous callbacks
     * above use them, and callGetAlignmentResults is public.
     */
    private static void setTokenTime(AeroAIManager asrManager, long timeMS) {
        asrManager.mTokenTime = timeMS;
    }

    private static void callRequestLanguages(AeroAIManager asrManager, ResponseCallback listener) {
        asrManager.requestLanguages(listener);
    }

    private static String describeAlignmentStatusError(AeroAlignmentResponse aligRsp) {
        return getAlignmentStatusErrorMessage(aligRsp);
    }

    private static void callForceAlignment(AeroAIManager asrManager, ForcedAlignmentRequest data, MultipartBody.Part file, ResponseCallback listener) {
        asrManager.forceAlignment(data, file, listener);
    }

    private static void callSaveLanguagesAsLangCodes(AeroAIManager asrManager, List<AeroLanguage> languages) {
        asrManager.saveLanguagesAsLangCodes(languages);
    }

    public static void callGetAlignmentResults(AeroAIManager asrManager, String taskId, ResponseCallback listener) {
        asrManager.getAlignmentResults(taskId, listener);
    }
}
