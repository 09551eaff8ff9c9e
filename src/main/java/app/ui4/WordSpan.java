package app.ui4;

/**
 * A run of characters [start, end) of one drawn line and the index of the word it belongs to.
 */
public final class WordSpan {
    public final int start;
    public final int end;
    public final int wordIndex;

    public WordSpan(int start, int end, int wordIndex) {
        this.start = start;
        this.end = end;
        this.wordIndex = wordIndex;
    }
}
