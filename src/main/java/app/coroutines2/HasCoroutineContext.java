/*
 * Implemented by objects that can supply a CoroutineContext on request.
 */
package app.coroutines2;

import app.coroutines.CoroutineContext;

public interface HasCoroutineContext {
   CoroutineContext getCoroutineContext();
}
