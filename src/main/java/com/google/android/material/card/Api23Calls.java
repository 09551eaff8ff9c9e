/*
 * Static helpers that each forward one call to a platform API on LayerDrawable,
 * StaticLayout.Builder, Paint or Context, passing arguments through unchanged and returning any
 * platform result.
 */
package com.google.android.material.card;

import android.Manifest;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.LayerDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.view.Gravity;

public abstract class Api23Calls {

  /**
   * Works on the layer at index 1, the second layer, so the drawable must hold at least two
   * layers.
   */
  public static void g(LayerDrawable layerDrawable) {
    layerDrawable.setLayerGravity(1, Gravity.CENTER);
  }

  /**
   * Sizes that same second layer, with width and height in pixels.
   */
  public static void h(LayerDrawable layerDrawable, int width, int height) {
    layerDrawable.setLayerSize(1, width, height);
  }

  /**
   * Line height becomes font height times mult plus add, so add 0 and mult 1.0 keep the default
   * spacing.
   */
  public static void l(StaticLayout.Builder builder, float add, float mult) {
    builder.setLineSpacing(add, mult);
  }

  public static void m(StaticLayout.Builder builder, int maxLines) {
    builder.setMaxLines(maxLines);
  }

  public static void n(StaticLayout.Builder builder, Layout.Alignment alignment) {
    builder.setAlignment(alignment);
  }

  public static void o(StaticLayout.Builder builder, TextUtils.TruncateAt ellipsize) {
    builder.setEllipsize(ellipsize);
  }

  public static void p(StaticLayout.Builder builder, boolean includePad) {
    builder.setIncludePad(includePad);
  }

  public static void s(StaticLayout.Builder builder, int hyphenationFrequency) {
    builder.setHyphenationFrequency(hyphenationFrequency);
  }

  public static void t(StaticLayout.Builder builder, int breakStrategy) {
    builder.setBreakStrategy(breakStrategy);
  }

  /**
   * True when the paint's typeface can draw the glyph "H".
   */
  public static boolean q(Paint paint) {
    return paint.hasGlyph("H");
  }

  /**
   * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the calling process.
   */
  public static int a(Context context) {
    return context.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION);
  }
}
