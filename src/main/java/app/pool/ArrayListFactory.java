/*
 * Supplies a new empty ArrayList each time a pool must create one.
 */
package app.pool;

import java.util.ArrayList;

// Factories
public final class ArrayListFactory implements ObjectFactory {
    @Override
    public final Object create() {
        return new ArrayList();
    }
}
