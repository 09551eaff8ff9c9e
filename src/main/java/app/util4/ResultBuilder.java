package app.util4;

import java.util.ArrayList;

/**
 * A list that is filled and then made read-only; EMPTY is the shared read-only empty one.
 */
public final class ResultBuilder extends ArrayList<Object> {
    public static final ResultBuilder EMPTY = new ResultBuilder(0);

    static {
        EMPTY.isReadOnly = true;
    }

    public boolean isReadOnly;

    public ResultBuilder(int initialCapacity) {
        super(initialCapacity);
    }

    public int getLength() {
        return size();
    }

    /** Throws once the builder has been made read-only. */
    public void checkIsMutable() {
        if (this.isReadOnly) {
            throw new UnsupportedOperationException();
        }
    }
}
