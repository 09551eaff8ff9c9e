package app.util2;

/**
 * Orders in the opposite direction of the comparator it wraps; reversing it again gives back that
 * comparator.
 */
public final class ReversedComparator extends ComparatorBase {
    public final ComparatorBase forward;

    public ReversedComparator(ComparatorBase forward) {
        this.forward = forward;
    }

    @Override
    public int compare(Object a, Object b) {
        return forward.compare(b, a);
    }

    @Override
    public ComparatorBase reverse() {
        return forward;
    }
}
