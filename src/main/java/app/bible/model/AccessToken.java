package app.bible.model;

public class AccessToken {

  @M.b("access_token")
  private String accessToken;

  /**
   * Primitive int: an absent expiry reads 0, the same as a real zero.
   */
  @M.b("expires_in")
  private int expiresIn;

  @M.b("token_type")
  private String tokenType;

  public AccessToken() {
    super();
  }

  public String getAccessToken() {
    return accessToken;
  }

  public int getExpiresIn() {
    return expiresIn;
  }

  public String getTokenType() {
    return tokenType;
  }

}
