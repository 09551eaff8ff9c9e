/*
 * FactoryPool sets this volatile flag on release, and checkNotReleased throws once the flag is
 * set.
 */
package app.pool;

public final class ReleaseState {
    public volatile boolean released;

    public final void checkNotReleased() {
        if (this.released) {
            throw new IllegalStateException("Already released");
        }
    }
}
