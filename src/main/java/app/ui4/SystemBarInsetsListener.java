/*
 * Fits views around the system bars. The view that receives insets gets left and right padding and
 * a top margin equal to the top inset. The separate target view gets its height set to that same
 * top inset. The insets are returned unconsumed, so children still receive them.
 */
package app.ui4;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class SystemBarInsetsListener implements OnApplyWindowInsetsListener {
    public final View target;

    public SystemBarInsetsListener(View view) {
        this.target = view;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
        int i = insets.top;
        view.setPadding(insets.left, view.getPaddingTop(), insets.right, view.getPaddingBottom());
        // The cast requires the view's parent to use margin layout params; any other type throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Layout params are reassigned only when the value changes, because setLayoutParams
        // requests a new layout pass.
        if (marginLayoutParams.topMargin != i) {
            marginLayoutParams.topMargin = i;
            view.setLayoutParams(marginLayoutParams);
        }
        View view2 = this.target;
        ViewGroup.LayoutParams layoutParams2 = view2.getLayoutParams();
        if (layoutParams2.height != i) {
            layoutParams2.height = i;
            view2.setLayoutParams(layoutParams2);
        }
        return windowInsetsCompat;
    }
}
