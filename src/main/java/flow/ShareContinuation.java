package flow;

import flow.state.SharedFlow;
import flow.state.ShareConfig;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Saves the state of a suspended FlowKt.emitAll call, including the shared flow, collector, config
 * and started flag.
 */
public final class ShareContinuation extends ContinuationImpl {
    public Object value;
    public int state;
    public SharedFlow sharedFlow;
    public boolean started;
    public FlowCollector collector;
    public ShareConfig config;
    
    public ShareContinuation(Continuation continuation) {
        super(continuation);
    }
    
    @Override
    public final Object invokeSuspend(Object value) {
        this.value = value;
        // Set the sign bit to mark this as a resumed call
        this.state |= Integer.MIN_VALUE;
        // All arguments are null or false because emitAll reads them back from this continuation.
        return FlowKt.emitAll(null, null, false, this);
    }
}
