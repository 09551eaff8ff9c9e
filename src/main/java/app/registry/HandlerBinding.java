package app.registry;

import app.codec.DataHandler;

// Holds a type and its handler
public final class HandlerBinding {
	// Fields
	public final Class type;
	public final DataHandler handler;
	
	// Constructor
	public HandlerBinding(Class t, DataHandler h) {
		// Both values are stored as given, with no null check.
		this.type = t;
		this.handler = h;
	}
}
