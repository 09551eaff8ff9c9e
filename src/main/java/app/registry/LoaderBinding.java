package app.registry;

import com.bumptech.glide.load.ResourceEncoder;

// Holds a type and its codec
public final class LoaderBinding {
	// Fields
	public final Class type;
	public final ResourceEncoder loader;
	
	// Constructor
	public LoaderBinding(Class type, ResourceEncoder loader) {
		// Stored as given; null is not rejected.
		this.type = type;
		this.loader = loader;
	}
}
