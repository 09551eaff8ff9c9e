package cache;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Keeps released lock entries for reuse, at most ten of them.
 */
public final class LockPool {
    public final int mode;
    public final Queue<LockEntry> pool = new ArrayDeque<>();

    public LockPool(int mode) {
        this.mode = mode;
    }

    public void offer(LockEntry entry) {
        synchronized (pool) {
            if (pool.size() < 10) {
                pool.offer(entry);
            }
        }
    }
}
