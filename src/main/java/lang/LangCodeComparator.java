package lang;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders languages by name with the given collator; names the collator takes as equal are
 * ordered by their codes with codeOrder.
 */
public class LangCodeComparator implements Comparator<LangCode> {
    private final Collator collator;
    private final Comparator<String> codeOrder;

    public LangCodeComparator(Collator collator, Comparator<String> codeOrder) {
        this.collator = collator;
        this.codeOrder = codeOrder;
    }

    @Override
    public int compare(LangCode a, LangCode b) {
        int result = collator.compare(a.name != null ? a.name : "", b.name != null ? b.name : "");
        if (result == 0) {
            result = codeOrder.compare(a.code != null ? a.code : "", b.code != null ? b.code : "");
        }
        return result;
    }
}
