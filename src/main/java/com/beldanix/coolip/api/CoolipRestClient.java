/*
 * Lazily builds one shared Retrofit instance for the coolip API and hands out proxies of
 * CoolipRestClientInterface. Its OkHttp client adds JSON, user-agent and bearer-token headers to
 * each request, reading the access token from ConfigManager every time. On a 401 from any path but
 * the refresh endpoint, it refreshes synchronously, saves the new access token and replays the
 * request once. A failed refresh, or any 403, clears the stored tokens, and the saved ID and
 * password unless saving them is enabled.
 */
package com.beldanix.coolip.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.beldanix.coolip.core.ConfigManager;
import com.beldanix.coolip.core.CoolipApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CoolipRestClient {
    /**
     * Created on the first getApiService call and kept for the whole process; the base URL and
     * client settings are read only at that point.
     */
    private static Retrofit retrofit = null;
    private static final String BASE_URL = "https://www.company.example:19191/";

    public static CoolipRestClientInterface getApiService() {
        // Each call builds a new proxy, but all of them share the same Retrofit instance and
        // OkHttp client.
        return getInstance().create(CoolipRestClientInterface.class);

    }

    private static void setAddHeader(Request.Builder request_builder) {
        request_builder.addHeader("Content-Type", "application/json");
        request_builder.addHeader("Accept", "application/json");
        request_builder.addHeader("User-Agent", "coolip/android");

        // Read for every request, so a token saved by a refresh reaches the retry without
        // rebuilding the client.
        String access_token = ConfigManager.getInstance(CoolipApplication.getContext()).getAccessToken();

        // A null or empty token sends no Authorization header, as before login or after a failed
        // refresh has cleared it.
        if (access_token != null && !access_token.isEmpty()) {
            request_builder.addHeader("Authorization", "Bearer " + access_token);
        }
    }

    private static Retrofit getInstance() {
        if (retrofit == null) {

            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    // HTTP Request Header 추가를 위한 Interceptor
                    .addInterceptor(new Interceptor() {
                        private final int ACCESS_TOKEN_EXPIRED = -1;
                        private final int ACCESS_TOKEN_INVALID = -2;

                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request original_request = chain.request();
                            Request.Builder request_builder = original_request.newBuilder();
                            Response response;

                            setAddHeader(request_builder);

                            // This first response is the one returned unless a refresh succeeds;
                            // after a failed refresh or a 403, callers still receive the 401 or
                            // 403 itself.
                            response = chain.proceed(request_builder.build());

                            // The refresh call goes through this same interceptor; its own 401 is
                            // handed back to the refresh below rather than starting another one.
                            if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED
                                    && !original_request.url().encodedPath().equals("/api/v1/refresh")) {
                                String refresh_token_result = ConfigManager.getInstance(CoolipApplication.getContext()).getRefreshToken();

                                retrofit2.Response<JsonObject> refresh_response;
                                try {
                                    // Runs synchronously on the interceptor's thread through the
                                    // same client, so the refresh request also gets these headers,
                                    // and its path keeps its own 401 from starting another
                                    // refresh.
                                    refresh_response = getApiService().apiRefresh(refresh_token_result).execute();
                                } catch (IOException e) {
                                    // The 401 response is closed before the error is rethrown so
                                    // its connection is released.
                                    response.close();
                                    throw e;
                                }

                                // A refresh answer without "access_token" counts as a failed refresh.
                                if (refresh_response.isSuccessful() && refresh_response.body() != null
                                        && refresh_response.body().has("access_token")) {
                                    JsonObject refresh_json_result = refresh_response.body();
                                    String access_token = refresh_json_result.get("access_token").getAsString();
                                    ConfigManager.getInstance(CoolipApplication.getContext()).setAccessToken(access_token);

                                    // The first response is closed before proceed is called again
                                    // so its connection can be reused.
                                    response.close();

                                    // chain.request() is the request without the added headers, so
                                    // setAddHeader writes them afresh, with the new token, instead
                                    // of doubling them.
                                    Request.Builder re_request_builder = chain.request().newBuilder();

                                    setAddHeader(re_request_builder);
                                    response = chain.proceed(re_request_builder.build());
                                } else {
                                    if (!ConfigManager.getInstance(CoolipApplication.getContext()).getIdpassSave()) { // 아이디 비밀번호 저장기능이 비활성화 상태면
                                        ConfigManager.getInstance(CoolipApplication.getContext()).removeParentId();    // 아이디
                                        ConfigManager.getInstance(CoolipApplication.getContext()).removePassword();    // 패스워드
                                    }
                                    ConfigManager.getInstance(CoolipApplication.getContext()).removeAccessToken(); // access token
                                    ConfigManager.getInstance(CoolipApplication.getContext()).removeRefreshToken(); // refresh token
                                }
                            } else if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {   // 로그아웃 처리
                                if (!ConfigManager.getInstance(CoolipApplication.getContext()).getIdpassSave()) { // 아이디 비밀번호 저장기능이 비활성화 상태면
                                    ConfigManager.getInstance(CoolipApplication.getContext()).removeParentId();    // 아이디
                                    ConfigManager.getInstance(CoolipApplication.getContext()).removePassword();    // 패스워드
                                }
                                ConfigManager.getInstance(CoolipApplication.getContext()).removeAccessToken(); // access token
                                ConfigManager.getInstance(CoolipApplication.getContext()).removeRefreshToken(); // refresh token
                            }

                            return response;
                        }
                    })
                    .build();

            // A coolip.api.url system property, when set, replaces the default base URL; Retrofit
            // requires a base URL that ends with a slash.
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("coolip.api.url", BASE_URL))
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(client)
                    .build();
        }
        return retrofit;
    }

}
