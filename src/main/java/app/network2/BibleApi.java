/*
 * Declares the Retrofit endpoints used against the Bible platform: paged language listing, Bibles
 * for a language range, one Bible with its books or a passage, an access-token request and a
 * developer-app connect call. Each method returns an unstarted Call that the caller enqueues.
 * Every method except the token request takes a header map.
 */
package app.network2;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import app.bible.model.AccessToken;
import app.bible.model.BibleMetadata;
import app.bible.model.BookList;
import app.bible.model.BiblePage;
import app.bible.model.LanguageList;
import app.bible.model.Verse;

public interface BibleApi {
   /**
    * fields[] is sent once per list entry, and a null page token or country is left out of the
    * query.
    */
   @GET("languages")
   Call<LanguageList> listLanguages(
      @Query("page_size") String pageSize,
      @Query("fields[]") List<String> fields,
      @Query("page_token") String pageToken,
      @Query("country") String countryCode,
      @Query("bibles_available") boolean onlyAvailable,
      @HeaderMap Map<String, String> headers
   );

      /**
       * The leading slash makes Retrofit resolve this path from the host root, dropping the base
       * URL's own path.
       */
      @FormUrlEncoded
      @POST("/auth/token")
      Call<AccessToken> requestAccessToken(
         @Header("Authorization") String authToken,
         @Field("grant_type") String grantType
      );

   @GET("bibles")
    Call<BiblePage> listBibles(
      @Query("language_ranges[]") String languageRange,
      @Query("all_available") boolean includeAll,
      @HeaderMap Map<String, String> headers
    );

    @GET("bibles/{bibleId}")
    Call<BibleMetadata> getBible(
      @Path("bibleId") int bibleId,
      @HeaderMap Map<String, String> headers
    );

    @GET("bibles/{bibleId}/books")
    Call<BookList> listBooks(
      @Path("bibleId") int bibleId,
      @Query("canon") String canon,
      @HeaderMap Map<String, String> headers
    );

    @GET("bibles/{bibleId}/passages/{passage}")
    Call<Verse> getPassage(
      @Path("bibleId") int bibleId,
      @Path("passage") String passageId,
      @Query("format") String format,
      @Query("include_headings") boolean includeHeadings,
      @Query("include_notes") boolean includeNotes,
      @HeaderMap Map<String, String> headers
    );

  /**
   * This path is root-relative like the token path, and the Gson converter serializes the body map
   * to JSON.
   */
  @POST("/admin/developers/{developerId}/apps:connect")
  @Headers({"Content-Type: application/json"})
  Call<ResponseBody> connectDeveloperApp(
    @Path("developerId") String developerId,
    @Body Map<String, String> body,
    @HeaderMap Map<String, String> headers
  );
}
