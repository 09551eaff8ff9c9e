/*
 * Combines two required classes and an optional third into a hash key, with equals and hashCode
 * built from the same fields.
 */
package app.util;

import com.bumptech.glide.util.Util;

/**
 * A key made of up to three classes, usable as a map key.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class MultiClassKey {
  // Fields are mutable, so a key made with no arguments can be filled in later. first and second
  // must be non-null before equals or hashCode, and no field may change while the key sits in a
  // map.
  public Class first;
  public Class second;
  public Class third;

  public MultiClassKey(Class first, Class second, Class third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    MultiClassKey that = (MultiClassKey) o;

    if (!first.equals(that.first)) {
      return false;
    }
    if (!second.equals(that.second)) {
      return false;
    }
    return Util.bothNullOrEqual(this.third, that.third);
  }

  @Override public int hashCode() {
    int result = first.hashCode();
    result = 31 * result + second.hashCode();
    result = 31 * result + (third != null ? third.hashCode() : 0);
    return result;
  }

  @Override public String toString() {
    // The third class is left out of this text.
    return "MultiClassKey{" + "first=" + first + ", second=" + second + '}';
  }

  public MultiClassKey() {}
}
