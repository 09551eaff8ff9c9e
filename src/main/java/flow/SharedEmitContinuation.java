/*
 * Saves the state of a suspended ImageUrlCallback.emit call, including an owner callback, and on
 * resume stores the result, flags it and re-enters emit on the emitter.
 */
package flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SharedEmitContinuation extends ContinuationImpl {
    public Object value;
    public int state;
    public final ImageUrlCallback emitter;
    public ImageUrlCallback owner;
    
    public SharedEmitContinuation(ImageUrlCallback emitter, Continuation continuation) {
        super(continuation);
        this.emitter = emitter;
    }
    
    @Override
    public final Object invokeSuspend(Object value) {
        this.value = value;
        // Set the sign bit to mark this as a resumed call
        this.state |= Integer.MIN_VALUE;
        // The result of emit is returned as is.
        return emitter.emit(null, this);
    }
}
