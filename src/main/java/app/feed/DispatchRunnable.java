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
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.preload.BasePreloadManager;
import androidx.media3.exoplayer.source.preload.PreloadException;
import androidx.room.QueryInterceptorDatabase;
import androidx.work.WorkerParameters;
import androidx.work.impl.Processor;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkLauncherImpl;
import androidx.work.impl.WorkerWrapper;

import com.google.common.util.concurrent.H_2;
import com.google.common.util.concurrent.N_2;
import com.google.common.util.concurrent.u;

import java.util.List;

import org.renvaren.app.lib.common.ai.ResponseListener;
import org.renvaren.app.lib.common.ai.aero.AeroAIManager;

/**
 * Runs one job picked by action, using target, extra and value. The constructors fill extra and
 * value in different orders, so the argument order must match the case being run.
 */
public final class DispatchRunnable implements Runnable {
    public final int action;
    public final Object target;
    public final Object extra;
    public final Object value;

    /**
     * Here the String goes to extra and obj2 goes to value.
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
                // Layout direction 1 is right-to-left. There the start edge lies toward positive
                // scroll, so the two directions swap.
                int startDirection = horizontalScrollView.getLayoutDirection() == 1 ? 1 : -1;
                if (horizontalScrollView.getLayoutDirection() != 1) {
                    endDirection = 1;
                }
                // Each arrow is VISIBLE (0) only while the view can still scroll that way,
                // otherwise GONE (8).
                startArrow.setVisibility((horizontalScrollView.canScrollHorizontally(startDirection) ? 0 : 8));
                endArrow.setVisibility((horizontalScrollView.canScrollHorizontally(endDirection) ? 0 : 8));
                break;
            case 3:
                final ChapterFragment fragment = (ChapterFragment) this.target;

                String messageId = (String) this.extra;
                String text = (String) this.value;
                // Only the reply to the pending message is applied. Clearing the id makes any
                // later reply with the same id a no-op.
                if (messageId.equals(fragment.pendingMessageId)) {
                    fragment.pendingMessageId = null;
                    fragment.lastMessageId = messageId;
                    fragment.updateViews();
                    fragment.displayPage();
                    // A blank reply still refreshes the views but shows no text.
                    if (StringUtils.isNotBlank(text)) {
                        fragment.showText(text);
                    }
                }
                break;
            case 4:
                Util.c(((H_2) this.target), ((N_2) this.value), ((u) this.extra));
                break;
            case 5:
                Util.a(((N_2) this.target), ((Runnable) this.value), this.extra);
                break;
            case 6:
                AudioRendererEventListener.EventDispatcher.h(((AudioRendererEventListener.EventDispatcher) this.target), ((Format) this.value), ((DecoderReuseEvaluation) this.extra));
                break;
            case 7:
                DrmSessionEventListener.EventDispatcher.e(((DrmSessionEventListener.EventDispatcher) this.target), ((DrmSessionEventListener) this.value), ((Exception) this.extra));
                break;
            case 8:
                BasePreloadManager.c(((BasePreloadManager) this.target), ((PreloadException) this.value), ((MediaSource) this.extra));
                break;
            case 9:
                QueryInterceptorDatabase.H(((QueryInterceptorDatabase) this.target), ((String) this.extra), ((Object[]) this.value));
                break;
            case 10:
                QueryInterceptorDatabase.E(((QueryInterceptorDatabase) this.target), ((String) this.extra), ((List) this.value));
                break;

            case 11: {
                Processor processor = (Processor) this.target;
                H_2 future = (H_2) this.value;
                WorkerWrapper workerWrapper = (WorkerWrapper) this.extra;
                Processor.c(processor, future, workerWrapper);
                break;
            }

            case 0xc:{
                WorkLauncherImpl launcher = (WorkLauncherImpl) this.target;
                StartStopToken token = (StartStopToken) this.value;
                WorkerParameters.RuntimeExtras extras = (WorkerParameters.RuntimeExtras) this.extra;
                WorkLauncherImpl.a(launcher, token, extras);
                break;
            }

            // Covers action 13 and any other value not listed above.
            default:

                AeroAIManager.b((AeroAIManager)this.target, (String)this.extra, (ResponseListener)this.value);
                break;
        }
    }

    /**
     * Always builds action 2. The scroll view goes in target, the start arrow in value and the end
     * arrow in extra.
     */
    public DispatchRunnable(AudioPlayerFragment fragment, HorizontalScrollView scrollView, ImageView startArrow, ImageView endArrow) {
        this.action = 2;
        this.target = scrollView;
        this.value = startArrow;
        this.extra = endArrow;
    }

    /**
     * Here obj2 goes to value and obj3 to extra. BackgroundTask passes listener, channel, path and
     * 0 in that order, which matches case 0.
     */
    public DispatchRunnable(Object obj, Object obj2, Object obj3, int i) {
        this.action = i;
        this.target = obj;
        this.value = obj2;
        this.extra = obj3;
    }
}
