package app.main;

import app.util3.StringUtils;

import com.google.android.material.snackbar.Snackbar;

/**
 * The Class SnackbarRunnable.
 */
public final class SnackbarRunnable implements Runnable {

	/** The kind of runnable. */
	public final int kind;

	/** The message. */
	public final String message;

	/** The owner callback. */
	public final PlatformCallback owner;

	/**
	 * Constructor.
	 *
	 * @param owner the owner callback interface
	 * @param message the message to display
	 * @param kind the kind of message
	 */
	public SnackbarRunnable(PlatformCallback owner, String message, int kind) {
		super();
		this.kind = kind;
		this.owner = owner;
		this.message = message;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Both kinds show the same short snackbar, so kind does not change the result. A null or
		// blank message shows nothing.
		switch (kind) {
			case 0:
				if (StringUtils.isNotBlank(message)) {
					// owner.owner must be a BaseReaderActivity2, otherwise the cast throws
					// ClassCastException.
					Snackbar.make(((BaseReaderActivity2)owner.owner).contentView, message, Snackbar.LENGTH_SHORT).show();
				}
				break;
			default:
				if (StringUtils.isNotBlank(message)) {
					Snackbar.make(((BaseReaderActivity2)owner.owner).contentView, message, Snackbar.LENGTH_SHORT).show();
				}
				break;
		}
	}
}
