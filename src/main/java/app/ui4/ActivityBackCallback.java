package app.ui4;

import androidx.activity.OnBackPressedCallback;

// Back callback that defers to the default handling unless the activity handles it
public final class ActivityBackCallback extends OnBackPressedCallback {
	// Field
	public final BaseActivity activity;
	
	// Constructor
	public ActivityBackCallback(BaseActivity a) {
		super(true); // enabled
		this.activity = a;
	}
	
	// Handle back pressed
	@Override
	public final void handleOnBackPressed() {
		BaseActivity a = this.activity;
		if (!a.isCustomBackEnabled()) {
			// Disable this callback to allow default behavior
			this.setEnabled(false);
			// Disabled first so the dispatcher skips this callback and uses the default handling
			// instead of calling back here again.
			try {
				a.getOnBackPressedDispatcher().onBackPressed();
			} finally {
				// Re-enable after default handling
				this.setEnabled(true);
			}
		}
	}
}
