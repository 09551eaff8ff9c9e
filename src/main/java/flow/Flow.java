/*
 * A source that pushes its values into a given collector.
 */
package flow;

import kotlin.coroutines.Continuation;

public interface Flow {
    Object collect(FlowCollector p1, Continuation p2);
}
