package flow;

import flow.internal.AtomicBase;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The updater looks up the field by name and needs it to be volatile.
 */
public final class AtomicState extends AtomicBase {
    // Updates _state atomically; the field is looked up by its name
    public static final AtomicReferenceFieldUpdater stateUpdater;
    
    static {
        stateUpdater = AtomicReferenceFieldUpdater.newUpdater(AtomicState.class, Object.class, "_state");
    }
    
    /**
     * Renaming this field or removing volatile makes class initialization fail.
     */
    private volatile Object _state;
}
