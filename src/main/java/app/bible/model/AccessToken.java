/*
 * Gson-mapped holder for a token response: the access token string, its expires_in lifetime as an
 * int and its token type, read through getters.
 */
package app.bible.model;

import com.google.gson.annotations.SerializedName;

public class AccessToken {

  @SerializedName("access_token")
  private String accessToken;

  @SerializedName("expires_in")
  private int expiresIn;

  @SerializedName("token_type")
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
