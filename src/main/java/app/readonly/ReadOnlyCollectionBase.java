package app.readonly;

/**
 * Adds no members of its own; it only places collections under ReadOnlyBase.
 */
public abstract class ReadOnlyCollectionBase extends ReadOnlyBase {}
