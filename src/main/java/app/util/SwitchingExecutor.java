package app.util;

import com.bumptech.glide.util.Util;

import java.util.concurrent.Executor;

public final class SwitchingExecutor implements Executor {
  public final int type;

  public SwitchingExecutor(int type) {
    this.type = type;
  }

  public final void execute(Runnable runnable) {

    // Type 0 posts to the main thread's handler. Any other type runs the task on
    // the calling thread.
    switch(this.type) {
    case 0:
      Util.postOnUiThread(runnable);
      return;
    default:
      runnable.run();
    }
  }
}
