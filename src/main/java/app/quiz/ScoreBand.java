package app.quiz;

/**
 * A score range of a quiz ("\sc 50-100 message" in the quiz text) and the message shown on the
 * score page for a score from low to high.
 */
public final class ScoreBand {
    public final String message;
    public final int low;
    public final int high;

    public ScoreBand(String message, int low, int high) {
        this.message = message;
        this.low = low;
        this.high = high;
    }
}
