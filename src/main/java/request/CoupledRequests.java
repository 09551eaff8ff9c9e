/*
 * Tracks each child in an int code: 1 when begun, 2 when paused, 3 when cleared (also the initial
 * value), 4 on success and 5 on failure. The children report back through onRequestFailed and
 * onRequestSuccess under a lock shared with the caller. The optional parent's answers are ANDed
 * with this pair's own rules. first and second must be assigned before begin, since the
 * constructor leaves them null.
 */
package request;

/**
 * Runs first; second starts only after first fails. Only first may set an image until it fails,
 * then second may, and failure reaches the parent only when second fails.
 */
public final class CoupledRequests implements RequestCoordinator, Request {
    public volatile Request first;
    public int firstState;
    public final Object requestLock;
    public final RequestCoordinator parent;
    public volatile Request second;
    public int secondState;

    public CoupledRequests(Object obj, RequestCoordinator requestCoordinator) {
        // Both children start at 3, so a fresh pair reports isCleared as true.
        this.firstState = 3;
        this.secondState = 3;
        this.requestLock = obj;
        this.parent = requestCoordinator;
    }

    @Override // request.Request
    public final boolean isAnyResourceSet() {
        boolean zIsAnyResourceSet;
        synchronized (this.requestLock) {
            // The pair counts as having a resource when either child does.
            zIsAnyResourceSet = this.first.isAnyResourceSet() || this.second.isAnyResourceSet();
        }
        return zIsAnyResourceSet;
    }

    @Override // request.Request
    public final boolean isEquivalentTo(Request request) {
        if (!(request instanceof CoupledRequests)) {
            return false;
        }
        CoupledRequests coupledRequests = (CoupledRequests) request;
        // Equivalence requires both children to match pairwise; it is checked without taking the
        // lock.
        return this.first.isEquivalentTo(coupledRequests.first) && this.second.isEquivalentTo(coupledRequests.second);
    }

    @Override // request.RequestCoordinator
    public final void onRequestFailed(Request request) {
        synchronized (this.requestLock) {
            // Failure of second ends the pair and is passed to the parent as the pair's failure.
            if (request.equals(this.second)) {
                this.secondState = 5;
                RequestCoordinator requestCoordinator = this.parent;
                if (requestCoordinator != null) {
                    requestCoordinator.onRequestFailed(this);
                }
                return;
            }
            this.firstState = 5;
            // The guard keeps a repeated failure of first from starting second twice.
            if (this.secondState != 1) {
                this.secondState = 1;
                this.second.begin();
            }
        }
    }

    @Override // request.RequestCoordinator
    public final boolean canNotifyStatusChanged(Request request) {
        synchronized (this.requestLock) {
            RequestCoordinator requestCoordinator = this.parent;
            boolean zEquals = requestCoordinator == null || requestCoordinator.canNotifyStatusChanged(this);
            boolean z = false;
            if (zEquals) {
                // Before first fails, only first may notify. After that, only second may, and only
                // once it has finished (4 or 5). For example, firstState 5 with secondState 1
                // gives false.
                if (this.firstState != 5 ? request.equals(this.first) : request.equals(this.second) && (this.secondState == 4 || this.secondState == 5)) {
                    z = true;
                }
            }
            return z;
        }
    }

    @Override // request.RequestCoordinator
    public final boolean canSetImage(Request request) {
        boolean z;
        synchronized (this.requestLock) {
            RequestCoordinator requestCoordinator = this.parent;
            // first may always set an image; second may only after first failed. For example,
            // firstState 1 blocks second even if second is running.
            z = (requestCoordinator == null || requestCoordinator.canSetImage(this))
                    && (request.equals(this.first) || (this.firstState == 5 && request.equals(this.second)));
        }
        return z;
    }

    @Override // request.RequestCoordinator
    public final RequestCoordinator getRoot() {
        RequestCoordinator requestCoordinator;
        synchronized (this.requestLock) {
            RequestCoordinator requestCoordinator2 = this.parent;
            // Walks up through the parents and returns the topmost one, or this pair when it has
            // no parent.
            requestCoordinator = requestCoordinator2 != null ? requestCoordinator2.getRoot() : this;
        }
        return requestCoordinator;
    }

    @Override // request.RequestCoordinator
    public final void onRequestSuccess(Request request) {
        synchronized (this.requestLock) {
            // Success of either child is reported to the parent as success of the whole pair.
            if (request.equals(this.first)) {
                this.firstState = 4;
            } else if (request.equals(this.second)) {
                this.secondState = 4;
            }
            RequestCoordinator requestCoordinator = this.parent;
            if (requestCoordinator != null) {
                requestCoordinator.onRequestSuccess(this);
            }
        }
    }

    @Override // request.Request
    public final boolean isRunning() {
        boolean z;
        synchronized (this.requestLock) {
            z = this.firstState == 1 || this.secondState == 1;
        }
        return z;
    }

    @Override // request.Request
    public final boolean isResourceSet() {
        boolean z;
        synchronized (this.requestLock) {
            z = this.firstState == 4 || this.secondState == 4;
        }
        return z;
    }

    @Override // request.RequestCoordinator
    public final boolean canNotifyCleared(Request request) {
        boolean z;
        synchronized (this.requestLock) {
            RequestCoordinator requestCoordinator = this.parent;
            z = requestCoordinator == null || requestCoordinator.canNotifyCleared(this);
        }
        return z;
    }

    @Override // request.Request
    public final void pause() {
        synchronized (this.requestLock) {
            // Only running children are paused; begin later restarts only first.
            if (this.firstState == 1) {
                this.firstState = 2;
                this.first.pause();
            }
            if (this.secondState == 1) {
                this.secondState = 2;
                this.second.pause();
            }
        }
    }

    @Override // request.Request
    public final void begin() {
        synchronized (this.requestLock) {
            // begin never starts second directly; second starts only from onRequestFailed.
            if (this.firstState != 1) {
                this.firstState = 1;
                this.first.begin();
            }
        }
    }

    @Override // request.Request
    public final void clear() {
        synchronized (this.requestLock) {
            // first is always cleared, while second is cleared only if it is not already 3.
            this.firstState = 3;
            this.first.clear();
            if (this.secondState != 3) {
                this.secondState = 3;
                this.second.clear();
            }
        }
    }

    @Override // request.Request
    public final boolean isCleared() {
        boolean z;
        synchronized (this.requestLock) {
            z = this.firstState == 3 && this.secondState == 3;
        }
        return z;
    }
}
