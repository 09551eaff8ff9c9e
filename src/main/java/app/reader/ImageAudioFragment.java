package app.reader;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import app.media.AudioEngine;
import app.media.AudioState;
import app.model.AudioItem;
import app.network.AppUtils;
import app.radio.RadioStation;
import app.ui.ClickHandler;
import app.ui3.BarGraphView;
import app.ui5.PlaybackButton;
import app.util3.StringUtils;

/**
 * The radio page (page 90, fragment tag "Radio"): the station's image fills the page, a play
 * button sits over it and a bar graph moves while the stream plays. The station id comes in the
 * argument "id". Tapping the button (ClickHandler kind 5) starts, resumes or stops the stream.
 */
public class ImageAudioFragment extends BaseReaderFragment {
    /** The station playing here, or null when its id is not configured. */
    public RadioStation station;
    /** The stream to play; null without a station. */
    public AudioItem audioItem;
    public AudioEngine audioEngine;
    public PlaybackButton playButton;
    public BarGraphView waveformView;
    public ImageView imageView;

    public final AudioEngine getAudioEngine() {
        return audioEngine;
    }

    /** A weak reference to this fragment; the click handler stores the engine it builds through it. */
    public final WeakReference<ImageAudioFragment> getStateHolder() {
        return new WeakReference<>(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String stationId = getArguments() != null ? getArguments().getString("id") : null;
        station = getBookContext().getRadioStations().findStation(stationId);
        audioItem = station != null && StringUtils.isNotBlank(station.url) ? new AudioItem(station.url, station.id) : null;

        FrameLayout root = new FrameLayout(requireActivity());
        root.setBackgroundColor(getBackgroundColor());

        imageView = new ImageView(requireActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (station != null && StringUtils.isNotBlank(station.image)) {
            Bitmap bitmap = AppUtils.loadAssetBitmap(requireActivity(), station.image);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
        root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        waveformView = new BarGraphView(requireActivity());
        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(requireActivity(), 60), Gravity.BOTTOM);
        root.addView(waveformView, barParams);

        playButton = new PlaybackButton(requireActivity());
        int size = AppUtils.dpToPx(requireActivity(), 72);
        root.addView(playButton, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        playButton.updateState(AudioState.PAUSED, playButton.getImageColor());
        // Without a stream there is nothing to play, so the button stays disabled.
        playButton.setEnabled(audioItem != null);
        playButton.setOnClickListener(new ClickHandler(5, this));
        return root;
    }

    /** Pauses the stream, keeping the engine so a tap resumes it. */
    public final void stopPlayback() {
        if (audioEngine != null && audioEngine.isPlaying()) {
            audioEngine.pause();
        }
        if (playButton != null) {
            playButton.updateState(AudioState.PAUSED, playButton.getImageColor());
        }
        if (waveformView != null) {
            waveformView.setActive(false);
        }
    }

    /** Stops the stream and releases its engine; the next tap builds a new one. */
    public final void stopRadio() {
        stopPlayback();
        if (audioEngine != null) {
            audioEngine.release();
            audioEngine = null;
        }
    }

    @Override
    public void onDestroy() {
        stopRadio();
        super.onDestroy();
    }
}
