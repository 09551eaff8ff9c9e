/*
 * A callback resumed with a Segment value and an int code.
 */
package app.coroutines2;

import kotlinx.coroutines.internal.Segment;

public interface Resumable {
   void resume(Segment value, int code);
}
