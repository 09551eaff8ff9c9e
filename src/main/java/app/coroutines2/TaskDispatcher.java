package app.coroutines2;

import app.coroutines.ContextElement;
import app.coroutines.ContinuationKey;
import app.coroutines.CoroutineContext;

/**
 * Runs blocks of coroutines on its threads. It is itself an element of a context, under the
 * interceptor key.
 */
public abstract class TaskDispatcher extends ContextElement {

    public TaskDispatcher() {
        super(ContinuationKey.INSTANCE);
    }

    /**
     * Whether a block for context must go through dispatch; by default always.
     */
    public boolean isDispatchNeeded(CoroutineContext context) {
        return true;
    }

    /**
     * Runs block later, on this dispatcher's threads.
     */
    public abstract void dispatch(CoroutineContext context, Runnable block);
}
