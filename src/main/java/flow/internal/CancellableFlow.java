package flow.internal;

import flow.Flow;

import kotlin.coroutines.CoroutineContext;

/**
 * A flow whose collection checks for cancellation itself, and which can be fused with a
 * following buffer or flowOn into one flow.
 */
public interface CancellableFlow extends Flow {
    Flow buffer(CoroutineContext context, int capacity, int onBufferOverflow);
}
