package app.ui;

import app.reader.TextOnImageFragment;

import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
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
import androidx.media3.container.ReorderingBufferQueue;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.trackselection.RandomTrackSelection;
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil;
import androidx.media3.extractor.BinarySearchSeeker;
import androidx.media3.extractor.FlacStreamMetadata;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.extractor.text.CuesWithTiming;
import androidx.media3.extractor.text.SubtitleExtractor;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.work.impl.WorkDatabase;

import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.canvas.CanvasCompat;
import com.google.android.material.carousel.MaskableFrameLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;

import app.media.AudioEngine;
import media.AudioEngineListener;
import app.util2.ImmutableListBuilder;
import app.main.BaseReaderActivity2;
import fields.FormField;

import java.util.List;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.internal.Util;

/* Shared callback object; the id selects which target the call is forwarded to. */
public final class DelegatingCallback implements FragmentResultListener, AudioEngineListener, ActivityResultCallback, ListenerSet.IterationFinishedEvent, AsyncFunction, BinarySearchSeeker.SeekTimestampConverter, ReorderingBufferQueue.OutputConsumer, Consumer, SupportSQLiteOpenHelper.Factory, MaterialShapeDrawable.OnCornerSizeChangeListener, EventListener.Factory, InputConnectionCompat.OnCommitContentListener, DefaultTrackSelector.TrackInfo.Factory, TrackSelectionUtil.AdaptiveTrackSelectionFactory, AccessibilityViewCommand, CanvasCompat.CanvasOperation {

    public final int id;

    public final Object target;

    /**
     * Only run(Canvas) and accept(Object) read id; every other callback casts target to one fixed
     * type whatever id holds.
     */
    public DelegatingCallback(int i, Object obj) {
        this.id = i;
        // The target must match the interface this instance is handed out as. A mismatch fails
        // with ClassCastException when the callback fires, not here.
        this.target = obj;
    }

    @Override // androidx.core.view.inputmethod.InputConnectionCompat.OnCommitContentListener
    public final boolean onCommitContent(InputContentInfoCompat inputContentInfoCompat, int i, Bundle bundle) {
        // The target is cast to View and passed on unchanged, along with the commit arguments.
        return InputConnectionCompat.a((View) this.target, inputContentInfoCompat, i, bundle);
    }

    @Override // androidx.core.view.accessibility.AccessibilityViewCommand
    public final boolean perform(View view, AccessibilityViewCommand.CommandArguments commandArguments) {
        return BottomSheetDragHandleView.a((BottomSheetDragHandleView) this.target, view, commandArguments);
    }

    @Override // com.google.android.material.shape.MaterialShapeDrawable.OnCornerSizeChangeListener
    public final void onCornerSizeChange(float f) {
        MaterialButton.b((MaterialButton) this.target, f);
    }

    @Override // media.AudioEngineListener
    public void onMessage(String str) {
    }

    @Override // com.google.android.material.canvas.CanvasCompat.CanvasOperation
    public final void run(Canvas canvas) {
        // Only id 15 draws through MaskableFrameLayout. Any other id treats the target as a
        // NavigationView.
        switch (this.id) {
            case 15:
                MaskableFrameLayout.b((MaskableFrameLayout) this.target, canvas);
                break;
            default:
                NavigationView.a((NavigationView) this.target, canvas);
                break;
        }
    }

    @Override // androidx.media3.extractor.BinarySearchSeeker.SeekTimestampConverter
    public final long timeUsToTargetTime(long j) {
        // Seek positions become FLAC sample numbers, so the binary search works in samples. For
        // example, at 44,100 Hz, 2,000,000 µs maps to sample 88,200.
        return ((FlacStreamMetadata) this.target).getSampleNumber(j);
    }

    @Override // androidx.media3.container.ReorderingBufferQueue.OutputConsumer
    public final void consume(long j, ParsableByteArray parsableByteArray) {
        FragmentedMp4Extractor.c((FragmentedMp4Extractor) this.target, j, parsableByteArray);
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        // Id 10 hands the cue to SubtitleExtractor. Any other id only appends it to the target
        // list builder.
        switch (this.id) {
            case 10:
                SubtitleExtractor.a((SubtitleExtractor) this.target, (CuesWithTiming) obj);
                break;
            default:
                ((ImmutableListBuilder) this.target).add((CuesWithTiming) obj);
                break;
        }
    }

    @Override // com.google.common.util.concurrent.AsyncFunction
    public final ListenableFuture apply(Object obj) {
        return SimpleBasePlayer.r((ListenableFuture) this.target, obj);
    }

    @Override // androidx.fragment.app.FragmentResultListener
    public final void onFragmentResult(String str, Bundle bundle) {
        // SettingsPage.onCreate registers this with id 0, so the target is always that page here.
        SettingsPage settingsPage = (SettingsPage) this.target;
        String string = bundle.getString("keyboard_height_changed");
        // A result without this key changes nothing and does not re-render.
        if (string != null) {
            for (FormField formField : settingsPage.getSettings().getFields()) {
                // Only the first field with this placeholder is updated and saved.
                if (formField.placeholder.equals("resize-keyboard")) {
                    formField.selectedKey = string;
                    settingsPage.getBookConfig().saveField(formField);
                    break;
                }
            }
            // The page re-renders whenever the value is present, even if no field matched.
            settingsPage.onWebViewReady();
        }
    }

    @Override // media.AudioEngineListener
    public final void onEngineReady(AudioEngine audioEngine) {
        ((AudioEngine) this.target).start();
    }

    @Override // androidx.media3.exoplayer.trackselection.DefaultTrackSelector.TrackInfo.Factory
    public final List create(int i, TrackGroup trackGroup, int[] iArr) {
        return DefaultTrackSelector.b((DefaultTrackSelector.Parameters) this.target, i, trackGroup, iArr);
    }

    @Override // androidx.sqlite.db.SupportSQLiteOpenHelper.Factory
    public final SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return ((WorkDatabase.Companion) null).a((Context) this.target, configuration);
    }

    @Override // androidx.media3.exoplayer.trackselection.TrackSelectionUtil.AdaptiveTrackSelectionFactory
    public final ExoTrackSelection createAdaptiveTrackSelection(ExoTrackSelection.Definition definition) {
        return RandomTrackSelection.Factory.a((RandomTrackSelection.Factory) this.target, definition);
    }

    @Override // androidx.media3.common.util.ListenerSet.IterationFinishedEvent
    public final void invoke(Object obj, FlagSet flagSet) {
        SimpleBasePlayer.s((SimpleBasePlayer) this.target, (Player.Listener) obj, flagSet);
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        TextOnImageFragment textOnImageFragment = (TextOnImageFragment) this.target;
        Uri uri = (Uri) obj;
        // A null Uri means the picker closed without a selection; that case is only logged.
        if (uri != null) {
            // The file name is resolved from the Uri before logging, and the same name goes to the
            // crop panel.
            String fileName = textOnImageFragment.getFileResolver().getFileName(uri);
            Log.d("AB-PhotoPicker", "Selected URI: " + uri);
            Log.d("AB-PhotoPicker", "Selected Filename: " + fileName);
            ((BaseReaderActivity2) textOnImageFragment.hostActivity).getEditor().imagePanel.showCropImage(fileName);
            return;
        }
        // Its only effect is a NullPointerException if the target is null.
        textOnImageFragment.getClass();
        Log.d("AB-PhotoPicker", "No media selected");
    }

    @Override // okhttp3.EventListener.Factory
    public final EventListener create(Call call) {
        return Util.a((EventListener) this.target, call);
    }
}
