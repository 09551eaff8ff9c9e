/*
 * A Glide Key whose updateDiskCacheKey writes no bytes, so adding it to a cache key leaves the
 * digest unchanged.
 */
package app.keys;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

public final class EmptySignature implements Key {
  public static final EmptySignature b = new EmptySignature ();

  @Override
  public final void updateDiskCacheKey (MessageDigest digest) {
    // 不向摘要写入任何数据。
  }

  @Override
  public final String toString () {
    return "EmptySignature";
  }
}
