package app.keys;

import D.h_2;

import i.f_2;

import java.security.MessageDigest;

public final class ObjectKey implements f_2 {
  public final Object object;

  public ObjectKey (Object object) {
    // Null is rejected here, so equals, hashCode and the digest never see a null object.
    h_2.c (object, "Argument must not be null");
    this.object = object;
  }

  @Override
  public final void a (MessageDigest digest) {
    // The digest input comes from toString, while equality uses the wrapped object's equals.
    digest.update (object.toString ().getBytes (f_2.a));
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
