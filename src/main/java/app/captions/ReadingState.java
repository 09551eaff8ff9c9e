/*
 * Mutable state of an open item: path, encoding, page count and position, zoom mode, alignment,
 * theme, font size, a Rect2 field and a track list. The track list is created lazily. equals
 * compares every field and treats a null track list as equal to an empty one.
 */
package app.captions;

import app.media4.TrackList;
import java.util.Objects;

public class ReadingState
{
    public String   path;
    public String   encoding;
    public int      pageCount;
    public int      currentPage;
    public ZoomMode mode;
    public TrackList extras;
    public String theme;
    public Rect2    voice;
    public ResizingMode alignment;
    public int fontSize;

    /**
     * Leaves path, encoding and theme null, unlike reset.
     */
    public ReadingState()
    {
        mode = ZoomMode.DEFAULT;
        alignment = ResizingMode.DEFAULT;
        fontSize = 0;
    }

    /**
     * Sets the strings to "" rather than null, so under equals a reset state differs from a
     * freshly built one. Leaves extras untouched.
     */
    public final void reset()
    {
        path = "";
        encoding = "";
        theme = "";
        pageCount = 0;
        currentPage = 0;
        mode = ZoomMode.DEFAULT;
        alignment = ResizingMode.DEFAULT;
        fontSize = 0;
        voice = null;
    }

    /**
     * Creates the list on first call, so callers can add to it; the public field itself may still
     * be null.
     */
    public final TrackList getExtras()
    {
        if (extras == null)
            extras = new TrackList();

        return extras;
    }

    @Override
    public final boolean equals (Object obj)
    {
        // Identity short-circuits. A null or non-ReadingState argument gives false.
        boolean result = this == obj;

        if (!result && (obj instanceof ReadingState))
        {
            ReadingState rhs = (ReadingState) obj;

            result = Objects.equals(path, rhs.path)
                    && Objects.equals(encoding, rhs.encoding)
                    && Objects.equals(theme, rhs.theme)
                    && pageCount == rhs.pageCount
                    && currentPage == rhs.currentPage
                    && mode == rhs.mode
                    && alignment == rhs.alignment
                    && fontSize == rhs.fontSize
                    && Objects.equals(voice, rhs.voice);

            // Extras are checked only after every other field matches. A null list matches an
            // empty one; an empty list does not match a list holding any track.
            if (result)
            {
                boolean selfEmpty = extras == null || extras.isEmpty();
                boolean otherEmpty = rhs.extras == null || rhs.extras.isEmpty();

                if (selfEmpty && otherEmpty)
                    result = true;
                else if (!selfEmpty && !otherEmpty)
                    result = extras.equals (rhs.extras);
                else
                    result = false;
            }
        }

        return result;
    }

    // leaves all fields unset, including mode and alignment
    public ReadingState(int marker) {}
}
