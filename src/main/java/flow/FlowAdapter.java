/*
 * Wraps a MutableFlow as a Flow that can be fused with buffer settings; collect hands the work to
 * the delegate's PlaybackBase collect.
 */
package flow;

import flow.internal.CancellableFlow;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

public final class FlowAdapter implements ReadableFlow, Flow, CancellableFlow {
    public final MutableFlow delegate;

    public FlowAdapter(MutableFlow delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Flow buffer(CoroutineContext context, int capacity, int onBufferOverflow) {
        return FlowKt.fuse(this, context, capacity, onBufferOverflow);
    }

    @Override
    public final Object collect(final FlowCollector collector, Continuation continuation) {
        ((PlaybackBase) delegate).collect(collector, continuation);
        // Callers always get COROUTINE_SUSPENDED; the delegate's return value is not passed on.
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
