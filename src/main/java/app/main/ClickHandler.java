package app.main;

import android.view.View;

/**
 * The Class ClickHandler.
 */
public final class ClickHandler implements View.OnClickListener {

	/** The kind of handler. */
	public final int kind;

	/** The owner activity. */
	public final BaseReaderActivity2 host;

	/**
	 * Constructor.
	 *
	 * @param owner the owner activity
	 * @param kind the kind of handler
	 */
	public ClickHandler(BaseReaderActivity2 owner, int kind) {
		super();
		this.kind = kind;
		host = owner;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View view) {
		final BaseReaderActivity2 activity = host;
		// Kind 0 acts on the navigation state. Any other kind opens the chapter selector.
		switch (kind) {
			case 0:
				// Action depends on the current navigation state
				int state = activity.currentPage;
				// States 50 and 53 open the book selector and 2 goes back. Any other state does
				// nothing.
				switch (state) {
					case 50:
					case 53:
						activity.populateBookSelector();
						break;
					case 2:
						activity.goBack();
						break;
				}
				break;
			default:
				activity.populateChapterSelector();
				break;
		}
	}
}
