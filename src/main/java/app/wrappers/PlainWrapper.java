package app.wrappers;

/**
 * Carries a value that is not Serializable.
 */
public final class PlainWrapper implements WrappableValue {
    public final WrappableValue value;

    public PlainWrapper(WrappableValue value) {
        this.value = value;
    }
}
