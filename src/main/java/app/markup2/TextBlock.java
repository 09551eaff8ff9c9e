package app.markup2;

// Text block with HTML class
public class TextBlock {
    /**
     * Stays null until the block's closing div ends.
     */
    public String text;
    public final String classes;

    public TextBlock(String cls) {
        this.classes = cls;
    }
}
