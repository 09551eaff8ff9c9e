package app.util;

import app.captions.DialogButton;
import app.ui.MessageDialogListener;
import app.ui5.CompletionCallback;

/**
 * A mutable holder of one value, shared with code that fills or reads it later. Given as a
 * dialog's listener, it runs the CompletionCallback it holds when a button is pressed.
 */
public final class BooleanHolder implements MessageDialogListener {
    public Object value;

    public BooleanHolder() {
    }

    public BooleanHolder(Object value) {
        this.value = value;
    }

    @Override
    public void onButtonClicked(DialogButton button) {
        if (value instanceof CompletionCallback) {
            ((CompletionCallback) value).onComplete();
        }
    }

    @Override
    public void onCheckboxChanged(boolean checked) {
    }
}
