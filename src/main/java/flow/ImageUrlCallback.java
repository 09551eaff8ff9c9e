package flow;

/**
 * A collector whose emit may suspend and is resumed through its own continuation.
 */
public interface ImageUrlCallback extends FlowCollector {
}
