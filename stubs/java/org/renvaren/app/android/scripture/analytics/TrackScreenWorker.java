/*
 * Stand-in for the analytics library's screen-view worker (BaseReaderActivity queues it with
 * WorkManager, tagged "screen-view-event"). It turns the queued input into an analytics event and
 * sends nothing anywhere.
 */
package org.renvaren.app.android.scripture.analytics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.renvaren.app.lib.common.analytics.AnalyticsEventBase;

import java.util.Map;

public class TrackScreenWorker extends Worker {
    public TrackScreenWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        AnalyticsEventBase event = new AnalyticsEventBase("screen-view");
        for (Map.Entry<String, Object> entry : getInputData().getKeyValueMap().entrySet()) {
            event.withAttribute(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Result.success();
    }
}
