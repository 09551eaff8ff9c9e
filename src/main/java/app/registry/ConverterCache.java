package app.registry;

import app.util.MultiClassKey;

import androidx.collection.ArrayMap;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import writer.ConverterChain;
import writer.ConverterStep;
import app.buffer.CopyingTransform;

// Cache of conversion chains keyed by a class triple
public final class ConverterCache {
	// Fields
	/** 
	 * Cache for conversion chains.
	 * Maps class triples -> converter pipelines, or the default entry if none was given.
	 */
	public final ArrayMap cache = new ArrayMap();
	/** Atomic reference held by the cache. */
	public final AtomicReference pending = new AtomicReference();
	/** Default entry stored when no chain is given */
	public static final ConverterChain defaultEntry = new ConverterChain(
		Object.class, 
		Object.class, 
		Object.class,
		Collections.singletonList(new ConverterStep(
			Object.class,
			Object.class, 
			Object.class,
			Collections.EMPTY_LIST,
			new CopyingTransform(0), 
			null
		)),
		null
	);
	
	// Constructor
	public ConverterCache() {
		// No initialization needed
	}
	
	// Caching
	
	// Stores a conversion chain
	public final void put(Class src, Class tgt, Class buf, ConverterChain chain) {
		// ArrayMap is not thread-safe, so every write holds the map's own lock; any reader needs
		// the same lock.
		synchronized (this.cache) {
			// A null chain is stored as the shared defaultEntry rather than null, so a stored key
			// never maps to null. A repeated triple replaces the earlier chain.
			this.cache.put(new MultiClassKey(src, tgt, buf), chain == null ? defaultEntry : chain);
		}
	}
}
