package R;

import java.io.Serializable;

public abstract class Result implements Serializable {

	/**
	 * Only an ImageUrlCallback yields its exception; anything else, null included, gives null.
	 */
	public static final Throwable failureCause(Object object) {
		if (object instanceof ImageUrlCallback) {
			return ((ImageUrlCallback) object).exception;
		} 
		return null;
	}

}
