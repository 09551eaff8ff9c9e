/*
 * Keeps the state of a suspended DownloadMode.collect call in public fields; when resumed, it
 * stores the result, flags the resume and re-enters collect with itself.
 */
package flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class CatchContinuation extends ContinuationImpl {
    public Object value;
    public FlowCollector collector;
    public int state;
    public final DownloadMode flow;
    public Throwable error;
    public DownloadMode upstream;
    public long attempt;
    
    public CatchContinuation(DownloadMode flow, Continuation continuation) {
        super(continuation);
        this.flow = flow;
    }
    
    @Override
    public final Object invokeSuspend(Object value) {
        this.value = value;
        // Set the sign bit to mark this as a resumed call
        this.state |= Integer.MIN_VALUE;
        // Whatever collect returns, including a suspension marker, goes straight back to the
        // caller.
        return flow.collect(null, this);
    }
}
