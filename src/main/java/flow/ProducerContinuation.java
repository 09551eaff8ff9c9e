/*
 * Holds the saved state of a suspended PlaybackBase.collect call: the source flow, the collector,
 * a Job, the current value and an AtomicState sink.
 */
package flow;

import kotlinx.coroutines.Job;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ProducerContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public final PlaybackBase flow;
    public PlaybackBase source;
    public FlowCollector collector;
    public Job context;
    public Object value;
    public AtomicState sink;
    
    public ProducerContinuation(PlaybackBase flow, Continuation continuation) {
        super(continuation);
        this.flow = flow;
    }
    
    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Set the sign bit to mark this as a resumed call
        this.state |= Integer.MIN_VALUE;
        // Unlike the sibling continuations, the return value of collect is dropped and
        // COROUTINE_SUSPENDED is returned every time.
        flow.collect(null, this);
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }
}
