/*
 * A Gson ObjectConstructor that holds an error message and throws it when asked to construct an
 * object.
 */
package app.media2;

import com.google.gson.internal.ObjectConstructor;

public final class LazyError implements ObjectConstructor {
  public String message;
  public final int kind;

  public LazyError(int kind) {
    this.kind = kind;
  }
  @Override
  public Object construct() {
    // Every kind throws JsonIOException with the stored message, so construct never returns normally.
    switch (kind) {
    case 1:
         throw new com.google.gson.JsonIOException(message);
    default:
         throw new com.google.gson.JsonIOException(message);
    }
  }

  @Override
  public String toString() {
    // Only kind 3 shows the message, wrapped in angle brackets: a message "bad" gives "<bad>".
    switch (kind) {
    case 3:
         return "<"+message+">";
    default:
         return super.toString();
    }
  }
  public LazyError(String message, int kind) {
    this.kind = kind;
    this.message = message;
  }
}
