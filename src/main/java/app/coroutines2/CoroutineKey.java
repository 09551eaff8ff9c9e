/*
 * A key type with two shared objects, KEY and ALT_KEY, which differ because no equals override
 * exists.
 */
package app.coroutines2;

import app.coroutines.Key;

public final class CoroutineKey implements Key {
   
   public static final CoroutineKey KEY = new CoroutineKey();
   public static final CoroutineKey ALT_KEY = new CoroutineKey();
}
