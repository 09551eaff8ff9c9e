package flow;

/**
 * A state flow: collecting it emits the current value and then every new one.
 */
public interface PlaybackBase extends Flow {
}
