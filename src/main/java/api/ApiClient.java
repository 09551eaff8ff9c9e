package api;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiClient {

    private static final String BASE_URL = "https://4.dbt.io";

    public final BibleService service;
    public final String apiKey;
    /**
     * Always null when the constructor checks it, so each ApiClient builds its own OkHttpClient.
     */
    public OkHttpClient httpClient = null;


    /**
     * An unusable base URL falls back to BASE_URL, because Retrofit's baseUrl() rejects a URL that
     * HttpUrl cannot parse.
     */
    public ApiClient(String baseUrl,
                     String apiKey) {
        // A stand-in server set for tests and runs comes before the given URL
        String serverUrl = System.getProperty("app.server.audio");
        if (serverUrl != null && !serverUrl.trim().isEmpty()) {
            baseUrl = serverUrl;
        }
        // Fall back to the default host when the given URL is unusable
        if (baseUrl == null || baseUrl.isEmpty() || baseUrl.trim().isEmpty() || HttpUrl.parse(baseUrl) == null) {
            baseUrl = BASE_URL;
        }

        this.apiKey = apiKey;

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create());

        if(httpClient == null) {
            // Added before the logging interceptor, so logged requests already carry the version
            // and key headers.
            OkHttpClient.Builder builder1 = new OkHttpClient().newBuilder()
                    .addInterceptor(new HeaderInterceptor(this));


            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            // Keep the API key out of the request logs
            loggingInterceptor.redactHeader("key");
            builder1.addInterceptor(loggingInterceptor);

            httpClient = builder1.build();
        }

        // Every service call goes through this client and so passes both interceptors.
        Retrofit retrofit = builder.client(httpClient).build();

        this.service = retrofit.create(BibleService.class);
    }


}
