/*
 * Receives each value a flow emits, possibly suspending the sender.
 */
package flow;

import kotlin.coroutines.Continuation;

public interface FlowCollector {
    Object emit(Object value, Continuation continuation);
}
