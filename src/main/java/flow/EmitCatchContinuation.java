/*
 * Keeps the state of a suspended ImageUrlCallback.emit call, with the current value and a
 * collector, and on resume stores the result, flags it and re-enters emit.
 */
package flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EmitCatchContinuation extends ContinuationImpl {
    public Object value;
    public int state;
    public final ImageUrlCallback flow;
    public Object current;
    public FlowCollector collector;
    
    public EmitCatchContinuation(ImageUrlCallback flow, Continuation continuation) {
        super(continuation);
        this.flow = flow;
    }
    
    @Override
    public final Object invokeSuspend(Object value) {
        this.value = value;
        // Set the sign bit to mark this as a resumed call
        this.state |= Integer.MIN_VALUE;
        // The return value of emit is handed straight back.
        return flow.emit(null, this);
    }
}
