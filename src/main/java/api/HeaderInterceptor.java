/*
 * Adds a version header and the client's API key to each request made through the OkHttp client
 * that ApiClient builds.
 */
package api;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public  final class HeaderInterceptor implements Interceptor {

    public final ApiClient client;

    public HeaderInterceptor(ApiClient client) {
        this.client = client;
    }

    @Override
    public final Response intercept(Chain chain) throws IOException {
        // header() replaces any earlier value under the same name instead of adding a second one.
        Request newRequest = chain.request().newBuilder()
                .header("v", "4")
                .header("key", client.apiKey)
                .build();
        return chain.proceed(newRequest);
    }

}
