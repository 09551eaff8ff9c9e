package app.reflect;

import com.google.gson.internal.d;

import java.lang.reflect.Type;
import java.util.Objects;

/**
 * Wraps a Type together with its raw class and a cached hash code.
 */
public final class TypeToken {
  public final Class   rawType;
  public final Type    type;
  public final int     hash;

  public TypeToken(Type type) {
    Objects.requireNonNull(type);
    this.type = d.a(type);
    this.rawType = d.g(this.type);
    // The hash is taken once from the stored type, not from the constructor argument, and hashCode
    // only returns it.
    this.hash = this.type.hashCode();
  }
  /**
   * Equality depends only on d.d over the stored types; rawType and hash are not compared.
   */
  @Override public final boolean equals(Object o) {
    if (o instanceof TypeToken) {
        Type type = ((TypeToken) o).type;
        if (d.d(this.type, type)) {
            return true;
        }
    }
    return false;
  }
  @Override public final int hashCode() {
    return hash;
  }
  @Override public final String toString() {
    return d.i(type);
  }
}
