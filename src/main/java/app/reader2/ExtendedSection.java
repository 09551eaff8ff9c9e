/*
 * A Section that adds nothing; it only passes index and level up.
 */
package app.reader2;

public final class ExtendedSection extends Section {
    public ExtendedSection(int index, int level) {
        super(index, level);
    }
}
