/*
 * Picks the Delay shared as DELAY once, at class initialization. By default this is
 * DelayExecutor.INSTANCE. The main-thread dispatcher is used instead when the
 * kotlinx.coroutines.main.delay system property parses as true.
 */
package app.coroutines2;

import app.coroutines.android.MainThreadDispatcher;
import app.coroutines.internal.MainDispatcherHolder;
import app.coroutines.internal.SystemProps;
import app.coroutines.scheduling.BackgroundScheduler;

public abstract class DelaySupport {
   public static final Delay DELAY;

   static {
      // unused reads keep the class initialization order
      int systemProps = SystemProps.value;
      String mainDelay = null;
      try {
         // A security manager may refuse the read; mainDelay then stays null and the executor is
         // chosen.
         mainDelay = System.getProperty("kotlinx.coroutines.main.delay");
      } catch (SecurityException e) {
      }
      Delay delay;
      // the main dispatcher handles delays only when the property is "true"
      if (mainDelay == null || !Boolean.parseBoolean(mainDelay)) {
         // Reached when the property is missing or holds any value other than a case-insensitive
         // "true", such as "1" or "yes".
         delay = DelayExecutor.INSTANCE;
      } else {
         BackgroundScheduler scheduler = DispatcherRegistry.defaultScheduler;
         MainThreadDispatcher main = MainDispatcherHolder.dispatcher;
         delay = main;
         MainThreadDispatcher immediate = main.immediate;
         if (delay == null) delay = DelayExecutor.INSTANCE;
      }
      DELAY = delay;
   }
}
