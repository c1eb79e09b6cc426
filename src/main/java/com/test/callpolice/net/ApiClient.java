/*
 * Builds the Retrofit client every API call goes through: OkHttp with a 15 s connect timeout and
 * 60 s read and write timeouts, Gson bodies and RxJava 2 Observables. getInstance rereads the
 * server address on each call and rebuilds the shared client when it differs from the one in use.
 * Every reply passes through CheckedGsonFactory, which turns a BaseResponse whose code is not 200
 * into an ApiException, so observers get only successful replies in onNext.
 */
package com.test.callpolice.net;

import com.test.callpolice.net.base.BaseResponse;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit over OkHttp with Gson and RxJava 2. The server address is the System property
 * "callpolice.server"; the client is rebuilt when it changes.
 */
public class ApiClient {
    /**
     * Shared client, replaced rather than changed when the address changes; getInstance's lock
     * guards it.
     */
    private static ApiClient instance;
    private final String baseUrl;
    private final Retrofit retrofit;

    private ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(new CheckedGsonFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public static synchronized ApiClient getInstance() {
        String url = getBaseUrl();
        // Compares normalized addresses, so a changed property takes effect at the next
        // getInstance call, while services already created keep the old client.
        if (instance == null || !instance.baseUrl.equals(url)) {
            instance = new ApiClient(url);
        }
        return instance;
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }

    /** The server address, always ending in "/". */
    public static String getBaseUrl() {
        String url = System.getProperty("callpolice.server", "http://localhost:8080/");
        // Retrofit rejects a base URL without a trailing "/", so a value without one gets it
        // appended.
        return url.endsWith("/") ? url : url + "/";
    }

    /** Where the server serves an uploaded file. */
    public static String getFileUrl(String mediaId) {
        // Example: mediaId abc123 gives the base address followed by file/abc123.
        return getBaseUrl() + "file/" + mediaId;
    }

    /**
     * Gson, plus a check of every BaseResponse: a code other than 200 becomes an ApiException.
     */
    static final class CheckedGsonFactory extends Converter.Factory {
        private final GsonConverterFactory gson = GsonConverterFactory.create();

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // Gson still does all the parsing; the wrapper only inspects the parsed value.
            final Converter<ResponseBody, ?> converter = gson.responseBodyConverter(type, annotations, retrofit);
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody body) throws IOException {
                    Object value = converter.convert(body);
                    // Values that are not a BaseResponse pass through unchanged.
                    if (value instanceof BaseResponse && ((BaseResponse) value).getCode() != 200) {
                        BaseResponse response = (BaseResponse) value;
                        // Thrown inside the converter, so Retrofit fails the call and the RxJava
                        // adapter delivers it to onError.
                        throw new ApiException(response.getCode(), response.getMessage());
                    }
                    return value;
                }
            };
        }

        @Override
        public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                              Annotation[] methodAnnotations, Retrofit retrofit) {
            // Request bodies are plain Gson, with no check.
            return gson.requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit);
        }
    }
}
