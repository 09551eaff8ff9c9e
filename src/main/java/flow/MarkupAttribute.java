package flow;

import kotlin.coroutines.Continuation;

/**
 * A flow operator that collects its upstream into the given collector.
 */
public interface MarkupAttribute {
    Object collectInto(FlowCollector collector, Continuation continuation);
}
