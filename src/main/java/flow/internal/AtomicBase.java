package flow.internal;

/**
 * Base of the per-collector slots a shared flow hands out.
 */
public abstract class AtomicBase {
}
