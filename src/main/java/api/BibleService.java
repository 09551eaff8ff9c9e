/*
 * Declares two Retrofit GET calls, each taking a fileset id, book id and chapter as path segments
 * and returning the raw response body unparsed.
 */
package api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface BibleService {


    /**
     * The path has no leading slash, so Retrofit resolves it relative to the base URL given to
     * ApiClient.
     */
    @GET("api/bibles/filesets/{fileset_id}/{book_id}/{chapter}")
    Call<ResponseBody> getFilesetChapter(@Path("fileset_id") String filesetId,
                                         @Path("book_id") String bookId,
                                         @Path("chapter") int chapter);



    @GET("api/download/{fileset_id}/{book_id}/{chapter}")
    Call<ResponseBody> downloadChapter(@Path("fileset_id") String filesetId,
                                       @Path("book_id") String bookId,
                                       @Path("chapter") int chapter);



}
