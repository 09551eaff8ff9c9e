/*
 * Lets child requests ask whether they may set an image or notify, and report their success or
 * failure; getRoot returns a top coordinator.
 */
package request;

public interface RequestCoordinator {
    public abstract boolean isAnyResourceSet();

    public abstract void onRequestFailed(Request request);

    public abstract boolean canSetImage(Request request);

    public abstract boolean canNotifyStatusChanged(Request request);

    public abstract RequestCoordinator getRoot();

    public abstract boolean canNotifyCleared(Request request);

    public abstract void onRequestSuccess(Request request);
}
