/*
 * An edit text that shows a clear icon in its right-hand compound drawable slot only while it
 * holds text, leaving the other three slots as they are.
 */
package org.renvaren.app.android.common.components;

import app.reader.MultiTouchListener;

import app.books.export.SearchTextWatcher;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import org.renvaren.app.android.common.R;

public class ClearableEditText extends AppCompatEditText {
	public static final int DEFAULT_MODE = 0;

	public final Drawable clearIcon;

	public ClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Get X icon and set its bounds
		//noinspection deprecation
		clearIcon = getResources().getDrawable(R.drawable.ic_clear_grey_24dp);
		// setCompoundDrawables uses the drawable's existing bounds, so without these the icon
		// would have zero size and not show.
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

		updateClearIcon();

		setOnTouchListener(new MultiTouchListener(5, this));

		addTextChangedListener(new SearchTextWatcher(1, this));
	}

	public final void updateClearIcon() {
		// Index 2 is the right slot; empty text puts null there to hide the icon.
		setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], getText().length() == 0 ? null : clearIcon,
			getCompoundDrawables()[3]);
	}
}
