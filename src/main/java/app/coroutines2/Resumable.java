package app.coroutines2;

import app.coroutines.internal.SegmentNode;

public interface Resumable {
   /**
    * Resumes a suspended waiter, passing a segment node and an int code.
    */
   void resume(SegmentNode value, int code);
}
