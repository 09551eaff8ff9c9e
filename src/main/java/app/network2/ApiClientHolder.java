/*
 * Holds the shared, lazily built Retrofit instance that ApiRequestBuilder.apiService reuses.
 */
package app.network2;

import retrofit2.Retrofit;

public abstract class ApiClientHolder {
  public static Retrofit retrofit = null;
}
