package app.quiz;

/** An answer option with its key and correctness flag. */
public final class Answer {
    public final String key;
    public final boolean correct;
    public String text;
    public String label;
    public String hint;
    public String feedback;
    public String image;
    public String link;

    public Answer(String identifier, boolean correctness) {
        // Key and correctness are fixed at construction; the text fields start null.
        key = identifier;
        correct = correctness;
    }
}
