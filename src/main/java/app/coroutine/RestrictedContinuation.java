package app.coroutine;

import app.coroutines.EmptyContexts;

public abstract class RestrictedContinuation extends ContinuationBase {
    /**
     * completion may be null. Otherwise its context must be exactly EmptyContexts.EMPTY, compared
     * by identity, or construction throws.
     */
    public RestrictedContinuation(V.d completion) {
        super(completion);
        if (completion != null) {
            if (completion.getContext() != EmptyContexts.EMPTY) {
                throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
            }
        }
    }

    @Override
    public V.i_2 getContext() {
        return EmptyContexts.EMPTY;
    }
}
