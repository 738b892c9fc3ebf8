/*
 * Gives the app a single Retrofit client that turns JSON into POJOs with Gson and returns RxJava 2
 * Single or Completable calls. getInstance creates the holder lazily. Each accessor returns a
 * proxy for one of four service interfaces, and callers subscribe on an I/O scheduler. Paged
 * endpoints take offset and limit query parameters. Path segments carry the uuid or category id,
 * and request bodies are serialized with Gson.
 */
package com.telvitra.android.rest;

import com.telvitra.android.rest.pojo.request.auth.AuthRequest;
import com.telvitra.android.rest.pojo.request.auth.ChangePassRequest;
import com.telvitra.android.rest.pojo.request.auth.ResetPassRequest;
import com.telvitra.android.rest.pojo.request.chat.MessageRequest;
import com.telvitra.android.rest.pojo.request.user.DeviceRequest;
import com.telvitra.android.rest.pojo.request.user.PsychicRequestBody;
import com.telvitra.android.rest.pojo.request.user.UserRequestBody;
import com.telvitra.android.rest.pojo.response.auth.LogInResponse;
import com.telvitra.android.rest.pojo.response.chat.Conversation;
import com.telvitra.android.rest.pojo.response.chat.ConversationsResponse;
import com.telvitra.android.rest.pojo.response.chat.Message;
import com.telvitra.android.rest.pojo.response.chat.MessagesResponse;
import com.telvitra.android.rest.pojo.response.common.VersionResponse;
import com.telvitra.android.rest.pojo.response.common.get_earnings_pojo.GetEarningsPojo;
import com.telvitra.android.rest.pojo.response.question.QuestionPojo;
import com.telvitra.android.rest.pojo.response.user.FullUser;
import com.telvitra.android.rest.pojo.response.user.ListFullUser;
import com.telvitra.android.rest.pojo.response.user.Profile;
import com.telvitra.android.rest.pojo.response.user.User;

import io.reactivex.Completable;
import io.reactivex.Single;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The backend's REST services. Every token parameter travels in the Authorization header.
 */
public class Api {

    /**
     * The backend's address; the system property api.url points the app at another server, such
     * as the stand-in on this machine.
     */
    private static final String BASE_URL = System.getProperty("api.url", "https://api.service.example/");

    /**
     * Created on first use by getInstance and then kept for the life of the process.
     */
    private static Api instance;

    /**
     * Built once per Api instance; every service proxy shares its base URL and converters.
     */
    private final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build();

    /**
     * Synchronized, so two threads calling at once still share a single instance.
     */
    public static synchronized Api getInstance() {
        if (instance == null) {
            instance = new Api();
        }
        return instance;
    }

    /**
     * Each call asks Retrofit for a fresh proxy, so callers use it straight away and do not keep
     * it.
     */
    public AuthService auth() {
        return retrofit.create(AuthService.class);
    }

    public UserService user() {
        return retrofit.create(UserService.class);
    }

    public ChatService chat() {
        return retrofit.create(ChatService.class);
    }

    public QuestionService question() {
        return retrofit.create(QuestionService.class);
    }

    /**
     * Login, registration, token refresh, password flows, logout, account deletion and the version
     * check.
     */
    public interface AuthService {
        @POST("auth/login")
        Single<LogInResponse> login(@Body AuthRequest request);

        @POST("auth/register")
        Single<User> register(@Body AuthRequest request);

        /**
         * The refresh token goes in the Authorization header and a new LogInResponse comes back.
         */
        @POST("auth/refresh")
        Single<LogInResponse> refresh(@Header("Authorization") String refreshToken);

        @POST("auth/password/reset")
        Completable resetPass(@Body ResetPassRequest request);

        @POST("auth/password/set")
        Completable resetPassSet(@Body ResetPassRequest request);

        @POST("auth/password/change")
        Completable changePass(@Header("Authorization") String token, @Body ChangePassRequest request);

        /**
         * The body is returned raw, so callers use only success or failure.
         */
        @POST("auth/logout")
        Single<ResponseBody> logout(@Header("Authorization") String token);

        @DELETE("auth/account")
        Single<ResponseBody> delete(@Header("Authorization") String token);

        /**
         * Needs no token; the app's version name and build number are sent as query parameters.
         */
        @GET("versions")
        Single<VersionResponse> checkVersion(@Query("version") String version, @Query("build") int build);
    }

    public interface UserService {
        /**
         * One page of psychics in the given order.
         */
        @GET("psychics")
        Single<ListFullUser> getListPsychics(@Header("Authorization") String token, @Query("offset") int offset,
                                             @Query("limit") int limit, @Query("order") String order);

        @GET("users/{uuid}")
        Single<FullUser> getPsychicProfileByUUID(@Header("Authorization") String token, @Path("uuid") String uuid);

        /**
         * Same request as getPsychicProfileByUUID; the two differ only in name.
         */
        @GET("users/{uuid}")
        Single<FullUser> getNonPsychicProfileByUUID(@Header("Authorization") String token, @Path("uuid") String uuid);

        @GET("profile")
        Single<FullUser> getPsychicProfile(@Header("Authorization") String token);

        /**
         * Same GET profile request as getPsychicProfile; ChatFragment uses this one to refresh the
         * session's user.
         */
        @GET("profile")
        Single<FullUser> getNonPsychicProfile(@Header("Authorization") String token);

        @PUT("profile")
        Single<Profile> updatePsychic(@Header("Authorization") String token, @Body PsychicRequestBody body);

        /**
         * Same PUT profile request as updatePsychic, with the client's body type.
         */
        @PUT("profile")
        Single<Profile> updateUser(@Header("Authorization") String token, @Body UserRequestBody body);

        @GET("earnings")
        Single<GetEarningsPojo> getEarnings(@Header("Authorization") String token, @Query("offset") int offset,
                                            @Query("limit") int limit);

        @PUT("device")
        Single<ResponseBody> updateDeviceInfo(@Header("Authorization") String token, @Body DeviceRequest body);
    }

    public interface ChatService {
        /**
         * Messages with a given user, addressed by that user's uuid rather than by a conversation
         * uuid.
         */
        @GET("conversations/with/{uuid}")
        Single<MessagesResponse> getConversationByUserUUID(@Header("Authorization") String token, @Path("uuid") String uuid,
                                                           @Query("offset") int offset, @Query("limit") int limit);

        @POST("conversations/with/{uuid}")
        Single<Conversation> startConversation(@Header("Authorization") String token, @Path("uuid") String uuid);

        @GET("conversations")
        Single<ConversationsResponse> getConversations(@Header("Authorization") String token, @Query("offset") int offset,
                                                       @Query("limit") int limit);

        @GET("conversations/{uuid}/messages")
        Single<MessagesResponse> getMessages(@Header("Authorization") String token, @Path("uuid") String uuid,
                                             @Query("offset") int offset, @Query("limit") int limit);

        @POST("conversations/{uuid}/messages")
        Single<Message> sendMessage(@Header("Authorization") String token, @Path("uuid") String uuid,
                                    @Body MessageRequest body);
    }

    /**
     * Needs no token; it serves the categories and questions behind the question ideas.
     */
    public interface QuestionService {
        @GET("categories")
        Single<QuestionPojo> getListCategories(@Query("offset") int offset, @Query("limit") int limit);

        @GET("categories/{id}/questions")
        Single<QuestionPojo> getListQuestions(@Path("id") int categoryId, @Query("offset") int offset,
                                              @Query("limit") int limit);
    }
}
