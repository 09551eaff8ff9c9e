package app.readonly;

import kotlin.collections.AbstractCollection;

/**
 * Adds no members of its own; it only places collections under AbstractCollection.
 */
public abstract class ReadOnlyCollectionBase extends AbstractCollection {}
