package app.collections;

/**
 * A value tagged with the kind of thing it is (22: an immutable copy of a list).
 */
public final class ValueHolder {
    public final int kind;
    public final Object value;

    public ValueHolder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}
