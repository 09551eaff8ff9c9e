/*
 * Builds an MP4 slideshow from one audio file and a list of images, and also holds a set of
 * unrelated helpers for JSON text, futures, drawables, checked arithmetic and class lookup.
 * createVideoFromAudio selects the audio track and picks the video size, then encodeVideo asks
 * createVideoEncoder for an AVC encoder. It tries a Surface encoder drawn through EGL first and
 * falls back to one fed with I420 buffers. Both encode loops decode the images with
 * decodeScaledBitmaps, emit 30 frames per second and copy the already compressed audio samples
 * unchanged into the same MediaMuxer. releaseEncoder and releaseAll tear the codecs down.
 * trimAudioToAac separately decodes a time range of audio and re-encodes it to AAC. The only
 * shared mutable state is the volatile drawable flag.
 */
package app.media3

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.opengl.EGL14
import android.opengl.EGLExt
import android.opengl.GLES20
import android.os.Build
import android.util.Log
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.concurrent.futures.a_2
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.exifinterface.media.ExifInterface
import app.collections.ValueHolder
import app.function.Func0
import app.function.Func1
import app.json.JsonArray
import app.json.JsonObject
import app.media.LoadCallback
import app.media.SurfaceRenderer
import app.readonly.ReadOnlyAbstractList
import app.video.ComposeRequest
import app.video.Dimensions
import app.video.SlideImage
import app.util3.StringUtils
import app.util4.ResultBuilder
import R.LazyValue
import app.wrappers.PlainWrapper
import app.wrappers.SerializableWrapper
import app.wrappers.WrappableValue
import com.bumptech.glide.c_2
import com.google.common.base.Strings
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.io.IOException
import java.io.Serializable
import java.nio.ByteBuffer
import java.util.Collections
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.regex.Pattern
import org.xml.sax.helpers.AttributesImpl
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.reflect.KClass

object MediaComposer {
    /**
     * Starts true and is set to false for good by loadDrawable once the AppCompat drawable path
     * fails with NoClassDefFoundError. After that, every call goes straight to ResourcesCompat. It
     * is volatile so a flip made on one thread is seen by the others.
     */
    @JvmField
    @Volatile
    var useAppCompatDrawables = true

    /**
     * Entry point for building a slideshow. It reports the result only through the callback:
     * onFailure for an empty or null image list or for any exception on the way, and onSuccess
     * from encodeVideo. It does not return a value and does not throw. The extractor it opens is
     * released on every path.
     */
    @JvmStatic
    fun createVideoFromAudio(request: ComposeRequest, callback: LoadCallback) {
        val images = request.images
        // Without images there is nothing to show, so the call fails at once and no extractor is
        // opened.
        if (images != null && !images.isEmpty()) {
            val audioPath = request.audioPath
            val outputPath = request.outputPath
            val imageList = request.images
            Log.i(
                "AB-MediaComposer",
                "Making video from audio clip and " +
                    (if (imageList != null && !imageList.isEmpty() && request.images.size == 1) "1 image"
                    else "${request.images.size} images") +
                    "..."
            )
            var extractor: MediaExtractor? = null
            try {
                extractor = MediaExtractor()
                extractor.setDataSource(audioPath)
                // Selecting the track here matters, because the encode loops later read samples
                // from this same extractor and expect to get audio only.
                val format = selectAudioTrack(extractor)
                // The length of the audio track becomes the length of the video, in microseconds.
                val durationUs = format.getLong(MediaFormat.KEY_DURATION)
                val size = resolveVideoSize(request)
                val width = size.width
                val height = size.height
                Log.i("AB-MediaComposer", "Video size: ${width}x$height")
                encodeVideo(request, callback, width, height, durationUs, format, extractor, outputPath)
            } catch (e: Exception) {
                e.toString()
                callback.onFailure()
            } finally {
                // The extractor is released even when encoding threw. By then encodeVideo has also
                // released its muxer and codec.
                extractor?.release()
            }
            return
        }
        callback.onFailure()
    }

    /**
     * Returns values that are already wrapped unchanged, so wrapping is never nested. Any other
     * Serializable is put in a SerializableWrapper and everything else in a PlainWrapper. The two
     * wrapper checks come first, so a wrapper that also happens to be Serializable is not wrapped
     * again.
     */
    @JvmStatic
    fun toSerializable(wrappableValue: WrappableValue): WrappableValue {
        return when (wrappableValue) {
            is PlainWrapper ->
                wrappableValue

            is SerializableWrapper ->
                wrappableValue

            is Serializable ->
                SerializableWrapper(wrappableValue)

            else ->
                PlainWrapper(wrappableValue)
        }
    }

    /**
     * Uses the requested size when both sides are positive. Otherwise it reads only the bounds of
     * the first image, so the request must hold at least one SlideImage. Example: a 4000x3000
     * photo gives scale = min(1024/4000, 1024/3000) = 0.256, which yields 1024x768.
     */
    @JvmStatic
    fun resolveVideoSize(request: ComposeRequest): Dimensions {
        val requested = request.dimensions
        var width = requested.width
        var height = requested.height
        // A zero or negative side in the request means no size was requested, and the size is
        // taken from the first image instead.
        if (width <= 0 || height <= 0) {
            val path = (request.images[0] as SlideImage).path
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            width = options.outWidth
            height = options.outHeight
            // Unreadable bounds leave outWidth and outHeight at -1, so the fixed 640x480 size is
            // used.
            if (width <= 0 || height <= 0) { // Fallback seguro si BitmapFactory no sabe las dimensiones
                width = 640
                height = 480
            } else {
                val maxSide = 1024
                // Images whose sides are both within 1024 keep their own size. Larger ones are
                // scaled by the tighter of the two ratios, so the aspect is kept and no side goes
                // below 16.
                if (width > maxSide || height > maxSide) {
                    val scale = min(maxSide.toFloat() / width, maxSide.toFloat() / height)
                    width = max(16, (width * scale).roundToInt())
                    height = max(16, (height * scale).roundToInt())
                }
            }
        }
        val size = Dimensions()
        size.width = width
        size.height = height
        return size
    }

    /**
     * Decodifica las imágenes con corrección de orientación y escalado
     * (submuestreo por potencias de 2 hasta caber en maxWidth x maxHeight).
     */
    @JvmStatic
    fun decodeScaledBitmaps(slides: List<*>, maxWidth: Int, maxHeight: Int): Array<Bitmap?> {
        // One slot per slide, filled in order. A decode failure throws IOException, and the
        // bitmaps already decoded are simply dropped.
        val bitmaps = arrayOfNulls<Bitmap>(slides.size)
        var index = 0
        while (index < slides.size) {
            val path = (slides[index] as SlideImage).path
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            // Doubles the sample size until the subsampled bounds fit. Example: 4000x3000 into
            // 1024x768 tries 1 and 2 (2000x1500), then stops at 4 (1000x750).
            options.inSampleSize = 1
            while (true) {
                val sampleSize = options.inSampleSize
                if (options.outWidth / sampleSize <= maxWidth && options.outHeight / sampleSize <= maxHeight) {
                    options.inJustDecodeBounds = false
                    var bitmap = BitmapFactory.decodeFile(path, options)
                        ?: throw IOException(a_2.j("Could not decode image: ", path))
                    // EXIF values 3, 6 and 8 map to 180, 90 and 270 degrees. Any other value, the
                    // default 1 included, leaves the matrix as identity, so no rotated copy is
                    // made.
                    val orientation = ExifInterface(path).getAttributeInt("Orientation", 1)
                    val matrix = Matrix()
                    when (orientation) {
                        3 -> matrix.postRotate(180.0f)
                        6 -> matrix.postRotate(90.0f)
                        8 -> matrix.postRotate(270.0f)
                    }
                    // The rotation is applied after the size check, so width and height trade
                    // places for 90 and 270 degrees. A rotated bitmap that no longer fits is
                    // scaled down again with its aspect kept.
                    if (!matrix.isIdentity) {
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                        // Example: 1000x750 rotated by 90 degrees becomes 750x1000, which is too
                        // tall for 1024x768. fit = min(1.365, 0.768) = 0.768, so the bitmap is
                        // scaled to 576x768.
                        if (bitmap.width > maxWidth || bitmap.height > maxHeight) {
                            val fit = min(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
                            bitmap = Bitmap.createScaledBitmap(
                                bitmap,
                                min(maxWidth, max(1, (bitmap.width * fit).toInt())),
                                min(maxHeight, max(1, (bitmap.height * fit).toInt())),
                                true
                            )
                        }
                    }
                    bitmaps[index] = bitmap
                    index++
                    break
                }
                options.inSampleSize = sampleSize * 2
            }
        }
        return bitmaps
    }

    /**
     * Decodes the selected audio track from sMs to eMs with codecA, re-encodes the PCM to AAC-LC
     * at 128 kbps and writes it to the muxer. The time stamps are shifted so the output starts at
     * zero. The caller must have selected the track and configured and started codecA. The caller
     * keeps ownership of the extractor, the decoder and the muxer. Only the AAC encoder created
     * here is released in this method. It throws IOException when no AAC frame reached the muxer.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun trimAudioToAac(extractor: MediaExtractor, codecA: MediaCodec, muxer: MediaMuxer, sMs: Long, eMs: Long, callback: LoadCallback) {
        // Millisecond bounds become microseconds. Example: 5000 to 12000 ms gives the range
        // 5,000,000 to 12,000,000 us.
        val startUs = sMs * 1000
        val endUs   = eMs * 1000

        /* posiciona el extractor en el inicio del recorte */
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        // The seek lands on a sync sample at or before the start, so samples before startUs are
        // skipped one by one. A negative sampleTime, which means end of stream, also stops the
        // loop.
        while (extractor.sampleTime in 0L until startUs) extractor.advance()

        val inA   = MediaCodec.BufferInfo()
        val outA  = MediaCodec.BufferInfo()

        /* ---------- control de progreso ---------- */
        val totalSec = (eMs - sMs) / 1000
        // Starts at -1 so that second 0 is reported too. Progress is reported at most once per
        // whole second and never past totalSec.
        var lastReported = -1L

        var audioEnc: MediaCodec? = null
        var encEos = false
        var decEos = false
        var samplesWritten = 0
        var extractorEos = false
        var writeAac  = false
        var decToEncEos = false
        var aacTrack  = -1
        // Holds a decoder output buffer whose PCM did not fit into the encoder in one pass. The
        // next iteration keeps feeding from this index instead of dequeuing a new one, so the
        // decoder buffer is released only after all of its bytes were queued.
        var pendingOutIdx = -1

        /* ==================== Bucle DEC→ENC→MUX ==================== */
        try {
        // The loop ends only after the decoder has given its EOS buffer and the encoder has
        // returned its own EOS output.
        while (!encEos || !decEos) {
            /* ---- EXTRACTOR → DEC ---- */
            if (!extractorEos) {
                val inIdx = codecA.dequeueInputBuffer(10_000)
                if (inIdx >= 0) {
                    val size = extractor.readSampleData(codecA.getInputBuffer(inIdx)!!, 0)
                    val samplePTS = extractor.sampleTime

                    // A sample at or past endUs, an empty read or a negative time ends the input.
                    // The decoder then gets an empty EOS buffer, and no more samples are read.
                    if (size > 0 && samplePTS >= 0L && samplePTS < endUs) {
                        /* pasa el buffer al decodificador */
                        codecA.queueInputBuffer(inIdx, 0, size, samplePTS, 0)
                        extractor.advance()
                    } else {
                        codecA.queueInputBuffer(inIdx, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        extractorEos = true
                    }
                }
            }

            /* ---- salida decodificador ---- */
            if (!decEos) {
                // Reuses the pending index, whose BufferInfo in inA still holds the offset and
                // size that remain to be fed.
                val outIdx = if (pendingOutIdx >= 0) pendingOutIdx else codecA.dequeueOutputBuffer(inA, 10_000)

                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The AAC encoder can only be made once the decoder reports its PCM format,
                    // because the sample rate and channel count are copied from it. A later format
                    // change does not replace the encoder.
                    if (audioEnc == null) {
                        val pcmFmt = codecA.outputFormat
                        val aacFmt = MediaFormat.createAudioFormat(
                            MediaFormat.MIMETYPE_AUDIO_AAC,
                            pcmFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                            pcmFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        ).apply {
                            setInteger(MediaFormat.KEY_AAC_PROFILE,
                                MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                            setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
                        }
                        val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
                        encoder.configure(aacFmt, null, null,
                            MediaCodec.CONFIGURE_FLAG_ENCODE)
                        Log.i("AB-MediaComposer", "Created audio encoder: " + encoder.name + " (audio/mp4a-latm)")
                        encoder.start()
                        audioEnc = encoder
                    }
                    // Skips the encoder drain for this pass. The loop comes back at once to read
                    // more decoder output.
                    continue
                }

                if (outIdx >= 0) {
                    val pcm = codecA.getOutputBuffer(outIdx) // ByteBuffer PCM
                    val isEOS = (inA.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0

                    /* ===== bombea PCM dentro del encoder ===== */
                    while (inA.size > 0 && audioEnc != null) {
                        val encIn = audioEnc.dequeueInputBuffer(10_000)
                        if (encIn < 0) break

                        val encBuf = audioEnc.getInputBuffer(encIn)!!
                        encBuf.clear()
                        val chunk = min(inA.size, encBuf.capacity())
                        // The limit is set before the position, so the PCM buffer exposes exactly
                        // offset to offset+chunk for the put.
                        pcm!!.limit(inA.offset + chunk).position(inA.offset)
                        encBuf.put(pcm)

                        /* PTS renormalizado */
                        val ptsChunk = inA.presentationTimeUs - startUs
                        // The EOS flag goes only on the chunk that empties an EOS decoder buffer,
                        // so the encoder sees end of stream after the last PCM bytes.
                        val flags = if (isEOS && chunk == inA.size)
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                        audioEnc.queueInputBuffer(encIn, 0, chunk, ptsChunk, flags)
                        if (flags != 0) decToEncEos = true

                        // Every chunk of one decoder buffer carries that buffer's time stamp.
                        // Example: with startUs 5,000,000, a buffer at 7,300,000 gets 2,300,000
                        // and reports second 2.
                        val secDone = ptsChunk / 1_000_000
                        if (secDone != lastReported && secDone <= totalSec) {
                            lastReported = secDone
                            callback.onProgress(secDone.toInt())
                        }

                        // Moves past the chunk that was just queued. When size reaches zero, the
                        // decoder buffer can be released.
                        inA.offset += chunk; inA.size -= chunk
                    }
                    if (inA.size == 0) {
                        codecA.releaseOutputBuffer(outIdx, false)
                        pendingOutIdx = -1
                        if (isEOS) decEos = true
                    } else {
                        // Part of the PCM is still waiting, so the decoder buffer stays owned here
                        // and is not released yet.
                        pendingOutIdx = outIdx
                    }
                }
            }

            /* ---- propaga EOS al encoder una sola vez ---- */
            if (decEos && !encEos && !decToEncEos && audioEnc != null) {
                // This covers the case where the decoder's EOS came on an empty buffer, so no
                // chunk carried the flag. A separate empty EOS input is queued once, with the last
                // time stamp that was seen.
                val encIn = audioEnc.dequeueInputBuffer(10_000)
                if (encIn >= 0) {
                    audioEnc.queueInputBuffer(encIn, 0, 0,
                        inA.presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    decToEncEos = true
                }
            }

            /* ---- salida encoder → muxer ---- */
            if (audioEnc != null) {
                // Drains the encoder without waiting, until it reports that no output is ready.
                var drain = true
                while (drain) {
                    val outEnc = audioEnc.dequeueOutputBuffer(outA, 0)
                    when {
                        outEnc == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            if (!writeAac) {
                                // The muxer is started once, with the single AAC track, as soon as
                                // the encoder gives its real output format.
                                aacTrack  = muxer.addTrack(audioEnc.outputFormat)
                                muxer.start()
                                writeAac = true
                            }
                        }

                        outEnc == MediaCodec.INFO_TRY_AGAIN_LATER        ->  drain = false

                        outEnc >= 0 -> {
                            val aacBuf = audioEnc.getOutputBuffer(outEnc)
                            // Output that comes before the muxer was started, and buffers that are
                            // empty, are not written. Only written frames count toward
                            // samplesWritten.
                            if (outA.size > 0 && writeAac) {
                                aacBuf!!.position(outA.offset).limit(outA.offset + outA.size)
                                muxer.writeSampleData(aacTrack, aacBuf, outA)
                                samplesWritten++
                            }
                            if ((outA.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                                encEos = true
                            audioEnc.releaseOutputBuffer(outEnc, false)
                        }
                    }
                }
            }
        }

        // The check runs before the muxer is stopped, so a muxer that was never started or never
        // written is not stopped here.
        if (samplesWritten == 0) {
            throw IOException("No AAC frames reached muxer \u2013 aborting.")
        }

        if (writeAac) {
            muxer.stop()
        }
        } finally {
            // The AAC encoder made here is stopped and released on every exit.
            releaseAll(null, audioEnc, null)
        }
    }

    /* ------------------------------------------------------------------------- */
    /*          E N C O D E R   –   B U F F E R S   I 4 2 0                      */
    /* ------------------------------------------------------------------------- */
    @JvmStatic
    fun encodeSlideshowBuffers(
        request: ComposeRequest,
        durationUs: Long,
        audioFmt: MediaFormat,
        ext: MediaExtractor,
        vEnc: MediaCodec,
        muxer: MediaMuxer
    ) {
        // Encodes the slideshow by filling the encoder's input buffers with I420 frames at 30 fps.
        // It copies the compressed audio samples into the muxer whenever the encoder has no output
        // ready. The codec must be started and configured for flexible YUV input. The muxer and
        // codec are released in every case.
        val fmt = vEnc.inputFormat
        val w = fmt.getInteger(MediaFormat.KEY_WIDTH)
        val h = fmt.getInteger(MediaFormat.KEY_HEIGHT)
        // When the encoder reports no stride or slice height, the plane rows are taken to be
        // exactly the frame width and height.
        val stride = if (fmt.containsKey("stride")) fmt.getInteger("stride") else w
        val sliceH = if (fmt.containsKey("slice-height")) fmt.getInteger("slice-height") else h
        // Example: stride 640 and slice height 480 give 307,200 luma bytes plus two quarter-size
        // chroma planes, 460,800 in all.
        val frameLen = stride * sliceH * 3 / 2   // I420

        // The buffer dequeued to read the capacity is kept and filled with the first frame.
        var firstInIdx = vEnc.dequeueInputBuffer(10_000)
        val capacity = vEnc.getInputBuffer(firstInIdx)!!.capacity()
        if (capacity < frameLen) {
            throw IOException("Encoder input buffer too small ($capacity < $frameLen)")
        }

        val samples = request.images
        // The bitmaps are fitted within the encoder's width and height, so bitmapToI420 only has
        // to pad the frame, never crop it.
        val bitmaps = decodeScaledBitmaps(samples, w, h)
        var currentBitmap = bitmaps[0]!!
        // The end of the first slide in microseconds. Each later slide adds its own duration to
        // this running total.
        var nextSlideStartTimeUs = (samples[0] as SlideImage).durationMs * 1000L
        val vBufInfo = MediaCodec.BufferInfo()
        val aBufInfo = MediaCodec.BufferInfo()
        // Each compressed audio sample must fit in this 256 KiB direct buffer.
        val aBuf = ByteBuffer.allocateDirect(256 * 1024)
        // Each frame lasts 33,333 us, and each queued frame advances vPTS by that much.
        val vFrameDurationUs = 1_000_000L / 30
        Log.i("AB-MediaComposer", "Processing slideshow video via buffers (I-420)")

        var vPTS = 0L
        var videoEosReceived = false
        var videoEosSent = false
        var muxerStarted = false
        var currentSlide = 0
        var vTrackIndex = -1
        var aTrackIndex = -1
        var audioEosReached = false

        try {
            frames@ while (!(videoEosReceived && audioEosReached)) {
                if (!videoEosReceived && !videoEosSent) {
                    // The first pass uses the buffer that was taken for the capacity check. The
                    // index is then cleared, so later passes dequeue a new one.
                    val inIdx = if (firstInIdx >= 0) firstInIdx else vEnc.dequeueInputBuffer(10_000)
                    firstInIdx = -1
                    if (inIdx >= 0) {
                        val inBuf = vEnc.getInputBuffer(inIdx)!!
                        inBuf.clear()
                        bitmapToI420(currentBitmap, inBuf, stride, sliceH)
                        vEnc.queueInputBuffer(inIdx, 0, frameLen, vPTS, 0)
                        vPTS += vFrameDurationUs

                        // Cambio de slide
                        if (vPTS >= nextSlideStartTimeUs) {
                            // When the last slide is reached, the current bitmap stays on screen
                            // until the duration ends.
                            val next = currentSlide + 1
                            if (next < samples.size) {
                                currentBitmap = bitmaps[next]!!
                                nextSlideStartTimeUs += (samples[next] as SlideImage).durationMs * 1000L
                                currentSlide = next
                            }
                        }

                        // The EOS needs one more free input buffer. If none is free, the next pass
                        // queues one more frame and tries again.
                        if (vPTS >= durationUs && !videoEosReceived) {
                            val eosIdx = vEnc.dequeueInputBuffer(10_000)
                            if (eosIdx >= 0) {
                                vEnc.queueInputBuffer(eosIdx, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                videoEosSent = true
                            }
                        }
                    }
                }

                // Drains encoded video until the encoder has nothing ready. Then it writes at most
                // one audio sample and goes back to the outer loop to queue the next frame.
                while (true) {
                    val outIdx = vEnc.dequeueOutputBuffer(vBufInfo, 10_000)
                    if (outIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        /* ──  A U D I O  →  M U X E R  ── */
                        if (!audioEosReached && muxerStarted) {
                            // Audio is copied only once the muxer has started, since both tracks
                            // are added at the same moment. The samples are written as they are,
                            // with no re-encoding.
                            aBuf.clear()
                            val size = ext.readSampleData(aBuf, 0)
                            if (size < 0) {
                                audioEosReached = true
                            } else {
                                // A negative sample time is clamped to zero before the sample is
                                // written.
                                aBufInfo.set(0, size, max(0L, ext.sampleTime), ext.sampleFlags)
                                aBuf.limit(size)
                                muxer.writeSampleData(aTrackIndex, aBuf, aBufInfo)
                                ext.advance()
                            }
                        }
                        continue@frames
                    }
                    // Both tracks are added at this point and the muxer is started. MediaMuxer
                    // accepts no new track after start, and this is the first moment the video
                    // format is known.
                    if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        vTrackIndex = muxer.addTrack(vEnc.outputFormat)
                        aTrackIndex = muxer.addTrack(audioFmt)
                        muxer.start()
                        muxerStarted = true
                    } else if (outIdx >= 0) {
                        // Video output that comes before the muxer started, and empty buffers, are
                        // dropped.
                        if (vBufInfo.size > 0 && muxerStarted) {
                            muxer.writeSampleData(vTrackIndex, vEnc.getOutputBuffer(outIdx)!!, vBufInfo)
                        }
                        if ((vBufInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                            videoEosReceived = true
                        vEnc.releaseOutputBuffer(outIdx, false)
                    }
                }
            }
            // The muxer is stopped only if it was started. releaseEncoder then releases it either
            // way.
            if (muxerStarted) {
                muxer.stop()
            }
        } finally {
            releaseEncoder(muxer, vEnc, null)
        }
    }

    /* ------------------------------------------------------------------------- */
    /*      E N C O D E R   –   P a t h   r á p i d o   c o n   E G L            */
    /* ------------------------------------------------------------------------- */
    @JvmStatic
    fun encodeSlideshowSurface(
        request: ComposeRequest,
        dur: Long,
        aFmt: MediaFormat,
        ext: MediaExtractor,
        vEnc: MediaCodec,
        eglR: SurfaceRenderer,
        muxer: MediaMuxer
    ) {
        // Encodes the slideshow by drawing each frame through the renderer's EGL surface, which
        // feeds the encoder's input Surface. Each pass through the loop draws at most one frame,
        // drains at most one encoded buffer without waiting, and copies at most one audio sample.
        // The muxer, the codec and the EGL objects are released in every case.
        val samples = request.images
        val inputFormat = vEnc.inputFormat
        val bitmaps = decodeScaledBitmaps(
            samples,
            inputFormat.getInteger(MediaFormat.KEY_WIDTH),
            inputFormat.getInteger(MediaFormat.KEY_HEIGHT)
        )

        // Estado
        var curSlide = bitmaps[0]!!
        // With only one slide the threshold is never reached, so that bitmap is drawn for the
        // whole duration.
        var nextThr = if (samples.size > 1) (samples[0] as SlideImage).durationMs * 1000L else Long.MAX_VALUE
        val vFrameDur = 1_000_000L / 30

        val vInfo = MediaCodec.BufferInfo()
        val aInfo = MediaCodec.BufferInfo()
        val aBuf = ByteBuffer.allocateDirect(256 * 1024)
        Log.i("AB-MediaComposer", "Processing slideshow video using Surface...")

        var vTrackIndex = -1
        var idx = 0
        var aTrackIndex = -1
        var videoEos = false        // EOS recibido del encoder
        var videoEosSignalled = false
        var muxerStarted = false
        var vPtsUs = 0L
        var audioEosReached = false
        var elapsedMs = 0

        try {
            while (!(videoEos && audioEosReached)) {
                if (!videoEos && !videoEosSignalled) {
                    // Frames are drawn until the next frame time would reach the audio length.
                    // After that the input is closed.
                    if (vPtsUs < dur) {
                        // Cambio de slide
                        if (vPtsUs >= nextThr) {
                            // Example with slide durations 2000, 3000 and 1000 ms: at 2,000,000 us
                            // slide 1 starts and the next threshold becomes 5,000,000 us. At
                            // 5,000,000 us slide 2 starts, and since it is last, the threshold
                            // becomes Long.MAX_VALUE.
                            elapsedMs += (samples[idx] as SlideImage).durationMs
                            val next = idx + 1
                            curSlide = bitmaps[next]!!
                            nextThr = if (next + 1 < samples.size)
                                (elapsedMs + (samples[next] as SlideImage).durationMs) * 1000L
                            else
                                Long.MAX_VALUE
                            idx = next
                        }
                        eglR.drawBitmap(curSlide)
                        val eglSurface = eglR.eglSurface
                        val eglDisplay = eglR.eglDisplay
                        /* presentation time en ns */
                        val ptsNs = vPtsUs * 1000
                        // The frame time is set only when the display supports the presentation
                        // time extension. Otherwise the encoder uses its own time stamps.
                        val extensions = EGL14.eglQueryString(eglDisplay, EGL14.EGL_EXTENSIONS)
                        if (extensions != null && extensions.contains("EGL_ANDROID_presentation_time")) {
                            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, ptsNs)
                        }
                        // Swapping buffers hands the drawn frame to the encoder's input Surface.
                        EGL14.eglSwapBuffers(eglDisplay, eglSurface)
                        vPtsUs += vFrameDur
                    } else {
                        // With Surface input, EOS is signalled on the codec and not by an input
                        // buffer. videoEosSignalled stops further drawing right away, and the loop
                        // runs until the encoder returns EOS.
                        vEnc.signalEndOfInputStream()
                        videoEosSignalled = true
                    }
                }

                /* ───── ENCODER → MUXER (pista video) ─────────────────── */
                val outIdx = vEnc.dequeueOutputBuffer(vInfo, 0)
                // Both tracks are added and the muxer is started as soon as the encoder reports
                // its output format.
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    vTrackIndex = muxer.addTrack(vEnc.outputFormat)
                    aTrackIndex = muxer.addTrack(aFmt)
                    muxer.start()
                    muxerStarted = true
                } else if (outIdx >= 0) {
                    if (vInfo.size > 0 && muxerStarted) {
                        val outBuf = vEnc.getOutputBuffer(outIdx)!!
                        // The output buffer is narrowed to exactly the encoded bytes before it is
                        // written.
                        outBuf.position(vInfo.offset)
                        outBuf.limit(vInfo.offset + vInfo.size)
                        muxer.writeSampleData(vTrackIndex, outBuf, vInfo)
                    }
                    vEnc.releaseOutputBuffer(outIdx, false)
                    if ((vInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                        videoEos = true
                }

                /* ─── A U D I O  →  M U X E R ─── */
                if (!audioEosReached && muxerStarted) {
                    // Audio samples are copied unchanged, interleaved one per pass with the video,
                    // and only after the muxer has started.
                    aBuf.clear()
                    val size = ext.readSampleData(aBuf, 0)
                    if (size < 0) {
                        audioEosReached = true
                    } else {
                        aInfo.set(0, size, max(0L, ext.sampleTime), ext.sampleFlags)
                        aBuf.limit(size)
                        muxer.writeSampleData(aTrackIndex, aBuf, aInfo)
                        ext.advance()
                    }
                }
            }
            // A muxer that never started is not stopped. releaseEncoder still releases it.
            if (muxerStarted) {
                muxer.stop()
            }
        } finally {
            releaseEncoder(muxer, vEnc, eglR)
        }
    }

    /**
     * Collects the first tag from start onward, from its '<' up to the next '>'. Characters before
     * the '<' are skipped. Example: "ab<x y>z" from 0 gives "<x y>". It returns "" when no '>'
     * follows.
     */
    @JvmStatic
    fun extractTag(start: Int, text: String): String {
        val builder = StringBuilder()
        var closed = false
        var inTag = false
        var index = start
        while (!closed && index < text.length) {
            val ch = text[index]
            if (ch == '<') {
                builder.append(ch)
                inTag = true
            } else if (ch == '>') {
                builder.append(ch)
                closed = true
            } else if (inTag) {
                builder.append(ch)
            }
            index++
        }
        // Only a tag whose '>' was found is returned. A tag left open at the end of the text
        // yields "".
        if (closed) {
            return builder.toString()
        }
        return ""
    }

    /**
     * Releases whichever of the three objects are not null.
     */
    @JvmStatic
    fun releaseAll(extractor: MediaExtractor?, codec: MediaCodec?, muxer: MediaMuxer?) {
        extractor?.release()
        if (codec != null) {
            // stop throws IllegalStateException when the codec is not in a started state. It is
            // ignored so that release still runs.
            try {
                codec.stop()
            } catch (e: IllegalStateException) {
                // se ignora; el códec se libera igualmente
            }
            codec.release()
        }
        muxer?.release()
    }

    /**
     * Releases the muxer first and then stops and releases the codec. When a renderer is given, it
     * also tears down its GL texture, EGL surface, context and display, and its input Surface.
     */
    @JvmStatic
    fun releaseEncoder(muxer: MediaMuxer, codec: MediaCodec, renderer: SurfaceRenderer?) {
        muxer.release()
        try {
            codec.stop()
        } catch (e: IllegalStateException) {
            // se ignora; el códec se libera igualmente
        } finally {
            codec.release()
        }
        if (renderer != null) {
            val display = renderer.eglDisplay
            val surface = renderer.eglSurface
            val context = renderer.eglContext
            // The renderer's context must be current for glDeleteTextures to act on its texture.
            EGL14.eglMakeCurrent(display, surface, surface, context)
            GLES20.glDeleteTextures(1, intArrayOf(renderer.textureId), 0)
            val noSurface = EGL14.EGL_NO_SURFACE
            // The context is detached before its surface and context are destroyed and the display
            // is terminated.
            EGL14.eglMakeCurrent(display, noSurface, noSurface, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroySurface(display, surface)
            EGL14.eglDestroyContext(display, context)
            EGL14.eglTerminate(display)
            renderer.surface.release()
        }
    }

    /**
     * Nulls the half-open range fromIndex until toIndex. Nothing happens when fromIndex is greater
     * than or equal to toIndex.
     */
    @JvmStatic
    fun clearRange(array: Array<Any?>, fromIndex: Int, toIndex: Int) {
        for (index in fromIndex until toIndex) {
            array[index] = null
        }
    }

    /**
     * Selects the first track whose MIME type starts with "audio/" and returns its format. Later
     * audio tracks are ignored. A file with no audio track throws IOException.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun selectAudioTrack(extractor: MediaExtractor): MediaFormat {
        for (i in 0 until extractor.trackCount) {
            val trackFormat = extractor.getTrackFormat(i)
            val mime = trackFormat.getString(MediaFormat.KEY_MIME)
            if (mime != null && mime.startsWith("audio/")) {
                extractor.selectTrack(i)
                return trackFormat
            }
        }
        throw IOException("No audio track found in source file")
    }

    /**
     * Removes one trailing comma, together with the whitespace around it. Example: "a, b , "
     * becomes "a, b". Null, blank text and text with no trailing comma are returned unchanged.
     */
    @JvmStatic
    fun stripTrailingComma(value: String?): String? {
        var result = value
        if (StringUtils.isNotBlank(result)) {
            val text = result!!
            var index = text.length - 1
            // Skips trailing whitespace, so a comma followed by spaces still counts as trailing.
            while (index >= 0 && Character.isWhitespace(text[index])) {
                index--
            }
            if (index >= 0 && text[index] == ',') {
                result = text.substring(0, index).trim()
            }
        }
        return result
    }

    /**
     * Copies any iterable into an ImmutableList and wraps it in a ValueHolder. Collections go
     * through copyOf. Other iterables take the zero-element or one-element shortcuts, or else a
     * builder.
     */
    @JvmStatic
    fun copyToImmutableList(iterable: Iterable<*>): ValueHolder {
        val list: ImmutableList<Any?>
        if (iterable is Collection<*>) {
            list = ImmutableList.copyOf(iterable)
        } else {
            val iterator = iterable.iterator()
            if (!iterator.hasNext()) {
                list = ImmutableList.of()
            } else {
                val first = iterator.next()
                if (!iterator.hasNext()) {
                    list = ImmutableList.of(first)
                } else {
                    // Only iterables with two or more elements get here. The first element was
                    // already taken from the iterator, so it is added before the loop.
                    val builder = ImmutableList.builderWithExpectedSize<Any?>(4)
                    builder.add(first)
                    while (iterator.hasNext()) {
                        builder.add(iterator.next())
                    }
                    list = builder.build()
                }
            }
        }
        return ValueHolder(22, list)
    }

    /**
     * Writes the map as a JSON object with entries separated by ", " and keys followed by ": ".
     * Example: {"a": 1, "b": 2}. Every key is cast to String, so a non-String key throws
     * ClassCastException. Nested values get depth+1.
     */
    @JvmStatic
    fun appendJsonObject(builder: StringBuilder, map: Map<*, *>, depth: Int) {
        builder.append('{')
        var count = 0
        for (entry in map.entries) {
            if (count > 0) {
                builder.append(',')
            }
            if (count > 0) {
                builder.append(' ')
            }
            // A null key is written as "", since appendJsonString turns null into the empty
            // string.
            appendJsonString(builder, entry.key as String?)
            builder.append(": ")
            appendJsonValue(builder, entry.value, depth + 1)
            count++
        }
        builder.append('}')
    }

    /**
     * Writes value as a quoted JSON string. Null becomes "". The quote, the backslash and the
     * named control characters get their short escapes.
     */
    @JvmStatic
    fun appendJsonString(builder: StringBuilder, value: String?) {
        builder.append('"')
        val text = value ?: ""
        for (i in 0 until text.length) {
            val ch = text[i]
            when (ch) {
                '\u000C' -> builder.append("\\f")
                '\r' -> builder.append("\\r")
                '"' -> builder.append("\\\"")
                '\\' -> builder.append("\\\\")
                '\b' -> builder.append("\\b")
                '\t' -> builder.append("\\t")
                '\n' -> builder.append("\\n")
                else -> {
                    if (ch < ' ') {
                        builder.append(String.format("\\u%04x", ch.code))
                    } else {
                        builder.append(ch)
                    }
                }
            }
        }
        builder.append('"')
    }

    /**
     * Writes one JSON value by dispatch on its type. Strings are quoted. Numbers and booleans go
     * through as text. null and any other type become null.
     */
    @JvmStatic
    fun appendJsonValue(builder: StringBuilder, value: Any?, depth: Int) {
        if (value is JsonObject) {
            appendJsonObject(builder, value.map, depth)
            return
        }
        if (value is JsonArray) {
            // Each element is preceded by a space, and every element after the first by ", ".
            // Example: [1, 2] is written as "[ 1, 2 ]", and an empty array as "[]".
            builder.append('[')
            val size = value.size
            var count = 0
            var index = 0
            while (index < size) {
                val item = value[index]
                index++
                if (count > 0) {
                    builder.append(',')
                }
                builder.append(' ')
                appendJsonValue(builder, item, depth + 1)
                count++
            }
            if (!value.isEmpty()) {
                builder.append(' ')
            }
            builder.append(']')
            return
        }
        if (value is String) {
            appendJsonString(builder, value)
            return
        }
        // null and values of any type other than JsonObject, JsonArray, String, Number or Boolean
        // are written as null.
        if (value !is Number && value !is Boolean) {
            builder.append("null")
            return
        }
        // JSON has no literal for NaN or infinity, so a Double or Float with such a value is
        // written as null.
        if (value is Double) {
            if (value.isInfinite() || value.isNaN()) {
                builder.append("null")
                return
            }
        } else if (value is Float) {
            if (value.isInfinite() || value.isNaN()) {
                builder.append("null")
                return
            }
        }
        builder.append(value)
    }

    /**
     * Formats length elements starting at offset as "[a, b]". An element that is the collection
     * itself prints as "(this Collection)", so a collection that holds itself does not recurse.
     * The builder's initial capacity is length*3+2.
     */
    @JvmStatic
    fun arrayRangeToString(array: Array<Any?>, offset: Int, length: Int, collection: ReadOnlyAbstractList): String {
        val builder = StringBuilder(length * 3 + 2)
        builder.append("[")
        for (i in 0 until length) {
            if (i > 0) {
                builder.append(", ")
            }
            val element = array[offset + i]
            if (element === collection) {
                builder.append("(this Collection)")
            } else {
                builder.append(element)
            }
        }
        return builder.append("]").toString()
    }

    /**
     * Registers the callback to run on the given executor once the future completes, by delegating
     * to Guava's Futures.addCallback.
     */
    @JvmStatic
    fun addCallback(future: ListenableFuture<Any?>, callback: FutureCallback<Any?>, executor: Executor) {
        Futures.addCallback(future, callback, executor)
    }

    /**
     * Appends one element for a join. A transform, when given, decides the text, and its result
     * must be a CharSequence or null. Otherwise CharSequences and Chars are appended directly and
     * other values through toString. A null element is appended as "null".
     */
    @JvmStatic
    @Throws(IOException::class)
    fun appendElement(builder: StringBuilder, element: Any?, transform: Func1?) {
        if (transform != null) {
            builder.append(transform.invoke(element) as CharSequence?)
            return
        }
        if (element == null || element is CharSequence) {
            builder.append(element as CharSequence?)
            return
        }
        if (element is Char) {
            builder.append(element)
            return
        }
        builder.append(element.toString())
    }

    /**
     * checkIsMutable is called first, then the builder is marked read-only. An empty builder is
     * exchanged for the shared ResultBuilder.EMPTY.
     */
    @JvmStatic
    fun finishBuilder(builder: ResultBuilder): ResultBuilder {
        builder.checkIsMutable()
        builder.isReadOnly = true
        // A builder with content is returned as the same, now read-only, instance.
        if (builder.length > 0) {
            return builder
        }
        return ResultBuilder.EMPTY
    }

    /**
     * Tests support by creating and configuring an Opus decoder for 48 kHz stereo. Any exception
     * from creation or configuration gives false.
     */
    @JvmStatic
    fun isOpusDecodingSupported(): Boolean {
        val format = MediaFormat.createAudioFormat("audio/opus", 48000, 2)
        return try {
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            try {
                codec.configure(format, null, null, 0)
            } finally {
                // The test codec is released whether configure succeeded or threw.
                codec.release()
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Adds in Long so that overflow can be detected. Example: checkedAdd(Int.MAX_VALUE, 1) gives
     * 2147483648L, which narrows to -2147483648, so it throws ArithmeticException.
     */
    @JvmStatic
    fun checkedAdd(a: Int, b: Int): Int {
        val sum = a.toLong() + b
        val result = sum.toInt()
        if (sum != result.toLong()) {
            throw ArithmeticException("overflow: checkedAdd($a, $b)")
        }
        return result
    }

    /**
     * The condition passed to the check holds only for 0 to 255, where no bits are set above the
     * low eight. The result is the same bit pattern as a signed Byte. Example: 200 becomes -56.
     */
    @JvmStatic
    fun checkedCastUnsignedByte(value: Long): Byte {
        c_2.f(value shr 8 == 0L, "out of range: %s", value)
        return value.toInt().toByte()
    }

    /**
     * Creates a decoder for the format's MIME type and configures it without an output surface.
     * The caller must start it. A format with no MIME type fails on the null check.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createAudioDecoder(format: MediaFormat): MediaCodec {
        val mime = format.getString(MediaFormat.KEY_MIME)
        val codec = MediaCodec.createDecoderByType(mime!!)
        codec.configure(format, null, null, 0)
        Log.i("AB-MediaComposer", "Created audio decoder: " + codec.name + " (" + mime + ")")
        return codec
    }

    @JvmStatic
    fun newResultBuilder(): ResultBuilder {
        return ResultBuilder(10)
    }

    /**
     * Must be called after configure and before start, because MediaCodec only hands out an input
     * Surface in that state. encodeVideo keeps this order.
     */
    @JvmStatic
    fun createSurfaceRenderer(codec: MediaCodec): SurfaceRenderer {
        val surface = codec.createInputSurface()
        val inputFormat = codec.inputFormat
        inputFormat.getInteger(MediaFormat.KEY_WIDTH)
        inputFormat.getInteger(MediaFormat.KEY_HEIGHT)
        return SurfaceRenderer(surface)
    }

    /**
     * Configures an AVC format at 2 Mbps, 30 fps and a key frame every 2 seconds, with Surface or
     * flexible YUV input. It then picks an encoder from the codec list and configures it. It
     * returns null when no encoder fits the mode.
     */
    @JvmStatic
    fun createVideoEncoder(width: Int, height: Int, useSurface: Boolean): MediaCodec? {
        // dimensiones alineadas a múltiplos de 16
        val alignedW = (width + 15) and 0xf.inv()
        // Example: 1000x750 is rounded up to 1008x752. A size that is already a multiple of 16
        // stays unchanged.
        val alignedH = (height + 15) and 0xf.inv()
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, alignedW, alignedH)
        format.setInteger(MediaFormat.KEY_BIT_RATE, 2_000_000)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
        val colorName = if (useSurface) "Surface" else "YUV420Flexible"
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            if (useSurface) MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
            else MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
        )
        Log.i("AB-MediaComposer", "Created video format: ${alignedW}x$alignedH frameRate=30 colorFormat=$colorName")

        // On each encoder, the inner loop stops at its first "video/avc" entry on every path, so
        // each codec is judged once.
        val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        var platformEncoder: MediaCodecInfo? = null
        var surfaceEncoder: MediaCodecInfo? = null
        var googleEncoder: MediaCodecInfo? = null
        for (codecInfo in list.codecInfos) {
            if (codecInfo.isEncoder) {
                for (type in codecInfo.supportedTypes) {
                    if (type.equals("video/avc", ignoreCase = true)) {
                        val name = codecInfo.name
                        // Surface mode only fills surfaceEncoder. The name checks below that apply
                        // to buffer mode are never reached.
                        if (useSurface) {
                            // From API 29, codecs that are not hardware accelerated are skipped
                            // for Surface input.
                            if (Build.VERSION.SDK_INT >= 29 && !codecInfo.isHardwareAccelerated) {
                                break
                            }
                            val lowerName = codecInfo.name.lowercase(Locale.US)
                            // Codecs whose lowercase name contains "android" or "google" are never
                            // taken for Surface input. The others must list COLOR_FormatSurface,
                            // and one whose capabilities cannot be read is skipped.
                            if (!lowerName.contains("android") && !lowerName.contains("google")) {
                                try {
                                    val colorFormats = codecInfo.getCapabilitiesForType("video/avc").colorFormats
                                    if (!colorFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)) {
                                        break
                                    }
                                } catch (e: Throwable) {
                                    break
                                }
                                val current = surfaceEncoder
                                // A codec whose name matches none of the list ranks Int.MAX_VALUE.
                                // Example: a current choice that matches nothing is replaced by a
                                // candidate that matches entry 2.
                                if (current != null) {
                                    // orden de preferencia: menor índice gana
                                    val preferred = arrayOf(
                                        "c2.exynos.avc.encoder", "omx.exynos.avc.encoder",
                                        "c2.qti.avc.encoder", "omx.qcom.video.encoder.avc",
                                        "c2.mtk.avc.encoder", "omx.mtk.video.encoder.avc"
                                    )
                                    val candidateName = name.lowercase(Locale.US)
                                    val candidateRank = preferred.indexOfFirst { candidateName.contains(it) }
                                        .let { if (it < 0) Int.MAX_VALUE else it }
                                    val currentName = current.name.lowercase(Locale.US)
                                    val currentRank = preferred.indexOfFirst { currentName.contains(it) }
                                        .let { if (it < 0) Int.MAX_VALUE else it }
                                    // Ties keep the current choice, so among equal ranks the first
                                    // codec in list order wins.
                                    if (candidateRank >= currentRank) {
                                        break
                                    }
                                }
                                surfaceEncoder = codecInfo
                            }
                            break
                        }
                        // In buffer mode, only exact names are recorded. The platform encoder is
                        // preferred over the older software one.
                        if ("c2.android.avc.encoder".equals(name, ignoreCase = true)) {
                            platformEncoder = codecInfo
                            break
                        }
                        if ("OMX.google.h264.encoder" == name) {
                            googleEncoder = codecInfo
                        }
                        break
                    }
                }
            }
        }

        // Surface mode uses only surfaceEncoder, which may be null. Buffer mode falls back to a
        // second scan of the list.
        val selected: MediaCodecInfo?
        if (useSurface) {
            selected = surfaceEncoder
        } else if (platformEncoder != null) {
            selected = platformEncoder
        } else if (googleEncoder != null) {
            selected = googleEncoder
        } else {
            // primer encoder AVC que acepte YUV420Flexible
            var found: MediaCodecInfo? = null
            // The first AVC encoder that lists COLOR_FormatYUV420Flexible is taken. Codecs whose
            // capabilities throw are skipped.
            search@ for (codecInfo in list.codecInfos) {
                if (codecInfo.isEncoder) {
                    for (type in codecInfo.supportedTypes) {
                        if (type.equals("video/avc", ignoreCase = true)) {
                            try {
                                val colorFormats = codecInfo.getCapabilitiesForType("video/avc").colorFormats
                                for (colorFormat in colorFormats) {
                                    if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {
                                        found = codecInfo
                                        break@search
                                    }
                                }
                            } catch (e: Throwable) {
                            }
                            break
                        }
                    }
                }
            }
            selected = found
        }

        if (selected != null) {
            val codec = MediaCodec.createByCodecName(selected.name)
            try {
                // If configure fails, the new codec is released before the exception goes on, so
                // no codec is left open.
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            } catch (e: Exception) {
                codec.release()
                throw e
            }
            Log.i("AB-MediaComposer", "Created video encoder: " + selected.name + " (video/avc)")
            return codec
        }
        Log.i(
            "AB-MediaComposer",
            "Unable to create video encoder " + (if (useSurface) "with Surface" else "without Surface") + " (video/avc)"
        )
        // No suitable codec was found, and no codec was created.
        return null
    }

    /**
     * Tries at most two passes, Surface first and then input buffers, writing to
     * request.outputPath each time. The first full success calls onSuccess and returns. An
     * IllegalStateException or IOException is logged and moves on to the next pass. Other
     * exceptions leave at once. The log line names outPath.
     */
    @JvmStatic
    fun encodeVideo(
        request: ComposeRequest,
        callback: LoadCallback,
        vW: Int,
        vH: Int,
        dur: Long,
        aFmt: MediaFormat,
        ext: MediaExtractor,
        outPath: String?
    ) {
        var lastError: IOException? = null
        var useEgl = true                           // primer intento: Surface + GL
        var pass = 0

        // A pass where createVideoEncoder returns null records no error and just moves on to
        // buffer mode.
        while (pass < 2) {
            try {
                /* 1) crea encoder según modo actual */
                val codec = createVideoEncoder(vW, vH, useEgl)
                if (codec != null) {
                    val muxer = try {
                        // If the muxer cannot be opened, the codec is released here, because no
                        // encode loop will run to release it.
                        MediaMuxer(request.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                    } catch (e: Exception) {
                        releaseAll(null, codec, null)
                        throw e
                    }
                    // The Surface renderer is made before start, as MediaCodec requires, and only
                    // in Surface mode.
                    val eglR = if (useEgl) createSurfaceRenderer(codec) else null
                    try {
                        codec.start()
                    } catch (e: Exception) {
                        // If start fails, the muxer, the codec and any EGL state are released
                        // here, since the encode loop would not run.
                        releaseEncoder(muxer, codec, eglR)
                        throw e
                    }

                    // Each encode loop releases the muxer and the codec itself, so nothing needs
                    // cleaning up here after it returns or throws.
                    if (useEgl)
                        encodeSlideshowSurface(
                            request, dur, aFmt, ext, codec, eglR!!, muxer
                        )
                    else
                        encodeSlideshowBuffers(
                            request, dur, aFmt, ext, codec, muxer
                        )
                    /* ---- VIDEO CREADO ----------------------------------------- */
                    Log.i("AB-MediaComposer", "Video created: " + StringUtils.getFileName(outPath))
                    callback.onSuccess()
                    return
                }
            } catch (ise: IllegalStateException) {
                Log.i("AB-MediaComposer", "Failed to create video with selected encoder.")
                // An IllegalStateException is wrapped in an IOException so that both kinds of
                // failure end up in lastError the same way.
                Log.w("AB-MediaComposer", "Encoder failed on pass $pass (useSurface=$useEgl)", ise)
                lastError = IOException("Encode failed", ise)
            } catch (iex: IOException) {
                Log.i("AB-MediaComposer", "Failed to create video with selected encoder.")
                Log.w("AB-MediaComposer", "Encoder failed on pass $pass (useSurface=$useEgl)", iex)
                lastError = iex
            }

            // The second pass always uses input buffers. A Surface failure therefore gets exactly
            // one retry, in buffer mode.
            pass++
            useEgl = false                        // cambia a fallback
            // The fallback pass reads the audio again from the start.
            ext.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        }
        // After both passes fail, the last recorded error is thrown to createVideoFromAudio, which
        // turns it into onFailure.
        throw lastError!!
    }

    /**
     * Two nulls are equal. Otherwise identity, or equals on a non-null a, decides.
     */
    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean {
        return a === b || (a != null && a.equals(b))
    }

    /**
     * Reads the result of a future that must already be done, and throws IllegalStateException if
     * it is not. A failed future throws ExecutionException from get.
     */
    @JvmStatic
    @Throws(java.util.concurrent.ExecutionException::class)
    fun getDone(future: Future<*>): Any? {
        if (!future.isDone) {
            throw IllegalStateException(Strings.lenientFormat("Future was expected to be done: %s", future))
        }
        var interrupted = false
        try {
            // An interrupt does not stop the wait. get is simply tried again, since a done future
            // returns without blocking.
            while (true) {
                try {
                    return future.get()
                } catch (e: InterruptedException) {
                    interrupted = true
                }
            }
        } finally {
            // The interrupt flag that was swallowed is set again before returning, so callers
            // still see it.
            if (interrupted) {
                Thread.currentThread().interrupt()
            }
        }
    }

    /**
     * Loads a drawable from targetContext, through AppCompat with the given theme while the flag
     * allows it. Otherwise, or after some failures, it falls back to ResourcesCompat with the
     * given theme or, when that is null, the context's own theme.
     */
    @JvmStatic
    fun loadDrawable(context: Context, targetContext: Context, resId: Int, theme: Resources.Theme?): Drawable? {
        try {
            if (useAppCompatDrawables) {
                return getThemedDrawable(targetContext, resId, theme)
            }
        } catch (e: NoClassDefFoundError) {
            // AppCompat classes are missing, so the flag turns off that path for this call and all
            // later ones.
            useAppCompatDrawables = false
        } catch (e: IllegalStateException) {
            // For a resource of this same package, the error is thrown again. For another package,
            // ContextCompat loads it without the theme.
            if (context.packageName == targetContext.packageName) {
                throw e
            }
            return ContextCompat.getDrawable(targetContext, resId)
        } catch (e: Resources.NotFoundException) {
        }
        // A NotFoundException from AppCompat also ends up here, and the load is tried once more
        // without AppCompat.
        val resolvedTheme = theme ?: targetContext.theme
        return ResourcesCompat.getDrawable(targetContext.resources, resId, resolvedTheme)
    }

    /**
     * Returns the Java class behind the Kotlin class. For Int this is the primitive int class.
     */
    @JvmStatic
    fun javaClassOf(kClass: KClass<*>): Class<*> {
        return kClass.java
    }

    /**
     * Maps primitive classes to their boxed types and void to java.lang.Void. Example: int becomes
     * java.lang.Integer. Non-primitive classes are returned as they are.
     */
    @JvmStatic
    fun javaObjectTypeOf(kClass: KClass<*>): Class<*> {
        val cls: Class<*> = kClass.java
        if (cls.isPrimitive) {
            when (cls.name) {
                "double" -> return Double::class.javaObjectType
                "int" -> return Int::class.javaObjectType
                "byte" -> return Byte::class.javaObjectType
                "char" -> return Char::class.javaObjectType
                "long" -> return Long::class.javaObjectType
                "void" -> return java.lang.Void::class.java
                "boolean" -> return Boolean::class.javaObjectType
                "float" -> return Float::class.javaObjectType
                "short" -> return Short::class.javaObjectType
            }
        }
        return cls
    }

    /**
     * Returns the last value that a progression from start stepping by step reaches without
     * passing end. Example: 0 to 10 step 3 gives 9. 10 down to 0 step -3 gives 1. An empty
     * progression returns end, and step 0 throws.
     */
    @JvmStatic
    fun getProgressionLastElement(start: Int, end: Int, step: Int): Int {
        if (step > 0) {
            if (start < end) {
                val endMod = end % step
                val endPos = if (endMod < 0) endMod + step else endMod
                val startMod = start % step
                // The modulo results are shifted to be non-negative, so negative bounds work too.
                // Example: endPos 1 and startMod 0 give diff 1, so 10 - 1 = 9.
                val diff = (endPos - (if (startMod < 0) startMod + step else startMod)) % step
                return end - (if (diff < 0) diff + step else diff)
            }
        } else {
            if (step >= 0) {
                throw IllegalArgumentException("Step is zero.")
            }
            if (start > end) {
                val negStep = -step
                val startMod = start % negStep
                val startPos = if (startMod < 0) startMod + negStep else startMod
                val endMod = end % negStep
                // The same idea mirrored for a falling progression. Example: start 10, end 0, step
                // -3 gives startPos 1 and diff 1, so 1 + 0 = 1.
                val diff = (startPos - (if (endMod < 0) endMod + negStep else endMod)) % negStep
                return (if (diff < 0) diff + negStep else diff) + end
            }
        }
        return end
    }

    /**
     * Parses name="value" pairs out of a tag's attribute text. Names are made of lowercase
     * letters, colons and hyphens. Values take the shortest text up to the next double quote.
     * Example: a="1" b:c="2" gives two attributes. Blank or null text gives an empty set.
     */
    @JvmStatic
    fun parseXmlAttributes(text: String?): AttributesImpl {
        val impl = AttributesImpl()
        if (StringUtils.isNotBlank(text)) {
            // Each attribute is added with an empty namespace URI and type, and its name is used
            // as both the local and the qualified name.
            val matcher = Pattern.compile("\\s*([a-z:-]+)=\"(.*?)\"").matcher(text!!.trim())
            while (matcher.find()) {
                val name = matcher.group(1)
                impl.addAttribute("", name, name, "", matcher.group(2))
            }
        }
        return impl
    }

    /**
     * Returns a future that has already failed. Its get throws ExecutionException with e as the
     * cause.
     */
    @JvmStatic
    fun immediateFailedFuture(e: RuntimeException): ListenableFuture<Any?> {
        val future = SettableFuture.create<Any?>()
        future.setException(e)
        return future
    }

    /**
     * Returns a future that is already done with the value, which may be null.
     */
    @JvmStatic
    fun immediateFuture(value: Any?): ListenableFuture<Any?> {
        if (value == null) {
            return Futures.immediateFuture(null)
        }
        return Futures.immediateFuture(value)
    }

    @JvmStatic
    fun isMediaStoreUri(uri: Uri?): Boolean {
        return uri != null && "content" == uri.scheme && "media" == uri.authority
    }

    @JvmStatic
    fun lazyValue(initializer: Func0): LazyValue {
        return LazyValue(initializer)
    }

    /**
     * The list is fixed at one element, which may be null, and cannot be changed.
     */
    @JvmStatic
    fun singletonListOf(element: Any?): List<Any?> {
        return Collections.singletonList(element)
    }

    /**
     * With a theme, the context is wrapped so that AppCompat resolves theme attributes against
     * that theme. Without one, the context is used as it is.
     */
    @JvmStatic
    fun getThemedDrawable(context: Context, resId: Int, theme: Resources.Theme?): Drawable? {
        var themedContext = context
        if (theme != null) {
            val wrapper = ContextThemeWrapper(context, theme)
            // The wrapper takes the configuration of the theme's own resources, so the drawable is
            // resolved for that configuration.
            wrapper.applyOverrideConfiguration(theme.resources.configuration)
            themedContext = wrapper
        }
        return AppCompatResources.getDrawable(themedContext, resId)
    }

    /* RGB → YUV (BT.601) en I420, rellenando hasta stride x sliceHeight */
    @JvmStatic
    fun bitmapToI420(bitmap: Bitmap, buffer: ByteBuffer, stride: Int, sliceHeight: Int) {
        // Writes the bitmap at the top left of a planar I420 frame: a full Y plane, then
        // quarter-size U and V planes. Rows are stride wide and planes sliceHeight tall. Area
        // outside the bitmap is filled with black luma and neutral chroma. The buffer must hold
        // stride*sliceHeight*3/2 bytes, and absolute puts leave its position unchanged.
        val width = bitmap.width
        val height = bitmap.height
        // The whole bitmap is copied into a pixel array once. Each pixel is packed ARGB, with red
        // in bits 16 to 23 and blue in bits 0 to 7.
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        // plano Y
        var row = 0
        var rowOffset = 0
        var pixelIndex = 0
        while (row < height) {
            var col = 0
            while (col < width) {
                val pixel = pixels[pixelIndex]
                // Fixed-point luma: a weighted sum plus 128 for rounding, shifted right by 8, then
                // plus 16. Example: white (255,255,255) gives (56,100+128)>>8 = 219, plus 16 is
                // 235. Black gives 16.
                buffer.put(
                    rowOffset + col,
                    (((((pixel and 0xff) * 25 + ((pixel shr 8 and 0xff) * 129 + (pixel shr 16 and 0xff) * 66) + 128) shr 8) + 16) and 0xff).toByte()
                )
                col++
                pixelIndex++
            }
            // The padding columns between the bitmap width and the stride get luma 16.
            for (x in width until stride) {
                buffer.put(rowOffset + x, 16.toByte())
            }
            row++
            rowOffset += stride
        }
        // Rows between the bitmap height and the slice height are filled with luma 16 across the
        // whole stride.
        for (y in height until sliceHeight) {
            val base = y * stride
            for (x in 0 until stride) {
                buffer.put(base + x, 16.toByte())
            }
        }

        // planos U y V
        val ySize = stride * sliceHeight
        // Example: stride 640 and slice height 480 put U at 307,200 and V at 307,200 + 76,800 =
        // 384,000, so the frame ends at 460,800 bytes.
        val chromaStride = stride / 2
        val chromaHeight = sliceHeight / 2
        val vOffset = chromaStride * chromaHeight + ySize
        for (cy in 0 until chromaHeight) {
            for (cx in 0 until chromaStride) {
                // Each chroma sample comes from the top-left pixel of its 2x2 block. The
                // coordinates are clamped to the last column and row, so the padding area reads
                // inside the pixel array.
                val x = min(cx * 2, width - 1)
                val pixel = pixels[min(cy * 2, height - 1) * width + x]
                val r = pixel shr 16 and 0xff
                val g = pixel shr 8 and 0xff
                val b = pixel and 0xff
                val rowBase = cy * chromaStride
                // Same fixed-point scheme as luma, with 128 added for the chroma offset. Example:
                // for white, 112-38-74 = 0, so U is 128, which is neutral.
                buffer.put(ySize + rowBase + cx, (((b * 112 + (r * -38 - g * 74) + 128) shr 8) + 128).toByte())
                buffer.put(rowBase + vOffset + cx, (((r * 112 - g * 94 - b * 18 + 128) shr 8) + 128).toByte())
            }
            // Chroma columns past the bitmap's chroma width, already filled from clamped pixels
            // above, are overwritten with 128. The byte -128 holds unsigned 128.
            for (cx in (width + 1) / 2 until chromaStride) {
                val rowBase = cy * chromaStride
                buffer.put(ySize + rowBase + cx, (-128).toByte())
                buffer.put(rowBase + vOffset + cx, (-128).toByte())
            }
        }
        // Chroma rows below the bitmap's chroma height are filled with neutral 128 in both planes.
        for (cy in (height + 1) / 2 until chromaHeight) {
            val rowBase = cy * chromaStride
            val uRow = ySize + rowBase
            val vRow = rowBase + vOffset
            for (cx in 0 until chromaStride) {
                buffer.put(uRow + cx, (-128).toByte())
                buffer.put(vRow + cx, (-128).toByte())
            }
        }
    }
}
