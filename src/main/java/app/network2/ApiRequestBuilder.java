/*
 * Holds loosely typed request state for the platform API, plus static helpers that the callbacks
 * in this package share. apiService builds or reuses the Retrofit service, authHeaders makes the
 * app-key header map, and errorMessageOf and formatError turn failures into text. Instance slots
 * are plain Object, Serializable or List fields that are cast on each use. The ensure methods
 * create a slot on first use, and clearAll empties the slots already set. fetchLanguages and the
 * chained callbacks read keys and ids from these slots, so the slots must be filled before a
 * request starts.
 */
package app.network2;

import java.io.IOException;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.annotation.Annotation;
import app.annotations.AnnotationList;
import app.assistant.ContentsRegistry;
import app.feed.LanguageListLoader;
import app.feed.TextFormat;
import app.media4.SourceList;
import app.util3.StringUtils;

public final class ApiRequestBuilder {
   /**
    * fetchLanguages and BibleFetchCallback read this as the app-key String for authHeaders.
    */
   public Serializable entries;
   public Serializable notes;
   /**
    * TokenAuthCallback reads this as the developer id String in the connect call.
    */
   public Serializable highlights;
   public Serializable bookmarks;
   public List languages;
   public List versions;
   public List songs;
   public Object verses;
   // The platform's client secret (ChapterShareManager.createConfig), for its token request; notes
   // carries the admin app key in that flow (TokenAuthCallback).
   public Serializable clientSecret;

   // mode 1 leaves every field unset; any other mode starts with empty language and version lists
   public ApiRequestBuilder(int mode) {
      switch (mode) {
         case 1:
            this.entries = null;
            this.notes = null;
            this.highlights = null;
            this.bookmarks = null;
            this.languages = null;
            this.versions = null;
            this.songs = null;
            this.verses = null;
            return;
         default:
            this.languages = new ArrayList();
            this.versions = new ArrayList();
            new HashMap();
            return;
      }
   }

   /**
    * An empty message is returned as is, because only a null message falls back to toString.
    */
   public static String errorMessageOf(Throwable throwable) {
      String message;
      if (throwable instanceof UnknownHostException) {
         message = "Unable to connect to server.";
      } else if (throwable.getMessage() != null) {
         message = throwable.getMessage();
      } else {
         message = throwable.toString();
      }

      return message;
   }

   /**
    * Starts from the label and status code, so "Books" with 404 gives "Books: 404". The error body
    * is added only when it reads as non-blank text, and an IOException while reading leaves just
    * the label and code. Reading consumes the OkHttp body, so it cannot be read again afterwards.
    */
   public static String formatError(String label, Response response) {
      String message = label + ": " + response.code();
      ResponseBody errorBody = response.errorBody();
      String body = "";
      if (errorBody != null) {
         try {
            body = errorBody.string();
         } catch (IOException ignored) {
         }
      }

      if (StringUtils.isNotBlank(body)) {
         message = TextFormat.concat(message, ": ", body);
      }

      return message;
   }

   /**
    * Makes a new mutable map on each call, so callers such as TokenAuthCallback can add headers
    * without affecting other requests.
    */
   public static HashMap authHeaders(String authHeader) {
      HashMap headerMap = new HashMap();
      headerMap.put("x-yvp-app-key", authHeader);
      return headerMap;
   }

   /**
    * Builds the client once, with 60-second read and connect timeouts and Gson conversion; later
    * calls reuse it and only create a new service proxy. A base URL set through the
    * app.server.platform property must end in "/", or Retrofit.Builder.baseUrl throws. That
    * property is read only on the first call.
    */
   public static BibleApi apiService() {
      if (ApiClientHolder.retrofit == null) {
         OkHttpClient httpClient = new OkHttpClient.Builder()
            .readTimeout(60L, TimeUnit.SECONDS)
            .connectTimeout(60L, TimeUnit.SECONDS)
            .build();
         ApiClientHolder.retrofit = new Retrofit.Builder()
            .baseUrl(System.getProperty("app.server.platform", "https://api.youversion.com/v1/"))
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient)
            .build();
      }

      return ApiClientHolder.retrofit.create(BibleApi.class);
   }

   /**
    * Returns the index of the added item, so the first verse gets 0.
    */
   public int addVerse(Annotation annotation) {
      this.ensureVerses().add(annotation);
      return ((AnnotationList)this.verses).size() - 1;
   }

   /**
    * Clears only the slots already set and keeps their containers. Unset slots stay null, and
    * later ensure calls return the same emptied objects.
    */
   public void clearAll() {
      if (this.entries != null) {
         ((ArrayList)this.entries).clear();
      }

      if (this.notes != null) {
         ((SourceList)this.notes).clear();
      }

      if (this.highlights != null) {
         ((ArrayList)this.highlights).clear();
      }

      if (this.bookmarks != null) {
         ((ArrayList)this.bookmarks).clear();
      }

      if (this.languages != null) {
         ((ArrayList)this.languages).clear();
      }

      if (this.songs != null) {
         ((ContentsRegistry)this.songs).clear();
      }

      if (this.versions != null) {
         ((ArrayList)this.versions).clear();
      }

      if (this.verses != null) {
         ((AnnotationList)this.verses).clear();
      }
   }

   public AnnotationList ensureVerses() {
      if (this.verses == null) {
         this.verses = new AnnotationList();
      }

      return (AnnotationList)this.verses;
   }

   public ContentsRegistry ensureSongs() {
      if (this.songs == null) {
         this.songs = new ContentsRegistry(8);
      }

      return (ContentsRegistry)this.songs;
   }

   public SourceList ensureNotes() {
      if (this.notes == null) {
         this.notes = new SourceList();
      }

      return (SourceList)this.notes;
   }

   /**
    * Requests speaking_population only when a country is given. The response is handled by a
    * LanguageListLoader that carries this builder, the destination list, the country and the final
    * callback.
    */
   public void fetchLanguages(
      String country,
      String pageToken,
      ArrayList destination,
      ResponseCallback callback
   ) {
      BibleApi api = apiService();
      List fields = StringUtils.isNotBlank(country)
         ? Arrays.asList("id", "display_names", "speaking_population")
         : Arrays.asList("id", "display_names");

      // Passes bibles_available=true; Retrofit leaves a null page token or country out of the
      // query.
      Call call = api.listLanguages(
            "*", 
            fields, 
            pageToken, 
            country, 
            true, 
            authHeaders((String)this.entries)
         );
      LanguageListLoader handler = new LanguageListLoader();
      handler.callback = this;
      handler.list = destination;
      handler.pending = country;
      handler.done = callback;
      call.enqueue(handler);
   }
}
