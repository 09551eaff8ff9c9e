/*
 * Minimal resume state for ImageUrlCallback.emit: only the resumed value and the state word, with
 * the callback kept in a final field.
 */
package flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class EmitContinuation extends ContinuationImpl {
    public Object value;
    public int state;
    public final ImageUrlCallback collector;
    
    public EmitContinuation(ImageUrlCallback collector, Continuation continuation) {
        super(continuation);
        this.collector = collector;
    }
    
    @Override
    public final Object invokeSuspend(Object value) {
        this.value = value;
        // Set the sign bit to mark this as a resumed call
        this.state |= Integer.MIN_VALUE;
        // Re-enters emit with a null value and this continuation, returning its result unchanged.
        return collector.emit(null, this);
    }
}
