/*
 * When a credential arrives, posts to the developer-app connect endpoint with the developer id
 * taken from the request's highlights. The reply goes to a CallbackAdapter that wraps the
 * fallback. Failures and response errors from the earlier step go to the fallback directly.
 */
package app.network2;

import java.util.HashMap;

import retrofit2.Call;

import app.feed.CallbackAdapter;

public final class TokenAuthCallback implements ResponseCallback {
   public final HashMap headers;
   public final BibleFetchCallback fallback;
   public final ApiRequestBuilder request;

   public TokenAuthCallback(
      ApiRequestBuilder request, HashMap headers, BibleFetchCallback fallback
   ) {
      this.request = request;
      this.headers = headers;
      this.fallback = fallback;
   }

   @Override
   public void onFailure(String error) {
      this.fallback.onFailure(error);
   }

   @Override
   public void onResponseError(String error) {
      this.fallback.onResponseError(error);
   }

   @Override
   public void onResponseSuccess(String credential) {
      BibleApi api = ApiRequestBuilder.apiService();
      ApiRequestBuilder request = this.request;
      String developerId = (String)request.highlights;
      String appKey = (String)request.notes;
      HashMap headers = ApiRequestBuilder.authHeaders(appKey);
      headers.put("Authorization", "Bearer " + credential);
      // The headers field is sent as the JSON body; the local map carries the app key and the
      // Bearer token as the actual request headers.
      Call call = api.connectDeveloperApp(developerId, this.headers, headers);
      CallbackAdapter handler = new CallbackAdapter(13, this.fallback);
      call.enqueue(handler);
   }
}
