/*
 * A single Runnable type that carries many unrelated small tasks, chosen by kind. They cover
 * delivering a future's result to a callback, showing a message, running scripts in web views,
 * timing out a connection check and polling audio player state. They also cover reporting a failed
 * download, Glide first-draw and thread-factory work, resuming continuations and draining a
 * bounded dispatcher's queue. target and payload hold the two objects each task needs, and their
 * types and roles change with kind, so a kind must be paired with matching argument types or run
 * throws a ClassCastException. Only the default case changes payload after construction.
 */
package com.google.common.util.concurrent;

import app.coroutines.EmptyContext;
import app.coroutines2.ErrorHandling;
import app.coroutines2.MainDispatcher;
import app.coroutines2.PendingContinuation;
import app.coroutines2.TaskDispatcher;
import app.captions.ValueMode;
import app.executor.StrictThreadFactory;
import app.feed.ResourceTask;
import app.feed.TaggedCallback;
import app.feed.TextFormat;
import app.coroutines.android.MainThreadDispatcher;
import app.network.InternetChecker;
import app.reader.AiChatFragment;
import app.reader.AudioPlayerFragment;
import app.reader.DownloadFragment;
import app.reader2.ReaderSession;
import app.reader2.Section;
import app.scheduling.BoundedDispatcher;
import app.selection.CurrentSelection;
import app.ui.BaseNavigationFragment;
import app.ui.DispatchRunnable;
import app.ui.WebPageFragment;
import app.util3.BookEntry;
import app.util3.StringUtils;
import app.util3.Translator;
import app.download.DownloadTask;
import app.audio.RepeatMode;

import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.bririvan.zh.tov.bible.AppApplication;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.common.util.concurrent.internal.InternalFutureFailureAccess;
import com.google.common.util.concurrent.internal.InternalFutures;

import org.renvaren.app.android.common.components.CustomisedWebView;
import org.renvaren.app.lib.common.ai.AIManager;

public final class z_2 implements Runnable {
    /**
     * Selects the branch in run and toString. Values 0 to 10 each have their own case, and any
     * other value runs the dispatcher loop.
     */
    public final int kind;
    public final Object target;
    /**
     * Not final, because the default case replaces it with each next task it takes.
     */
    public Object payload;

    /**
     * Takes kind first, then target, then payload; the other general constructor takes them in the
     * opposite order.
     */
    public z_2(int kind, Object target, Object payload, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Kind 4: asks the active AI manager for the JavaScript to run for the assistant's response,
     * then runs it in the chat fragment's web view. Each step can end the task quietly: no
     * application, no manager, a blank script or no web view. The log line replaces newlines with
     * X to keep the response on one line.
     */
    private final void runScriptInViewer() {
        synchronized (this) {
            AiChatFragment aiChatFragment = (AiChatFragment) this.target;
            String response = (String) this.payload;
            Log.d("AB-Assistant", response.replace('\n', 'X'));
            AppApplication application = aiChatFragment.getAppApplication();
            AIManager aiManager = application != null ? application.getAiManager() : null;
            if (aiManager != null) {
                String javaScriptToRunInViewer = aiManager.getJavaScriptToRunInViewer(response);
                if (StringUtils.isNotBlank(javaScriptToRunInViewer)) {
                    CustomisedWebView customisedWebView = aiChatFragment.webView;
                    if (customisedWebView != null) {
                        customisedWebView.runScript(javaScriptToRunInViewer);
                    }
                }
            }
        }
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Kind 0: target is the callback and payload is the future. A failure that the
                // future exposes through the internal fast path is reported without blocking;
                // otherwise the result is fetched uninterruptibly.
                FutureCallback callback = (FutureCallback) this.target;
                Future future = (Future) this.payload;
                if (future instanceof InternalFutureFailureAccess) {
                    Throwable fastFailure = InternalFutures.tryInternalFastPathGetFailure((InternalFutureFailureAccess) future);
                    if (fastFailure != null) {
                        callback.onFailure(fastFailure);
                        return;
                    }
                }
                Object result;
                try {
                    result = Uninterruptibles.getUninterruptibly(future);
                } catch (ExecutionException e) {
                    callback.onFailure(e.getCause());
                    return;
                } catch (Throwable e) {
                    callback.onFailure(e);
                    return;
                }
                // onSuccess sits outside the try, so an exception thrown by the callback itself is
                // not turned into an onFailure call.
                callback.onSuccess(result);
                return;
            case 1:
                // Kind 1: with no current font, or a font family of "system" in any case, a short
                // Toast is shown (duration 0 is LENGTH_SHORT). Any other family, including a null
                // one, uses the fragment's own message display.
                String message = (String) this.payload;
                BaseNavigationFragment navigationFragment = (BaseNavigationFragment) this.target;
                CurrentSelection currentSelection = ((ReaderSession) navigationFragment.getAppStore()).readerSettings.getCurrentFont();
                if (currentSelection != null) {
                    String selectionType = currentSelection.fontFamily;
                    if (selectionType == null || !selectionType.equalsIgnoreCase("system")) {
                        navigationFragment.showMessageOnUi(message);
                        return;
                    }
                }
                Toast.makeText(navigationFragment.getActivity(), message, 0).show();
                return;
            case 2:
                // Kind 2: runs the payload script in the page's web view when one exists. Locking
                // on this runnable stops two runs of the same instance from overlapping.
                synchronized (this) {
                    WebPageFragment webPageFragment = (WebPageFragment) this.target;
                    CustomisedWebView pageWebView = webPageFragment.webView;
                    if (pageWebView != null) {
                        pageWebView.runScript((String) this.payload);
                    }
                }
                return;
            case 3:
                // Give up on the connection check after three seconds
                try {
                    Thread.sleep(3000L);
                    ((HttpURLConnection) this.payload).disconnect();
                    // Reached only if the full three seconds pass; an interrupt during the wait
                    // ends the task without disconnecting or posting. The follow-up is posted to
                    // the checker's handler, so it runs on that handler's thread.
                    Log.i("InternetCheck", "Timed out");
                    ((InternetChecker) this.target).handler.post(new DispatchRunnable(3, this));
                    return;
                } catch (InterruptedException e) {
                    return;
                }
            case 4:
                runScriptInViewer();
                return;
            case 5:
                // Kind 5: polls the audio player until the stop flag in payload turns true,
                // posting empty messages to the fragment's handler.
                AudioPlayerFragment audioPlayerFragment = (AudioPlayerFragment) this.target;
                Handler handler = audioPlayerFragment.uiHandler;
                // A tick is 20 ms when repeating a selection and 50 ms otherwise. With 50 ms,
                // messages 0 and 1 go out every 200 ms and message 2 every 50 ms.
                int delay = audioPlayerFragment.loadRepeatMode() == RepeatMode.REPEAT_SELECTION ? 20 : 50;
                Section content = (Section) audioPlayerFragment.buildPlayerState().section;
                // highlight and barVisible are read once, before the loop, so later changes to the
                // section or the bottom bar do not change which messages are sent.
                boolean highlight = content != null && content.hasLayout() && content.styleSheet.mode != ValueMode.NONE;
                View bottomBar = audioPlayerFragment.bottomBar2;
                // A visibility of 0 is View.VISIBLE, so barVisible is 1 only when the bottom bar
                // exists and is visible.
                int barVisible = (bottomBar == null || bottomBar.getVisibility() != 0) ? 0 : 1;
                // Messages 0 and 1 go out every fourth tick, message 2 on every tick
                int tick = 0;
                while (!((AtomicBoolean) this.payload).get()) {
                    if (tick == 0) {
                        handler.sendEmptyMessage(0);
                        if (highlight) {
                            handler.sendEmptyMessage(1);
                        }
                    }
                    if (barVisible != 0) {
                        handler.sendEmptyMessage(2);
                    }
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                    }
                    tick++;
                    if (tick == 4) {
                        tick = 0;
                    }
                }
                return;
            case 6:
                // Kind 6: payload must be a DownloadTask. The failure message replaces %book with
                // the document title and %chapter with the chapter number, then adds a blank line
                // and the connection hint. It is shown in a dialog, after which the page is
                // rebuilt and its data refreshed.
                DownloadFragment downloadFragment = (DownloadFragment) this.target;
                BookEntry bookEntry = (BookEntry) this.payload;
                downloadFragment.getClass();
                DownloadTask downloadTask = (DownloadTask) bookEntry;
                Translator translator = Translator.INSTANCE;
                String failureMessage = TextFormat.concat(translator.translate("Download_Failure_Message").replaceAll("%book", downloadTask.document.displayTitle).replaceAll("%chapter", Integer.toString(downloadTask.chapter)), "\n\n", translator.translate("Download_Check_Internet_Connection"));
                downloadFragment.showDialogOnUi(translator.translate("Download_Title"), failureMessage);
                downloadFragment.buildPage();
                downloadFragment.notifyDataChanged();
                return;
            case 7:
                // Kind 7: allows Glide hardware bitmaps again after the first draw. It then
                // removes the draw listener held in payload from the target's view, so later draws
                // do not trigger it.
                com.bumptech.glide.load.resource.bitmap.HardwareConfigState.getInstance().unblockHardwareBitmaps();
                ((com.bumptech.glide.manager.FirstDrawListener) this.target).c.c = true;
                View targetView = ((com.bumptech.glide.manager.FirstDrawListener) this.target).b;
                com.bumptech.glide.manager.FirstDrawListener drawListener = (com.bumptech.glide.manager.FirstDrawListener) this.payload;
                targetView.getViewTreeObserver().removeOnDrawListener(drawListener);
                ((com.bumptech.glide.manager.FirstDrawListener) this.target).c.b.clear();
                return;
            case 8:
                ((PendingContinuation) this.target).resumeOn((MainDispatcher) this.payload);
                return;
            case 9:
                ((PendingContinuation) this.payload).resumeOn((MainThreadDispatcher) this.target);
                return;
            case 10:
                // Kind 10: runs payload on the current thread. When preventNetwork is set, it
                // first makes any network access on that thread fatal.
                StrictThreadFactory threadFactory = (StrictThreadFactory) this.target;
                if (threadFactory.preventNetwork) {
                    StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDeath().build());
                }
                try {
                    ((Runnable) this.payload).run();
                    return;
                } catch (Throwable error) {
                    threadFactory.errorHandler.getClass();
                    if (Log.isLoggable("GlideExecutor", 6)) {
                        Log.e("GlideExecutor", "Request threw uncaught throwable", error);
                        return;
                    }
                    return;
                }
            default:
                // Default kind: runs the payload task, then keeps taking tasks from the bounded
                // dispatcher's queue until it is empty, reusing this runnable. A task's exception
                // goes to the coroutine error handler and does not stop the loop.
                BoundedDispatcher boundedDispatcher = (BoundedDispatcher) this.target;
                TaskDispatcher dispatcher = boundedDispatcher.dispatcher;
                int runCount = 0;
                while (true) {
                    try {
                        ((Runnable) this.payload).run();
                    } catch (Throwable error) {
                        ErrorHandling.handleException(EmptyContext.INSTANCE, error);
                    }
                    Runnable next = boundedDispatcher.nextTask();
                    if (next == null) {
                        return;
                    }
                    // The next task is stored in payload before any re-dispatch, so this runnable
                    // resumes with it.
                    this.payload = next;
                    // runCount counts tasks taken from the queue. After the 16th and each later
                    // one, the loop offers to yield; when isDispatchNeeded is false it keeps
                    // running. A re-dispatched run starts counting from 0 again.
                    runCount++;
                    // After 16 tasks, hand the rest back to the dispatcher so other work can run
                    if (runCount >= 16 && dispatcher.isDispatchNeeded(boundedDispatcher)) {
                        dispatcher.dispatch(boundedDispatcher, this);
                        return;
                    }
                }
        }
    }

    @Override
    public String toString() {
        // For kind 0 the text comes from a ResourceTask named after this class, with the callback
        // attached as a value; every other kind uses Object.toString.
        switch (this.kind) {
            case 0:
                ResourceTask resourceTask = new ResourceTask(z_2.class.getSimpleName());
                FutureCallback callback = (FutureCallback) this.target;
                TaggedCallback taggedCallback = new TaggedCallback(2, false);
                ((TaggedCallback) resourceTask.owner).host = taggedCallback;
                resourceTask.owner = taggedCallback;
                taggedCallback.payload = callback;
                return resourceTask.toString();
            default:
                return super.toString();
        }
    }

    /**
     * Same fields as the first constructor but in the order payload, target, kind; mixing up the
     * two orders puts objects in the wrong roles.
     */
    public z_2(Object payload, Object target, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.target = target;
    }

    /**
     * Kind 5 constructor: payload is a new stop flag set to false, so the polling loop runs until
     * the flag is set to true through payload.
     */
    public z_2(AudioPlayerFragment audioPlayerFragment) {
        this.kind = 5;
        this.target = audioPlayerFragment;
        this.payload = new AtomicBoolean(false);
    }
}
