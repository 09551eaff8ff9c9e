/*
 * Keeps the state of a suspended NavigationListener.collect call, including a SafeCollector, and
 * on resume stores the result, flags the resume and calls collect again with itself.
 */
package flow;

import kotlinx.coroutines.flow.internal.SafeCollector;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class CollectContinuation extends ContinuationImpl {
    public Object result;
    public int state;
    public final NavigationListener flow;
    public SafeCollector source;
    
    public CollectContinuation(NavigationListener flow, Continuation continuation) {
        super(continuation);
        this.flow = flow;
    }
    
    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Set the sign bit to mark this as a resumed call
        this.state |= Integer.MIN_VALUE;
        // The collector argument is null here; only this continuation is passed on.
        return flow.collect(null, this);
    }
}
