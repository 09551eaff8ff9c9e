package app.ui3;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * A bitmap transformation which uses a fast blur algorithm.
 */
public final class FastBlurTransformation extends BitmapTransformation {

  public static final byte[] ID_BYTES = "org.renvaren.app.android.util.glide.FastBlurTransformation.v3".getBytes(com.bumptech.glide.load.Key.CHARSET);
  public final int radius;

  /**
   * Constructs a FastBlurTransformation.
   *
   * @param radiusPx The radius of the blur in pixels.
   */
  public FastBlurTransformation(int radiusPx) {
    if (radiusPx < 1) {
      throw new IllegalArgumentException("radiusPx must be >= 1");
    }
    radius = radiusPx;
  }

  @Override public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    messageDigest.update(ID_BYTES);
    // Eight bytes: radius as an int, then the bits of the fixed 0.33f value. Equal instances must
    // write identical bytes.
    messageDigest.update(ByteBuffer.allocate(8).putInt(radius).putInt(Float.floatToIntBits(0.33f)).array());
  }

  /**
   * Blurs a copy scaled down to 0.33 of each side with a box blur of radius * 0.33 (at least 1),
   * run twice in each direction, then scales it back up to the source size.
   */
  @Override
  protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
    int width = Math.max(1, Math.round(toTransform.getWidth() * 0.33f));
    int height = Math.max(1, Math.round(toTransform.getHeight() * 0.33f));
    Bitmap small = Bitmap.createScaledBitmap(toTransform, width, height, true);
    int[] pixels = new int[width * height];
    small.getPixels(pixels, 0, width, 0, 0, width, height);
    int r = Math.max(1, Math.round(radius * 0.33f));
    int[] buffer = new int[pixels.length];
    for (int pass = 0; pass < 2; pass++) {
      boxBlur(pixels, buffer, width, height, r, true);
      boxBlur(buffer, pixels, width, height, r, false);
    }
    Bitmap blurred = pool.get(width, height, Bitmap.Config.ARGB_8888);
    blurred.setPixels(pixels, 0, width, 0, 0, width, height);
    if (small != toTransform) {
      small.recycle();
    }
    Bitmap result = Bitmap.createScaledBitmap(blurred, toTransform.getWidth(), toTransform.getHeight(), true);
    if (result != blurred) {
      pool.put(blurred);
    }
    return result;
  }

  /**
   * One box blur pass along rows (horizontal) or columns, each channel averaged over 2r+1 pixels;
   * pixels past the edge repeat the edge pixel.
   */
  public static void boxBlur(int[] in, int[] out, int width, int height, int r, boolean horizontal) {
    int lines = horizontal ? height : width;
    int length = horizontal ? width : height;
    int step = horizontal ? 1 : width;
    int window = 2 * r + 1;
    for (int line = 0; line < lines; line++) {
      int start = horizontal ? line * width : line;
      int a = 0, red = 0, green = 0, blue = 0;
      for (int i = -r; i <= r; i++) {
        int c = in[start + Math.min(length - 1, Math.max(0, i)) * step];
        a += c >>> 24; red += (c >> 16) & 0xff; green += (c >> 8) & 0xff; blue += c & 0xff;
      }
      for (int i = 0; i < length; i++) {
        out[start + i * step] = ((a / window) << 24) | ((red / window) << 16) | ((green / window) << 8) | (blue / window);
        int leaving = in[start + Math.max(0, i - r) * step];
        int entering = in[start + Math.min(length - 1, i + r + 1) * step];
        a += (entering >>> 24) - (leaving >>> 24);
        red += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
        green += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
        blue += (entering & 0xff) - (leaving & 0xff);
      }
    }
  }

  @Override
  public boolean equals(Object o) {
    return o == this || o instanceof FastBlurTransformation
        && radius == ((FastBlurTransformation) o).radius
        && 0.33f == 0.33f;
  }

  /**
   * Kept consistent with equals, which tells instances apart only by radius.
   */
  @Override public int hashCode() {
    int hash = -633380472 + radius;
    return hash * 31 + Float.floatToIntBits(0.33f);
  }
}
