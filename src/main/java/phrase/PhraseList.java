package phrase;

import java.util.ArrayList;

/** Phrases in reading order. */
public class PhraseList extends ArrayList<Phrase> {
}
