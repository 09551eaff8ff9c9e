/*
 * Callback that receives a single FormField value.
 */
package app.ui5;

import fields.FormField;

public interface ValueCallback {

    void onValue(FormField value);
}
