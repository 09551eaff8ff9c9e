package R;

/**
 * Implementations report through isInitialized whether getValue already holds a real value.
 */
public interface ValueHolder {

	/**
	 * Returns whatever kind of Object the specific implementation holds.
	 * 
	 * @return this holder's Object, of arbitrary type
	 */
	public Object getValue();

	/**
	 * Returns true iff the specific implementation has already been initialized
	 * with a value.
	 * 
	 * @return whether this holder is initialized
	 */
	public boolean isInitialized();

}
