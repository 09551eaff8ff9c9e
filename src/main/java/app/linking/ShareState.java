/*
 * Groups an annotation list named lock with initialized and dirty flags, both starting false.
 */
package app.linking;

import app.annotations.AnnotationList;

public final class ShareState {
    public final AnnotationList lock = new AnnotationList();
    public boolean initialized = false;
    public boolean dirty = false;
}
