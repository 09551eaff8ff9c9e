package app.reflect;

import com.google.gson.internal.$Gson$Types;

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
    this.type = $Gson$Types.canonicalize(type);
    this.rawType = $Gson$Types.getRawType(this.type);
    // The hash is taken once from the stored type, not from the constructor argument, and hashCode
    // only returns it.
    this.hash = this.type.hashCode();
  }
  /**
   * Equality depends only on $Gson$Types.equals over the stored types; rawType and hash are not compared.
   */
  @Override public final boolean equals(Object o) {
    if (o instanceof TypeToken) {
        Type type = ((TypeToken) o).type;
        if ($Gson$Types.equals(this.type, type)) {
            return true;
        }
    }
    return false;
  }
  @Override public final int hashCode() {
    return hash;
  }
  @Override public final String toString() {
    return $Gson$Types.typeToString(type);
  }
}
