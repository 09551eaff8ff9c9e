/*
 * A context element built from any Key; it also shares one CoroutineKey object as INSTANCE.
 */
package app.coroutines2;

import app.coroutines.ContextElement;
import app.coroutines.Key;

public final class CoroutineInterceptorElement extends ContextElement {

   public static final CoroutineKey INSTANCE = new CoroutineKey();

   public CoroutineInterceptorElement(Key key) {
      super(key);
   }
}
