package app.buffer;

import fragment.BaseReaderFragment;

import writer.Completable;

/**
 * Maps one completable result to another; an implementation may return its input unchanged.
 */
public interface BufferTransform {
	public abstract Completable transform(Completable src, BaseReaderFragment transformer);
}
