/*
 * Sends HTTP GET and POST calls asynchronously through one shared OkHttp client and reports each
 * result to a RequestCallback. Both public methods build a Request and pass it to execute, which
 * enqueues it. Setup errors such as a malformed URL are caught and reported as onFailure before
 * anything is sent. An interceptor on the client can redirect every request to a backend set in a
 * system property.
 */
package de.fentaro.unitedkiosk.common.logic.plugin;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import de.fentaro.unitedkiosk.commonlogic.service.RemoteClient;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Every outcome ends in exactly one callback: onResponseText with the body on success, otherwise
 * the no-argument onFailure.
 */
public class OkHttpRequester implements RemoteClient {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json");
    private static final MediaType XML_MEDIA_TYPE = MediaType.parse("text/xml");

    /**
     * The backend setting: a base URL such as http://127.0.0.1:8089 that every request is sent to,
     * keeping its path. Without it the hosts named in the gateways are used.
     */
    public static final String BACKEND_SETTING = "unitedkiosk.backend";

    /**
     * Connect, read and write each time out after 10 seconds; a timeout arrives as an IOException
     * in onFailure.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().
            connectTimeout(10, TimeUnit.SECONDS).
            readTimeout(10, TimeUnit.SECONDS).
            writeTimeout(10, TimeUnit.SECONDS).
            addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // The property is read on every request, so it can change at runtime. When it
                    // is unset, the empty string parses to null and the request is left unchanged.
                    HttpUrl backend = HttpUrl.parse(System.getProperty(BACKEND_SETTING, ""));
                    Request request = chain.request();
                    if (backend != null) {
                        request = request.newBuilder().url(request.url().newBuilder().scheme(backend.scheme())
                                .host(backend.host()).port(backend.port()).build()).build();
                    }
                    return chain.proceed(request);
                }
            }).
            build();

    @Override
    public void request(String url, final RequestCallback callback) {

        try {
            Request request = new Request.Builder().url(url).build();
            execute(request, callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure();
        }
    }

    @Override
    public void requestWithFormat(String url, String body, ResponseFormat format, RequestCallback callback) {

        try {

            // JSON uses application/json and any other format uses text/xml. The body is sent as
            // UTF-8 bytes; a null body throws here and ends in onFailure.
            RequestBody requestBody = RequestBody.create(format.equals(ResponseFormat.JSON) ? JSON_MEDIA_TYPE : XML_MEDIA_TYPE, body.getBytes("UTF-8"));
            Request request = new Request.Builder().url(url).post(requestBody).build();
            execute(request, callback);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure();
        }
    }

    private void execute(Request request, final RequestCallback callback) {
        // enqueue returns at once, and both callbacks below run on an OkHttp worker thread rather
        // than the caller's thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                callback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                // A non-2xx status counts as failure even when it carries a body.
                if (body != null && response.isSuccessful()) {
                    callback.onResponseText(body.string());
                    body.close();
                    return;
                }
                callback.onFailure();
            }
        });
    }
}
