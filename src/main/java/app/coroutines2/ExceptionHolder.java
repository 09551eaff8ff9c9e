/*
 * Wraps a Throwable with a handled flag kept in a volatile int, so HANDLED can update it
 * atomically, for example with compareAndSet from 0 to 1.
 */
package app.coroutines2;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class ExceptionHolder {
   public static final AtomicIntegerFieldUpdater HANDLED = AtomicIntegerFieldUpdater.newUpdater(ExceptionHolder.class, "_handled");
   @SuppressWarnings("unused")
   private volatile int _handled; // 0 - not handled, 1 - handled
   public final Throwable cause;
   public ExceptionHolder(Throwable cause, boolean handled) {
      this.cause = cause;
      this._handled = handled ? 1 : 0;
   }
   
   @Override
   public final String toString() {
      // Uses the runtime class name, so a subclass prints its own name before the cause.
      return getClass().getSimpleName() + "[" + cause + "]";
   }
}
