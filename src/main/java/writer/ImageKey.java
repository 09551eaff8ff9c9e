/*
 * Combines a source key and a signature into one key. Its equality, hash and disk-cache digest all
 * depend on both parts, in that order, so the same source under a different signature becomes a
 * different cache entry.
 */
package writer;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * The disk cache key of fetched source data: the source key together with the request signature.
 */
public final class ImageKey implements Key {
    public final Key sourceKey;
    public final Key signature;

    public ImageKey(Key sourceKey, Key signature) {
        this.sourceKey = sourceKey;
        this.signature = signature;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ImageKey) {
            ImageKey other = (ImageKey) o;
            // Both parts must be non-null, because equals and hashCode call them directly.
            return sourceKey.equals(other.sourceKey) && signature.equals(other.signature);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // For example, a source hash of 5 and a signature hash of 2 give 31*5+2 = 157. Swapping
        // the parts gives 31*2+5 = 67, so the order of the parts matters.
        return 31 * sourceKey.hashCode() + signature.hashCode();
    }

    @Override
    public String toString() {
        return "DataCacheKey{sourceKey=" + sourceKey + ", signature=" + signature + '}';
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The source is digested first, then the signature. Changing this order changes every
        // stored disk key.
        sourceKey.updateDiskCacheKey(messageDigest);
        signature.updateDiskCacheKey(messageDigest);
    }
}
