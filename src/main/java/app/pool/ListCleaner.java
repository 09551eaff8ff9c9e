/*
 * Empties a List before it goes back into a pool. Any other object fails the cast.
 */
package app.pool;

import java.util.List;

public final class ListCleaner implements Resetter {
    @Override
    public final void reset(Object o) {
        ((List)o).clear();
    }
}
