package app.ui4;

// Restore activity to home page mode
public final class ActivityModeTask implements Runnable {
	// Fields
	public final int mode;
	public final BaseActivity activity;
	
	// Constructor
	public ActivityModeTask(BaseActivity a, int m) {
		this.mode = m;
		this.activity = a;
	}
	
	// Run navigation task
	@Override
	public final void run() {
		// Mode 0 and every other value do the same thing: both restore the home page.
		switch (this.mode) {
			case 0: {
				BaseActivity.restoreHomePage(this.activity);
				return;
			}
			default: {
				BaseActivity.restoreHomePage(this.activity);
				return;
			}
		}
	}
}
