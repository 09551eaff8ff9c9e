/*
 * One class serves three roles, and the constructor used decides what payload and quality hold.
 * They hold a compress format and quality for transform, an AnnotationList and capacity for
 * VerseXmlHandler, or a ChapterFragment and position for accept. Each method casts payload to the
 * type its role expects.
 */
package app.markup2;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bytes.BytesResource;

import app.annotations.AnnotationList;
import app.buffer.BufferTransform;
import app.media.AudioEngine;
import app.media.Transcoder;
import app.reader.ChapterFragment;

import java.io.ByteArrayOutputStream;


// Transcoders
public final class ResourceTranscoder implements Transcoder, BufferTransform {
    public final Object payload;
    public final int quality;

    public ResourceTranscoder(int i, Object code) {
        payload = code;
        quality = i;
    }

    @Override
    public final Resource transform(Resource buffer, Options config) {
        // Compresses the bitmap into a byte array and recycles the input resource before wrapping
        // the bytes, so the input must not be used afterwards.
        BytesResource transcodedBuffer;
        ByteArrayOutputStream compressedOut = new ByteArrayOutputStream();
        Bitmap bitmap = (Bitmap) buffer.get();
        Bitmap.CompressFormat format = (Bitmap.CompressFormat) payload;
        bitmap.compress(format, quality, compressedOut);
        buffer.recycle();
        transcodedBuffer = new BytesResource(compressedOut.toByteArray());
        return transcodedBuffer;
    }

    /**
     * Sets the fragment position one past quality, e.g. quality 4 sets position 5.
     */
    @Override
    public void accept(AudioEngine engine) {
        ((ChapterFragment) payload).setPosition(quality + 1);
    }

    public ResourceTranscoder(int capacity) {
        quality = capacity;
        payload = new AnnotationList();
    }

    /**
     * With no arguments, the transform role uses JPEG at quality 100.
     */
    public ResourceTranscoder() {
        payload = Bitmap.CompressFormat.JPEG;
        quality = 100;
    }
}
