package phrase;

/** A piece of text with the key it is aligned under. */
public class Phrase {
    public String key;
    public String text;
}
