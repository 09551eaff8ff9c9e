package app.buffer;

import bytes.ArraySlice;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bytes.BytesResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.nio.Buffer;
import java.nio.ByteBuffer;


/**
 * Mode 0 passes the input through; any other mode returns a new BytesResource holding the
 * decoder bytes.
 */
public final class CopyingTransform implements BufferTransform {
	
	public static final CopyingTransform IDENTITY = new CopyingTransform(0);
	
	public final int mode;

	/**
	 * @param flags 0=identity, otherwise byte copy
	 */
    public CopyingTransform(int flags) {
		this.mode = flags;
    }
    
    @Override
    public Resource transform(Resource src, Options transformer) {
        switch (mode) {
            case 0: // identity
                return src;

            default: // byte copy
                // src.get() must be a GifDrawable; any other type throws ClassCastException.
                ByteBuffer src_buffer = ((GifDrawable) src.get()).getBuffer().asReadOnlyBuffer();

				// wrap the backing array when it may be used directly
				ArraySlice slice;
				if (!src_buffer.isReadOnly() && src_buffer.hasArray()) {
					slice = new ArraySlice(src_buffer.array(), src_buffer.arrayOffset(), src_buffer.limit());
				} else {
					slice = null;
				}

				byte[] dst_array;
				if (slice != null && slice.offset == 0 && slice.limit == ((byte[]) slice.array).length) {
					dst_array = src_buffer.array();
				} else {
					// Copies from 0 to limit whatever the source position is, through its own view
					// so the decoder buffer's position is untouched. The Buffer cast keeps the
					// call linkable on Java 8 runtimes.
					ByteBuffer copy = src_buffer.asReadOnlyBuffer();
					dst_array = new byte[copy.limit()];
					((Buffer) copy).position(0);
					copy.get(dst_array);
				}
                return new BytesResource(dst_array);
        }
    }
}
