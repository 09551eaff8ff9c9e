package R;

import java.io.Serializable;

import kotlin.Result.Failure;

public abstract class Result implements Serializable {

	/**
	 * Only a Failure yields its exception; anything else, null included, gives null.
	 */
	public static final Throwable failureCause(Object object) {
		if (object instanceof Failure) {
			return ((Failure) object).exception;
		} 
		return null;
	}

}
