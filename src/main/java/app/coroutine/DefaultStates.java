/*
 * Holds a shared, mutable current ResourceTask and one fixed empty task built once at class load.
 */
package app.coroutine;

import app.feed.ResourceTask;

public abstract class DefaultStates {
    public static ResourceTask current;

    public static final ResourceTask EMPTY = new ResourceTask(null, null, null, 7, false);
}
