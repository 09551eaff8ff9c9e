/*
 * Forwards many unrelated framework callbacks through one small object that holds an int and a
 * target. Most methods cast target to the one type they need and pass the call on to it, so the
 * target given at construction must match the interface the instance is registered under.
 * SettingsPage, for example, registers one with id 0 and itself as a fragment result listener. No
 * method shown reads id, and createAdaptiveTrackSelection and onMessage ignore target.
 */
package app.ui;

import app.reader.TextOnImageFragment;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.fragment.app.FragmentResultListener;
import androidx.media3.common.FlagSet;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.trackselection.RandomTrackSelection;
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil;
import androidx.media3.extractor.FlacStreamMetadata;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;

import app.media.AudioEngine;
import app.media.AudioPreparedListener;
import com.google.common.collect.ImmutableList;
import app.main.BaseReaderActivity2;
import fields.FormField;

import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.EventListener;

/* Shared callback object; the id selects which target the call is forwarded to. */
public final class DelegatingCallback implements FragmentResultListener, AudioPreparedListener, ActivityResultCallback, ListenerSet.IterationFinishedEvent, AsyncFunction, Consumer, SupportSQLiteOpenHelper.Factory, EventListener.Factory, InputConnectionCompat.OnCommitContentListener, TrackSelectionUtil.AdaptiveTrackSelectionFactory, AccessibilityViewCommand {

    /**
     * Set once by the constructor; no method here branches on it.
     */
    public final int id;

    /**
     * A wrong type for the callback in use only fails at call time, with a ClassCastException from
     * that method's cast.
     */
    public final Object target;

    /**
     * Each callback casts target to one fixed type whatever id holds; id only tells the
     * registrations apart.
     */
    public DelegatingCallback(int i, Object obj) {
        this.id = i;
        this.target = obj;
    }

    @Override // androidx.core.view.inputmethod.InputConnectionCompat.OnCommitContentListener
    public final boolean onCommitContent(InputContentInfoCompat inputContentInfoCompat, int i, Bundle bundle) {
        // The committed content goes to the target view's receiver; it is taken when the view
        // returns nothing left over.
        Bundle extras = bundle;
        // On API 25 and up, when the keyboard asks for a read grant, the permission is requested
        // before the view reads the URI; if the request throws, false reports the content as not
        // handled.
        if (Build.VERSION.SDK_INT >= 25 && (i & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                inputContentInfoCompat.requestPermission();
            } catch (Exception e) {
                return false;
            }
            // A separate Bundle is used from here on, empty when the caller passed null.
            extras = bundle == null ? new Bundle() : new Bundle(bundle);
        }
        // One clip item is built from the content URI and labelled with the content's description.
        ClipData clip = new ClipData(inputContentInfoCompat.getDescription(), new ClipData.Item(inputContentInfoCompat.getContentUri()));
        ContentInfoCompat payload = new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD).setLinkUri(inputContentInfoCompat.getLinkUri()).setExtras(extras).build();
        // performReceiveContent returns the part the view did not consume, so null means
        // everything was taken and true is returned.
        return ViewCompat.performReceiveContent((View) this.target, payload) == null;
    }

    @Override // androidx.core.view.accessibility.AccessibilityViewCommand
    public final boolean perform(View view, AccessibilityViewCommand.CommandArguments commandArguments) {
        // The handle's click action expands or collapses its sheet.
        return ((BottomSheetDragHandleView) this.target).performAccessibilityAction(AccessibilityNodeInfoCompat.ACTION_CLICK, null);
    }

    public void onMessage(String str) {
    }

    /**
     * Converts a time in microseconds to a FLAC sample number using the target's stream metadata.
     */
    public final long timeUsToTargetTime(long j) {
        return ((FlacStreamMetadata) this.target).getSampleNumber(j);
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        // The cue is appended to the target list builder.
        ((ImmutableList.Builder) this.target).add((CuesWithTiming) obj);
    }

    @Override // com.google.common.util.concurrent.AsyncFunction
    public final ListenableFuture apply(Object obj) {
        // The replacement waits for the target future only; the input is not used.
        return (ListenableFuture) this.target;
    }

    /**
     * Does nothing unless the bundle carries "keyboard_height_changed". Otherwise the first field
     * whose placeholder is "resize-keyboard" gets the new value and is saved, and the loop stops
     * there. The page is re-rendered even when no field matches.
     */
    @Override // androidx.fragment.app.FragmentResultListener
    public final void onFragmentResult(String str, Bundle bundle) {
        SettingsPage settingsPage = (SettingsPage) this.target;
        String string = bundle.getString("keyboard_height_changed");
        if (string != null) {
            for (FormField formField : (List<FormField>) settingsPage.getAppStore().getFields()) {
                if (formField.placeholder.equals("resize-keyboard")) {
                    formField.selectedKey = string;
                    settingsPage.getPageCache().savePreference(formField);
                    break;
                }
            }
            settingsPage.onWebViewReady();
        }
    }

    /**
     * The engine passed in is ignored; the target engine is the one started.
     */
    @Override // app.media.AudioPreparedListener
    public final void onPrepared(AudioEngine audioEngine) {
        ((AudioEngine) this.target).play();
    }

    @Override // androidx.sqlite.db.SupportSQLiteOpenHelper.Factory
    public final SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        // The work database may be rebuilt when it cannot be read, and is kept out of backups.
        return new FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder((Context) this.target)
                .name(configuration.name).callback(configuration.callback).noBackupDirectory(true).allowDataLossOnRecovery(true).build());
    }

    /**
     * Builds a random selection over the definition's group, tracks and type, with a fresh
     * unseeded Random on each call; target is not used.
     */
    @Override // androidx.media3.exoplayer.trackselection.TrackSelectionUtil.AdaptiveTrackSelectionFactory
    public final ExoTrackSelection createAdaptiveTrackSelection(ExoTrackSelection.Definition definition) {
        return new RandomTrackSelection(definition.group, definition.tracks, definition.type, new Random());
    }

    /**
     * Wraps the collected flags in Player.Events and reports them to each listener, with the
     * target as the source player.
     */
    @Override // androidx.media3.common.util.ListenerSet.IterationFinishedEvent
    public final void invoke(Object obj, FlagSet flagSet) {
        ((Player.Listener) obj).onEvents((SimpleBasePlayer) this.target, new Player.Events(flagSet));
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        TextOnImageFragment textOnImageFragment = (TextOnImageFragment) this.target;
        Uri uri = (Uri) obj;
        // A null URI means nothing was picked, and only a log line is written.
        if (uri != null) {
            // The picked image is copied into the cache first; the copy's path is logged and goes
            // to the crop panel.
            String fileName = textOnImageFragment.getFileHelper().copyToCache(uri);
            Log.d("AB-PhotoPicker", "Selected URI: " + uri);
            Log.d("AB-PhotoPicker", "Selected Filename: " + fileName);
            ((BaseReaderActivity2) textOnImageFragment.getActivity()).showCropImage(fileName);
            return;
        }
        textOnImageFragment.getClass();
        Log.d("AB-PhotoPicker", "No media selected");
    }

    @Override // okhttp3.EventListener.Factory
    public final EventListener create(Call call) {
        // Every call shares the one listener.
        return (EventListener) this.target;
    }
}
