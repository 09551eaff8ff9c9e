package app.wrappers;

import java.io.Serializable;

/**
 * Carries a Serializable value, so that it can be written with the object that holds it.
 */
public final class SerializableWrapper implements WrappableValue, Serializable {
    public final WrappableValue value;

    public SerializableWrapper(WrappableValue value) {
        this.value = value;
    }
}
