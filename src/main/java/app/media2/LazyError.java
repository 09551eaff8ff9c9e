package app.media2;

import com.google.gson.internal.m_2;

public final class LazyError implements m_2 {
  public String message;
  public final int kind;

  public LazyError(int kind) {
    this.kind = kind;
  }
  @Override
  public Object n() {
    // Every kind throws com.google.gson.d with the stored message, so n never returns normally.
    switch (kind) {
    case 1:
         throw new com.google.gson.d(message);
    default:
         throw new com.google.gson.d(message);
    }
  }

  @Override
  public String toString() {
    // Only kind 3 shows the message, wrapped in angle brackets.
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
