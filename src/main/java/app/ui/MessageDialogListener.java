/*
 * Callbacks a message dialog makes when a page button is pressed or a checkbox changes.
 */
package app.ui;

import app.captions.DialogButton;

public interface MessageDialogListener
{
	void onButtonClicked(DialogButton button);
	void onCheckboxChanged(boolean checked);
}
