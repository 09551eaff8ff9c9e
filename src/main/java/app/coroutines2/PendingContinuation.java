package app.coroutines2;

/**
 * A suspended coroutine waiting to be resumed.
 */
public interface PendingContinuation {

    /**
     * Resumes the coroutine with no value, running it at once when dispatcher is its own
     * dispatcher.
     */
    void resumeOn(TaskDispatcher dispatcher);
}
