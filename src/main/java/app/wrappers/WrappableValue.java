package app.wrappers;

/**
 * A value that can be carried in a wrapper (PlainWrapper, or SerializableWrapper when it is
 * Serializable).
 */
public interface WrappableValue {
}
