/*
 * Chains a book-list request after an earlier step succeeds. It ignores the success value, reads
 * the app key from the request's entries and lists the books of the stored version, handing the
 * reply to a TaggedCallback. Failures and response errors go straight to the export callback.
 */
package app.network2;

import java.util.HashMap;

import retrofit2.Call;

import app.books.export.BooksExportCallback;
import app.feed.TaggedCallback;

public final class BibleFetchCallback implements ResponseCallback {
   public final BooksExportCallback callback;
   public final ApiRequestBuilder request;
   public final int version;

   public BibleFetchCallback(ApiRequestBuilder request, int version, BooksExportCallback callback) {
      this.request = request;
      this.version = version;
      this.callback = callback;
   }

   @Override
   public void onFailure(String error) {
      this.callback.onFailure(error);
   }

   @Override
   public void onResponseError(String error) {
      this.callback.onResponseError(error);
   }

   @Override
   public void onResponseSuccess(String value) {
      BibleApi api = ApiRequestBuilder.apiService();
      ApiRequestBuilder request = this.request;
      String key = (String)request.entries;
      HashMap<String, String> headers = ApiRequestBuilder.authHeaders(key);
      // A null canon leaves the canon parameter out of the query.
      Call call = api.listBooks(this.version, null, headers);
      TaggedCallback handler = new TaggedCallback(
            5, 
            request, 
            this.callback, 
            false
         );
      call.enqueue(handler);
   }
}
