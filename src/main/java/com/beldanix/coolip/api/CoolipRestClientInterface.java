/*
 * Declares the coolip API calls for Retrofit. Login, refresh, ending a duplicate session and
 * coupon checks are form-encoded POSTs; init, own info and product availability are GETs; logout
 * is a DELETE. Responses are read as raw Gson JsonObject trees, except logout, whose body is
 * dropped as Void.
 */
package com.beldanix.coolip.api;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Each path starts with a slash, so Retrofit resolves it against the base URL's host and ignores
 * any path part of the base URL. The interceptor's refresh check compares against this same
 * refresh path, and premium_multi goes out as "true" or "false".
 */
public interface CoolipRestClientInterface {

    // 1. 로그인
    @FormUrlEncoded
    @POST("/api/v1/login")
    Call<JsonObject> apiLogin(@Field("myip_id") String id,
                              @Field("password") String password,
                              @Field("guid") String guid,
                              @Field("platform") String platform,
                              @Field("os") String os);

    // 2. 로그아웃
    @DELETE("/api/v1/logout")
    Call<Void> apiLogout();

    // 3. Access Token 갱신
    @FormUrlEncoded
    @POST("/api/v1/refresh")
    Call<JsonObject> apiRefresh(@Field("refresh_token") String refresh_token);

    // 4. 초기화
    @GET("/api/v1/init")
    Call<JsonObject> getInit();

    // 5. 내 정보 조회
    @GET("/api/v1/get_myinfo")
    Call<JsonObject> apiGetMyinfo();

    // 6. 중복 접속 끊기
    @FormUrlEncoded
    @POST("/api/v1/kill_loggedin")
    Call<JsonObject> apiKillLoggedIn(@Field("radacctid") long radacctid,
                                     @Field("server_ip") String server_ip,
                                     @Field("username") String username,
                                     @Field("tunnel_ip") String tunnel_ip);

    // 7. 사용 가능한 상품 확인
    @GET("/api/v1/available_chk")
    Call<JsonObject> apiAvailableChk(@Query("myip_id") String myip_id,
                                     @Query("product") String product,
                                     @Query("dynamic_product") String dynamic_product,
                                     @Query("premium_multi") boolean premium_multi);

    // 8. 쿠폰 유효성 검사
    @FormUrlEncoded
    @POST("/api/v1/coupon_verify")
    Call<JsonObject> apiCouponVerify(@Field("event_code") String event_code);
}
