package writer;

import androidx.core.util.Pools;

import java.util.List;

/**
 * The decode steps that turn data of one class into a resource and then a transcoded result.
 */
public final class ConverterChain {
	public final Class dataClass;
	public final Class resourceClass;
	public final Class transcodeClass;
	public final List steps;
	public final Pools.Pool listPool;

	public ConverterChain(Class dataClass, Class resourceClass, Class transcodeClass, List steps, Pools.Pool listPool) {
		this.dataClass = dataClass;
		this.resourceClass = resourceClass;
		this.transcodeClass = transcodeClass;
		this.steps = steps;
		this.listPool = listPool;
	}
}
