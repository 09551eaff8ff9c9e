package app.registry;

import app.codec.Codec;

// Holds a type and its codec
public final class LoaderBinding {
	// Fields
	public final Class type;
	public final Codec loader;
	
	// Constructor
	public LoaderBinding(Class type, Codec loader) {
		// Stored as given; null is not rejected.
		this.type = type;
		this.loader = loader;
	}
}
