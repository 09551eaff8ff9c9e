/*
 * Saves a suspended MarkupAttribute.collectInto call with its Transformer target; on resume it
 * records the result, flags the resume and calls collectInto again.
 */
package flow;

import flow.state.Transformer;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class TransformContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public final MarkupAttribute transform;
    public Transformer target;
    
    /**
     * The parent must be a ContinuationImpl, not just any Continuation.
     */
    public TransformContinuation(MarkupAttribute transform, ContinuationImpl continuation) {
        super(continuation);
        this.transform = transform;
    }
    
    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Set the sign bit to mark this as a resumed call
        this.state |= Integer.MIN_VALUE;
        return transform.collectInto(null, this);
    }
}
