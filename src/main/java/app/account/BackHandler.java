package app.account;

/**
 * The host activity of the account screens (BaseActivity): a screen goes back through it once its
 * task is done.
 */
public interface BackHandler {
    void goBack();
}
