package app.registry;

import app.buffer.BufferTransform;

// Holds a converter with its source and target types
public final class ConverterKey {
	public final Class sourceType;
	public final Class targetType;
	public final BufferTransform converter;
	
	// Constructor
	public ConverterKey(Class src, Class tgt, BufferTransform conv) {
		// Stored as passed; nothing here checks that the converter matches these types.
		this.sourceType = src;
		this.targetType = tgt;
		this.converter = conv;
	}
}
