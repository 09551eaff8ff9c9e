package R;

import app.function.Func0;

/**
 * A value computed by its initializer on first use and kept; the initializer is then dropped.
 */
public final class LazyValue implements ValueHolder {
    private Func0 initializer;
    private Object value;
    private boolean initialized;

    public LazyValue(Func0 initializer) {
        this.initializer = initializer;
    }

    @Override
    public synchronized Object getValue() {
        if (!this.initialized) {
            this.value = this.initializer.invoke();
            this.initialized = true;
            this.initializer = null;
        }
        return this.value;
    }

    @Override
    public synchronized boolean isInitialized() {
        return this.initialized;
    }
}
