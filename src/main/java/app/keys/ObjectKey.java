/*
 * Wraps any non-null object as a Glide cache Key. The disk cache digest gets the bytes of the
 * object's toString, while in-memory equality and hashing defer to the object's own equals and
 * hashCode.
 */
package app.keys;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

public final class ObjectKey implements Key {
  public final Object object;

  public ObjectKey (Object object) {
    Preconditions.checkNotNull (object, "Argument must not be null");
    this.object = object;
  }

  @Override
  public final void updateDiskCacheKey (MessageDigest digest) {
    // Objects with the same toString output give the same disk key even when equals differs, so
    // the wrapped object's toString must identify it.
    digest.update (object.toString ().getBytes (CHARSET));
  }

  @Override
  public final boolean equals (Object o) {
    if (o instanceof ObjectKey) {
      ObjectKey other = (ObjectKey) o;
      return object.equals (other.object);
    }
    return false;
  }

  @Override
  public final int hashCode () {
    return object.hashCode ();
  }

  @Override
  public final String toString () {
    return "ObjectKey{" +
      "object=" + object +
    '}';
  }
}
