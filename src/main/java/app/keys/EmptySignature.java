package app.keys;

import i.f_2;

import java.security.MessageDigest;

public final class EmptySignature implements f_2 {
  /**
   * Shared instance. It adds no bytes, so every use feeds the digest identically.
   */
  public static final EmptySignature b = new EmptySignature ();

  @Override
  public final void a (MessageDigest digest) {
    // 不向摘要写入任何数据。
  }

  @Override
  public final String toString () {
    return "EmptySignature";
  }
}
