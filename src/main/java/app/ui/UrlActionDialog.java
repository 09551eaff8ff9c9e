/*
 * A dialog whose openLink chooses an action from the last path segment of a link and passes any
 * other link to the base dialog's openLink.
 */
package app.ui;

import androidx.annotation.NonNull;

import com.bririvan.zh.tov.bible.AppApplication;

import app.util3.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlActionDialog extends BaseDialogFragment {
  @Override
  public final void onDismissRequest() {
    dismiss();
    throw null;
  }

  @Override
  public final void onLayoutUpdated() {
    AppApplication application = getAppApplication();
    throw null;
  }

  @Override
  public final void openLink(@NonNull String href) {
    String subUrl = StringUtils.lastPathSegment(href);
    // Any segment containing "code=" is handled here, whether or not a word-character value
    // follows, so it never reaches the base openLink.
    if (subUrl.contains("code=")) {
      Matcher matcher = Pattern.compile("code=(\\w+)").matcher(subUrl);
      if (matcher.find()) {
        matcher.group(1);
        throw null;
      }
      return;
    }
    // The segment must equal "SHARE" exactly; any other case goes on to the base handler.
    if (subUrl.equals("SHARE")) {
      throw null;
    }
    super.openLink(href);
  }
}
