package app.ui3;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * A bitmap transformation which uses a fast blur algorithm.
 */
public final class FastBlurTransformation extends r.e {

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

  @Override public void a(MessageDigest messageDigest) {
    messageDigest.update(ID_BYTES);
    // Eight bytes: radius as an int, then the bits of the fixed 0.33f value. Equal instances must
    // write identical bytes.
    messageDigest.update(ByteBuffer.allocate(8).putInt(radius).putInt(Float.floatToIntBits(0.33f)).array());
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
