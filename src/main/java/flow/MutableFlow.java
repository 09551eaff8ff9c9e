/*
 * Combines a readable flow with a collector that accepts emitted values.
 */
package flow;

public interface MutableFlow extends ReadableFlow, Flow, FlowCollector {
}
