/*
 * Stateless Key implementation shared through its INSTANCE constant.
 */
package app.coroutines;

public final class ContinuationKey implements Key {

    public static final ContinuationKey INSTANCE = new ContinuationKey();
}
