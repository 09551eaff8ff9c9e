package app.segments;

import java.util.ArrayList;

/**
 * Segments in text order; a key may repeat, and lookups return the first match.
 */
public final class SegmentList extends ArrayList {

    public final void add(String key, String text) {
        add(new Segment(key, text));
    }

    public final Segment findSegment(String key) {
        for (Object item : this) {
            Segment segment = (Segment) item;
            if (segment.key.equals(key)) {
                return segment;
            }
        }
        return null;
    }
}
