package com.bumptech.glide.manager;

import android.util.Log;

import org.renvaren.app.lib.common.ai.AIManager;

import app.media.AudioEngine;
import app.media2.MediaItem2;
import app.network2.ResponseCallback;
import app.reader.AudioPlayerFragment;
import app.reader.ChapterFragment;
import app.ui5.ItemActionListener;
import app.ui5.OnScreenTapListener;
import app.util3.StringUtils;
import app.util3.Translator;

/**
 * Several small holders in one class; kind says which one an instance is.
 * Kind 1 looks up an audio clip for the player fragment (d): a clip found plays once on its own
 * engine, a missing one is reported by name, one still to be fetched is offered for download; c
 * says whether the notification controls were refreshed, e is the prompt type of the request.
 * Kind 2 receives the reply of an assistant task for the chapter fragment (d) from the AI manager
 * (e); c says whether follow-up chat is on, so that the reply is kept in the chat history.
 * Kind 3 is a configured text value (d) with the asset file it is read from (e); c says whether a
 * blank value may be reloaded from that file.
 */
public final class s implements ItemActionListener, ResponseCallback {
    public final int kind;
    public boolean c;
    public Object d;
    public Object e;

    public s(int kind) {
        this.kind = kind;
    }

    public s(Object d, boolean c, Object e, int kind) {
        this.kind = kind;
        this.d = d;
        this.c = c;
        this.e = e;
    }

    /** Kind 1: the clip is not on the device nor in the assets; the user is told its name. */
    @Override
    public void onItemClicked(MediaItem2 item) {
        AudioPlayerFragment fragment = (AudioPlayerFragment) this.d;
        fragment.refreshActivityUi();
        String message = Translator.INSTANCE.translate("Audio_File_Not_Found");
        if (StringUtils.isNotBlank(message)) {
            fragment.showMessageOnUi(message.replace("%filename%", StringUtils.getFileName(item.settings.fileName)));
        }
    }

    /** Kind 1: a long click takes the download path. */
    @Override
    public void onItemLongClicked(MediaItem2 item) {
        onItemMoved(item);
    }

    /**
     * Kind 1: the clip was found; it plays once on an engine of its own, released at its end. When
     * the clip cannot be queued the engine is released at once.
     */
    @Override
    public void onItemPlayed(MediaItem2 item) {
        AudioPlayerFragment fragment = (AudioPlayerFragment) this.d;
        if (fragment.getContext() == null) {
            return;
        }
        AudioEngine engine = new AudioEngine(fragment.getContext());
        if (fragment.prepareAudio(item.settings, engine) == 1 && engine.isReady()) {
            engine.completionListener = new OnScreenTapListener(1, engine);
            engine.play();
        } else {
            engine.release();
        }
    }

    /** Kind 1: the clip has to be downloaded first; the fragment asks for it (or fetches it). */
    @Override
    public void onItemMoved(MediaItem2 item) {
        ((AudioPlayerFragment) this.d).requestAudioDownload(item);
    }

    /** Kind 2: a failed request clears the pending reply and shows the message in the chat. */
    @Override
    public void onFailure(String message) {
        ((AIManager) this.e).resetPendingAssistantResponse("assistant-chat");
        ChapterFragment fragment = (ChapterFragment) this.d;
        ChapterFragment.appendResponse(fragment, message);
        fragment.runScript("hideCursor();");
        Log.i("AB-Assistant", "Response Failure: " + message);
    }

    /** Kind 2: an error reply clears the pending reply and shows the error in the chat. */
    @Override
    public void onResponseError(String message) {
        ((AIManager) this.e).resetPendingAssistantResponse("assistant-chat");
        ChapterFragment fragment = (ChapterFragment) this.d;
        ChapterFragment.appendResponse(fragment, "Error: " + message);
        fragment.runScript("hideCursor();");
        Log.i("AB-Assistant", "Response Error: " + message);
    }

    /**
     * Kind 2: with follow-up chat the streamed text is added to the chat history ("[DONE]" closes
     * it, keeping the last 20 messages); the text is shown in the chapter either way.
     */
    @Override
    public void onResponseSuccess(String text) {
        if (this.c) {
            AIManager manager = (AIManager) this.e;
            if ("[DONE]".equals(text)) {
                manager.finalizeAssistantResponse("assistant-chat", 20);
            } else {
                manager.appendAssistantResponse("assistant-chat", text);
            }
        }
        ChapterFragment.appendResponse((ChapterFragment) this.d, text);
    }
}
