/*
 * Holds an untyped list used for Section2 objects, PlanGroup objects or VerseLabel objects, with
 * lookup helpers for each kind. Each helper casts every element it visits, so a list must hold
 * only the kind its helpers expect. addSection and addGroup append new entries. The find and
 * indexOf methods scan from the front and return the first match, and filterItems builds a new
 * list.
 */
package app.plan;

import app.fonts.FontFaceList;
import app.reader2.DisplayLevel;
import app.reader2.VerseLabel;
import app.util3.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * List of plan sections, plan groups or verse labels. The mode decides what
 * {@link #clear()} resets besides the list itself.
 **/
public final class ItemList extends ArrayList {

	/**
	 * Fixed for the life of the list: PlanGroup passes 0 and the no-argument constructor uses 2.
	 */
	public final int mode;

	/**
	 * The no-argument constructor sets -1, the other constructor leaves Java's default 0, and
	 * clear() in mode 1 sets it back to 0.
	 */
	public int cursor;
	/**
	 * In mode 2 clear() casts this to FontFaceList and clears it when it is not null, so in that
	 * mode it must hold a FontFaceList or null.
	 */
	public Serializable store;

	public ItemList() {
		super();
		this.mode = 2;
		this.cursor = -1;
	}

	public ItemList(int type) {
		super();
		this.mode = type;
	}


	// Letter name of an index: 0 -> "a", 25 -> "z", 26 -> "aa"
	public static String letterName(int index) {
		String name = "";

		// Builds names like spreadsheet columns: each pass prepends the letter for i % 26, then
		// moves to floor(i / 26) - 1. Example 27: 'b' is prepended, then i becomes 0 and gives
		// 'a', so the result is "ab"; the next i is -1 and the loop ends. A negative index returns
		// an empty string.
		for (int i = index; i >= 0; i = (int) (Math.floor(i / 26.0F) - 1.0)) {
			name = Character.toString((char) ('a' + (i % 26))) + name;
		}

		return name;
	}


	public Section2 addSection(String name, boolean flagged) {
		Section2 section = new Section2();
		add(section);
		section.name = name;
		section.flagged = flagged;
		return section;
	}

	public PlanGroup addGroup() {
		PlanGroup group = new PlanGroup();
		add(group);

		return group;
	}

	@Override
	public void clear() {
		switch (mode) {
			case 1:
				super.clear();
				cursor = 0;
				break;
			case 2:
				super.clear();
				FontFaceList store = (FontFaceList) this.store;
				if (store != null)
					store.clear();
				break;
			default:
				super.clear();
				break;
		}
	}


	/**
	 * Matches names ignoring case and returns the first hit, or null when none matches.
	 */
	public Section2 findSection(String name) {
		for (Object item : this) {
			Section2 section = (Section2) item;
			if (section.name.equalsIgnoreCase(name)) {
				return section;
			}
		}
		return null;
	}

	public PlanGroup findGroup(String name) {
		for (Object item : this) {
			PlanGroup group = (PlanGroup) item;
			if (group.name.equalsIgnoreCase(name)) {
				return group;
			}
		}
		return null;
	}

	/** @return index of the first label at or after pos with the given verse and suffix, else -1 **/
	public int indexOf(int pos, String verse, String suffix) {
		// A negative pos is treated as 0, and a pos at or past size() returns -1 without a scan.
		for (int index = Math.max(pos, 0); index < size(); index++) {
			VerseLabel label = (VerseLabel) get(index);
			if (label.verse.equals(verse) && label.suffix.equals(suffix))
				return index;
		}
		return -1;
	}


	/**
	 * The result uses the no-argument constructor, so it is a mode-2 list with cursor -1. Labels
	 * whose verse contains '-' decide through matches(); all others need the exact verse string.
	 */
	public ItemList filterItems(String verse) {
		ItemList filteredItems = new ItemList();
		for (Object item : this) {
			VerseLabel lab = (VerseLabel) item;
			if(lab.verse != null && lab.verse.contains("-")){
				// Verse ranges are matched by the label itself
				if(lab.matches(verse))
					filteredItems.add(lab);
			}else if (lab.verse.equals(verse))
				filteredItems.add(item);
		}
		return filteredItems;
	}


	public VerseLabel findBySize(int needleIndex) {
		for (Object item : this) {
			VerseLabel tt = (VerseLabel) item;
			// Compares the first integer parsed from each verse with needleIndex and returns the
			// first label that matches.
			if(StringUtils.parseFirstInt(tt.verse) == needleIndex)
				return tt;
		}
		return null;

	}

	public VerseLabel first() {
		return size() > 0 ? (VerseLabel) get(0) : null;
	}

	public VerseLabel last() {
		return size() > 0 ? (VerseLabel) get(size() - 1) : null;
	}

	public VerseLabel next(int pos) {
		// Returns null for the last position and for any pos outside the list.
		if (pos >= 0 && pos < size() - 1)
			return (VerseLabel) get(pos + 1);
		else
			return null;
	}

	/** @return the label following the one with the given name, else null **/
	public VerseLabel findAfterName(String name) {

		boolean afterX = false;

		for (Object item : this) {
			VerseLabel y = (VerseLabel) item;
			String label = (StringUtils.startsWithDigit(y.label()))
					? StringUtils.keepDigitsAndMinus(y.label())
					: y.label();
			// Labels that start with a digit are compared after keepDigitsAndMinus. After a match,
			// further matching labels are skipped, so the result is the first following label that
			// does not match.
			if (label.equals(name))
				afterX = true;
			else if (afterX)
				return y;
		}

		return null;
	}


	public VerseLabel findItem(String labelCaption) {
		// Also accepts the label built by joining the caption with "a".
		String id = VerseLabel.joinWithSeparator(labelCaption, "a");

		for (Object item : this) {
			VerseLabel y = (VerseLabel) item;
			if (y.label().equals(labelCaption) || y.label().equals(id))
				return y;
		}

		return null;
	}

	/**
	 * Returns true as soon as any label is at HEADING_LEVEL.
	 */
	public boolean hasHeading() {
		for (Object item : this) {
			VerseLabel x = (VerseLabel) item;
			if (x.level == DisplayLevel.HEADING_LEVEL)
				return true;
		}

		return false;
	}
}
