/*
 * Pads a view so its content clears the system bars at the top, and clears both the bars and any
 * display cutout at the sides, keeping its own bottom padding.
 */
package app.ui4;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsPadder implements OnApplyWindowInsetsListener {
	public WindowInsetsPadder() {
		// No initialization needed
	}
	
	@Override
	public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
		// Get both system bars and cutout insets
		Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		DisplayCutoutCompat cutout = insets.getDisplayCutout();
		
		// Extract cutout insets if present
		int cutoutLeft = cutout != null ? cutout.getSafeInsetLeft() : 0;
		int cutoutRight = cutout != null ? cutout.getSafeInsetRight() : 0;
		
		// Apply combined insets
		int left = Math.max(systemBars.left, cutoutLeft);
		// Each side takes the larger inset rather than the sum; a 24px left bar with an 80px
		// cutout gives 80px.
		int right = Math.max(systemBars.right, cutoutRight);
		
		v.setPadding(
			left,
			systemBars.top,
			right,
			v.getPaddingBottom()
		);
		
		// The insets are returned unconsumed, so child views still receive them.
		return insets;
	}
}
