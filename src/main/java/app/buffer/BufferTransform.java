/*
 * Contract for turning one Glide resource into another, given decode options.
 */
package app.buffer;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

public interface BufferTransform {
	public abstract Resource transform(Resource src, Options transformer);
}
