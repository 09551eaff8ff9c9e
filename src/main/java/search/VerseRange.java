package search;

public final class VerseRange {

	public int chapter;

	public String book;

	public int startVerse;

	public int endVerse;

	public String chapterLabel;

	public int wordStart;

	public int wordEnd;

	public boolean isFootnote;

	public boolean isHeading;

	/**
	 * Checks whether this range has the same chapter, book and chapter label as another range
	 *
	 * @param other Range to compare with
	 *
	 *@return <b>true</b> if the chapters match and each non-null book and chapter label matches
	 */
	public final boolean sameAs(VerseRange other) {
		// A null book or chapter label on this range matches any value, so a.sameAs(b) can hold
		// while b.sameAs(a) does not; other must not be null.
		boolean result = (chapter == other.chapter);
		if (result && (book != null))
			result = book.equals(other.book);
		if (result && (chapterLabel != null))
			result = chapterLabel.equals(other.chapterLabel);
		return result;
	}

	/**
	 * Returns the book, chapter label and chapter as text
	 *
	 * @return Book and chapter label, each followed by a comma, then the chapter and a percent sign
	 */
	@Override
	public final String toString() {
		// Example: book "John", no chapter label, chapter 3 gives "John, 3%".
		String returnValue = "";
		if (book != null)
			returnValue += book + ", ";
		if (chapterLabel != null)
			returnValue = returnValue + chapterLabel + ", ";
		returnValue = returnValue + Integer.toString(chapter) + "%";
		return returnValue;
	}

}
