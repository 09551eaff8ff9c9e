package app.registry;

import com.bumptech.glide.load.Encoder;

// Holds a type and its handler
public final class HandlerBinding {
	// Fields
	public final Class type;
	public final Encoder handler;
	
	// Constructor
	public HandlerBinding(Class t, Encoder h) {
		// Both values are stored as given, with no null check.
		this.type = t;
		this.handler = h;
	}
}
