/*
 * A TranslationList with no added members; BookModel keeps one as mediaMap.
 */
package app.reader2;

import app.captions.TranslationList;

public final class PageMap extends TranslationList {
}
