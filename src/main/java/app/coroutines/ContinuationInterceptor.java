/*
 * Context Element with a pair of calls to intercept and release continuations.
 */
package app.coroutines;

public interface ContinuationInterceptor extends Element {

    public Continuation interceptContinuation( Continuation<?> continuation );

    public void releaseInterceptedContinuation( Continuation<?> continuation );
}
