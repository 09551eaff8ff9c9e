package lang;

import java.util.ArrayList;

/** A list of languages. */
public class ResourceRegistry extends ArrayList<LangCode> {
}
