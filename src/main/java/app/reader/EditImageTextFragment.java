/*
 * Builds the editor's starting text from the trimmed "text" argument, followed by the trimmed
 * "ref-text" on a new line when that is not blank. For example, " Hi " and " Ref " give "Hi\nRef".
 * Without arguments the text is empty.
 */
package app.reader;

import android.os.BaseBundle;

import app.util3.StringUtils;

public class EditImageTextFragment extends SearchInputFragment {
    public String refText;

    @Override
    public final String getInitialText() {
        BaseBundle arguments = getArguments();
        String text = "";
        if (arguments != null) {
            String string = arguments.getString("text");
            if (string != null) {
                text = string.trim();
            }
            // Append the reference on its own line
            String refText = arguments.getString("ref-text");
            if (StringUtils.isNotBlank(refText)) {
                return androidx.concurrent.futures.a_2.o(text, "\n").append(refText.trim()).toString();
            }
        }
        return text;
    }

    @Override
    public final int getFragmentType() {
        return 77;
    }
}
