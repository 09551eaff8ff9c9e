/*
 * Holds one quiz question: its trimmed text sorted into link, image or caption, its answers in
 * items, and per-question state such as attempts, locked and visited.
 */
package app.quiz;

import app.annotations.AnnotationList;
import app.feed.TextFormat;

final public class QuizQuestion {

    public String label;
    public int order;
    public String hint;
    public String link;
    public String image;
    public String caption;
    public final AnnotationList items;
    public int attempts = 0;
    public boolean locked = false;
    public boolean visited = false;
    public int count;

    /**
     * Link type is tested before image path, so text matching both becomes a link; null text
     * leaves all three fields null.
     */
    public QuizQuestion(String text) {
        if (text != null) {
            text = text.trim();
            if (TextFormat.isLinkType(TextFormat.getFileType(text))) {
                link = text;
            } else if (TextFormat.isImagePath(text)) {
                image = text;
            } else {
                caption = text;
            }
        }
        this.items = new AnnotationList();
    }

    /**
     * Returns the position of the first answer whose correct flag is set, or -1 when there is
     * none.
     */
    public final int findSelectedIndex() {
        Answer selected = null;
        AnnotationList items = this.items;
        final int size = items.size();
        for (int i = 0; i < size; i++) {
            Answer checkedCandidate = (Answer) items.get(i);
            if (checkedCandidate.correct) {
                selected = checkedCandidate;
                break;
            }
        }
        if (selected != null) {
            return items.indexOf(selected);
        }
        return -1;
    }
}
