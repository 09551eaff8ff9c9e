/*
 * Runs one small callback picked by action, with its arguments held in target, extra and value.
 * Action 0 reports a saved feed, 1 shows a confirm dialog, 2 shows or hides scroll arrows, 3
 * applies a chapter reply that is still awaited, 4 and 5 complete a SettableFuture, 6 and 7
 * forward media3 audio and DRM events, and any other code asks AeroAIManager for alignment
 * results. The three constructors fill the slots in different orders, so the slot each argument
 * lands in depends on the constructor chosen.
 */
package app.feed;

import app.reader.AudioPlayerFragment;
import app.reader.ChapterFragment;

import app.feed2.Channel;
import app.feed2.FeedListener;
import app.ui4.BaseActivity;
import app.util3.StringUtils;

import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;


import app.network2.ResponseCallback;
import org.renvaren.app.lib.common.ai.aero.AeroAIManager;

public final class DispatchRunnable implements Runnable {
    public final int action;
    public final Object target;
    public final Object extra;
    public final Object value;

    /**
     * Here the String always goes to extra, the first object to target and the second to value.
     */
    public DispatchRunnable(int i, String str, Object obj, Object obj2) {
        this.action = i;
        this.target = obj;
        this.extra = str;
        this.value = obj2;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                ((FeedListener) this.target).onFeedSaved(((Channel) this.value), ((String) this.extra));
                break;
            case 1:
                ((BaseActivity) this.target).showConfirm(((String) this.extra), ((String) this.value), null);
                break;
            case 2:
                HorizontalScrollView horizontalScrollView = (HorizontalScrollView) this.target;
                ImageView startArrow = (ImageView) this.value;
                ImageView endArrow = (ImageView) this.extra;
                int endDirection = -1;
                // Layout direction 1 is right-to-left, where the start side lies toward positive
                // scroll; in left-to-right layout start is -1 and end is 1.
                int startDirection = horizontalScrollView.getLayoutDirection() == 1 ? 1 : -1;
                if (horizontalScrollView.getLayoutDirection() != 1) {
                    endDirection = 1;
                }
                // Visibility 0 shows an arrow and 8 removes it from layout, so each arrow appears
                // only while the view can still scroll that way.
                startArrow.setVisibility((horizontalScrollView.canScrollHorizontally(startDirection) ? 0 : 8));
                endArrow.setVisibility((horizontalScrollView.canScrollHorizontally(endDirection) ? 0 : 8));
                break;
            case 3:
                final ChapterFragment fragment = (ChapterFragment) this.target;

                String messageId = (String) this.extra;
                String text = (String) this.value;
                // Only the reply whose id equals the awaited key is applied; clearing the key
                // makes a late or repeated reply with the same id do nothing.
                if (messageId.equals(fragment.pendingKey)) {
                    fragment.pendingKey = null;
                    fragment.lastMessageId = messageId;
                    fragment.updateViews();
                    fragment.displayPage();
                    // The error text is shown after the page is redrawn, and a blank text shows no
                    // error.
                    if (StringUtils.isNotBlank(text)) {
                        fragment.showErrorOnUi(text);
                    }
                }
                break;
            case 4: {
                // Completes value with fn applied to target's result, or with its failure.
                ListenableFuture input = (ListenableFuture) this.target;
                SettableFuture output = (SettableFuture) this.value;
                Object inputValue;
                try {
                    // getDone throws IllegalStateException if the input isn't finished, and that
                    // is caught below as a RuntimeException.
                    inputValue = Futures.getDone(input);
                } catch (CancellationException e) {
                    // The output is cancelled without interrupting, matching the cancelled input.
                    output.cancel(false);
                    break;
                } catch (ExecutionException e) {
                    // The wrapped cause is passed on when present, so the output fails with the
                    // input's own exception.
                    output.setException(e.getCause() != null ? e.getCause() : e);
                    break;
                } catch (RuntimeException | Error e) {
                    output.setException(e);
                    break;
                }
                try {
                    // setFuture makes the output follow whatever future the function returns, and
                    // anything the function throws fails the output instead.
                    output.setFuture(((AsyncFunction) this.extra).apply(inputValue));
                } catch (Throwable e) {
                    output.setException(e);
                }
                break;
            }
            case 5:
                // The value Runnable runs first; only if it returns normally does the target
                // future get extra as its result.
                try {
                    ((Runnable) this.value).run();
                    ((SettableFuture) this.target).set(this.extra);
                } catch (Throwable e) {
                    ((SettableFuture) this.target).setException(e);
                }
                break;
            case 6:
                ((AudioRendererEventListener.EventDispatcher) this.target).inputFormatChanged((Format) this.value, (DecoderReuseEvaluation) this.extra);
                break;
            case 7: {
                DrmSessionEventListener.EventDispatcher dispatcher = (DrmSessionEventListener.EventDispatcher) this.target;
                ((DrmSessionEventListener) this.value).onDrmSessionManagerError(dispatcher.windowIndex, dispatcher.mediaPeriodId, (Exception) this.extra);
                break;
            }
            // Actions 8 to 12 called private lambdas of media3's BasePreloadManager, room's
            // QueryInterceptorDatabase and WorkManager's Processor/WorkLauncherImpl; they have no
            // public counterpart and nothing builds them.

            default:

                AeroAIManager.callGetAlignmentResults((AeroAIManager)this.target, (String)this.extra, (ResponseCallback)this.value);
                break;
        }
    }

    /**
     * Action is fixed at 2, and scroll view, start arrow and end arrow go into target, value and
     * extra, the slots case 2 reads.
     */
    public DispatchRunnable(AudioPlayerFragment fragment, HorizontalScrollView scrollView, ImageView startArrow, ImageView endArrow) {
        this.action = 2;
        this.target = scrollView;
        this.value = startArrow;
        this.extra = endArrow;
    }

    /**
     * Unlike the first constructor, the second object goes to value and the third to extra.
     */
    public DispatchRunnable(Object obj, Object obj2, Object obj3, int i) {
        this.action = i;
        this.target = obj;
        this.value = obj2;
        this.extra = obj3;
    }
}
