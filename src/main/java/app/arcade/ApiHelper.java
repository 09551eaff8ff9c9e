/*
 * Thin static wrappers around Android framework calls on MediaDescription.Builder,
 * StaticLayout.Builder and Context, so callers reach these APIs through one class.
 */
package app.arcade;

import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaDescription;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

public abstract class ApiHelper {
  public static void setMediaUri(final MediaDescription.Builder builder, final Uri uri) {
    builder.setMediaUri(uri);
  }

  public static void setTextDirectionHeuristic(final StaticLayout.Builder instance, final TextDirectionHeuristic textDir) {
    instance.setTextDirection(textDir);
  }

  public static Object getNotificationManager(final Context context) {
    // The manager is returned as Object, so callers must cast it to NotificationManager.
    return context.getSystemService(NotificationManager.class);
  }

  public static StaticLayout.Builder obtainStaticLayoutBuilder(String formatted, int length, TextPaint paint,
                                                        int wrapWidth) {
    // The text range runs from index 0 up to but not including length, so length must not exceed
    // the string's length.
    return StaticLayout.Builder.obtain(formatted, 0, length, paint, wrapWidth);
  }

  public static StaticLayout.Builder setCenterAlignment(StaticLayout.Builder instance) {
    return instance.setAlignment(Layout.Alignment.ALIGN_CENTER);
  }

  public static StaticLayout.Builder withoutIncludePad(StaticLayout.Builder instance) {
    // Turning padding off drops the extra space above and below lines that the font metrics would
    // otherwise add.
    return instance.setIncludePad(false);
  }

  public static StaticLayout.Builder setFirstStrongLtrDirection(StaticLayout.Builder instance) {
    // The direction comes from the first strongly directional character, and falls back to
    // left-to-right when there is none.
    return instance.setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR);
  }
}
