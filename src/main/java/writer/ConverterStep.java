package writer;

import androidx.core.util.Pools;

import app.buffer.BufferTransform;

import java.util.List;

/**
 * One decode step: the decoders from the data class to the resource class, and the transform
 * from the resource to the transcoded class.
 */
public final class ConverterStep {
	public final Class dataClass;
	public final Class resourceClass;
	public final Class transcodeClass;
	public final List decoders;
	public final BufferTransform transcoder;
	public final Pools.Pool listPool;

	public ConverterStep(Class dataClass, Class resourceClass, Class transcodeClass, List decoders, BufferTransform transcoder, Pools.Pool listPool) {
		this.dataClass = dataClass;
		this.resourceClass = resourceClass;
		this.transcodeClass = transcodeClass;
		this.decoders = decoders;
		this.transcoder = transcoder;
		this.listPool = listPool;
	}
}
