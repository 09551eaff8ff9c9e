package app.util;

import com.bumptech.glide.util.Util;

/**
 * Hash mixing for option sets: each step folds a value into the running hash (hash * 31 + value).
 */
public final class HashUtil {

    /** Scratch buffer for hex digests of cache keys. */
    public static final char[] scratch = new char[64];

    private HashUtil() {
    }

    /** Folds the object's hash (0 for null) into the running hash. */
    public static int hashObject(int hash, Object object) {
        return Util.hashCode(object, hash);
    }

    /** Folds the value into the running hash. */
    public static int hashInt(int value, int hash) {
        return Util.hashCode(value, hash);
    }
}
