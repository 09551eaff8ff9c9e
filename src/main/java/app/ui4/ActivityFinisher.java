package app.ui4;

import app.ui5.CompletionCallback;

// Callback implementation: simply finishes the activity
public final class ActivityFinisher implements CompletionCallback {
	// Field
	public final BaseActivity activity;
	
	// Constructor
	public ActivityFinisher(BaseActivity a) {
		this.activity = a;
	}
	
	// onComplete: finish activity
	@Override
	public void onComplete() {
		// Runs on every completion; nothing here stops it from running more than once.
		this.activity.finish();
	}
}
