/*
 * Declares the media backend's HTTP endpoints as a Retrofit interface whose calls return RxJava
 * Observable or Single streams, along with the schema ids, sort keys, query names and fixed URLs
 * used to build them. Content listings go to v1/content and are narrowed by schema id, parent id,
 * limit, offset and sort, then decoded into lists of VideoResponse or Channel. Other calls cover
 * category lists, asset detail and view reports, user accounts, logins, password resets,
 * transactions and availability rules. Calls that need a session take the token as the
 * X-Auth-Token header.
 */
package au.com.dallazo.net.media;

import au.com.dallazo.android.billing.ProductRule;
import au.com.dallazo.net.media.admin.TransactionRecord;
import au.com.dallazo.net.media.admin.TransactionRecordsResponse;
import au.com.dallazo.net.media.model.CreateUserRequest;
import au.com.dallazo.net.media.model.CreateUserResponse;
import au.com.dallazo.net.media.model.GlueUserLoginResponse;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface MediaApi {

    /**
     * Schema ids name content kinds in idSchemas and idSchema queries. Several endpoints hard-code
     * the same numbers in their URL strings (idSchemas=201,206 is SCHEMA_ON_DEMAND plus
     * SCHEMA_RADIO), so changing a value here does not change those URLs.
     */
    int SCHEMA_CHANNEL = 200;
    int SCHEMA_ON_DEMAND = 201;
    int SCHEMA_MOVIE = 202;
    int SCHEMA_CLIP = 203;
    int SCHEMA_LIVE_EVENT = 205;
    int SCHEMA_PROMO = 204;
    int SCHEMA_RADIO = 206;
    int SCHEMA_NEWS_CLIP = 216;
    int SCHEMA_PODCAST_CHANNEL = 214;
    int SCHEMA_PODCAST = 215;

    int SCHEMA_MUSIC_VIDEO = 207;
    /**
     * START_DATE_SORT names a field nested under data, and DATE_NEXT_FIRST_SORT is the same key as
     * DATE_AVAILABILTY_SORT without the leading minus sign.
     */
    String TITLE_SORT = "title";
    String START_DATE_SORT = "data.start_date";
    String DATE_AVAILABILTY_SORT = "-dateAvailability";
    String DATE_FEATURE_SORT = "-dateFeature";
    String DATE_NEXT_FIRST_SORT = "dateAvailability";

    /**
     * These ids fill the categoryListId path segment of getCategories.
     */
    int CONTENT_LIST_CLASSIFICATIONS = 3;
    int CONTENT_LIST_FAN_CATEGORIES = 4;
    int CONTENT_LIST_ALL_CATEGORIES = 5;

    String QUERY_CHANNEL_SORT = "sort";
    String QUERY_PARAM_LIMIT = "limit";
    String QUERY_PARAM_OFFSET = "offset";
    String QUERY_ID_SCHEMAS = "idSchemas";
    String QUERY_ID_PARENTS = "idParents";
    String X_AUTH_TOKEN = "X-Auth-Token";
    String UUID_ASSET_VIEW = "uuidAssetView";
    String GEO_CLOUD_FUCTION_URL = "https://geo.media.example/whatIsMyCountry";

    String QUERY_INCLUDE = "include";

    /**
     * It is spliced into the single-item getNewsClips URL at compile time and can also be passed
     * as that method's include query value.
     */
    String NEWS_CLIPS_ASSETS_INCLUDE = "assets,fullAsset";
    /**
     * This list holds only SCHEMA_PROMO, and the unmodifiable wrapper makes callers' add or set
     * attempts throw instead of changing the shared constant.
     */
    List<Integer> UNRESTRICTED_SCHEMAS = Collections.unmodifiableList(Collections.singletonList(SCHEMA_PROMO));

    /**
     * These markers have SOURCE retention, so the compiler discards them, and they declare no
     * value sets.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface CategoryListIds {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface SchemaIds {}

    @Retention(RetentionPolicy.SOURCE)
    public @interface SortMethods {}

    /**
     * No endpoint in this interface uses this base, so callers must build image URLs from it
     * themselves.
     */
    public static final String IMAGES_BASE_URL = "https://images.media.example/";

    @GET("v1/content/{radioChannelId}/relation/radio?sort="+DATE_AVAILABILTY_SORT+"&limit=0")
    Observable<List<VideoResponse>> getRadioChannelItems(@Path("radioChannelId") int categoryId);

    /**
     * Retrofit skips a null limit or sort, and every options entry is appended as an extra query
     * parameter.
     */
    @GET("v1/content?isFeatured=true")
    Observable<List<VideoResponse>> getFeaturedVideos(@Query(QUERY_ID_SCHEMAS) List<Integer> idSchemas, @Query(QUERY_PARAM_LIMIT) Integer limit,
                                                      @Query(QUERY_CHANNEL_SORT) String sort, @QueryMap Map<String, Object> options);

    @GET("v1/content")
    Single<List<VideoResponse>> getContentList(@Query("ids") List<Integer> ids);

    @GET("v1/content?idSchemas=201")
    Observable<List<VideoResponse>> getOnDemandVideos(@Query(QUERY_PARAM_LIMIT) Integer limit,
                                                      @Query(QUERY_CHANNEL_SORT) String sort, @QueryMap Map<String, Object> options);

    /**
     * Only the idParents type differs from the next method: this one takes a single numeric id,
     * while the String version sends whatever text the caller supplies.
     */
    @GET("v1/content?isFeatured=true&idSchemas=201,206")
    Observable<List<VideoResponse>> getFeaturedVideosForChannel(@Query(QUERY_ID_PARENTS) int channelId,
                                                                @Query(QUERY_PARAM_LIMIT) Integer limit,
                                                                @Query(QUERY_CHANNEL_SORT) String sort,
                                                                @QueryMap Map<String, Object> options);

    @GET("v1/content?isFeatured=true&idSchemas=201,206")
    Observable<List<VideoResponse>> getFeaturedVideosForChannels(@Query(QUERY_ID_PARENTS) String channelId,
                                                                @Query(QUERY_PARAM_LIMIT) Integer limit,
                                                                @Query(QUERY_CHANNEL_SORT) String sort,
                                                                @QueryMap Map<String, Object> options);

    @GET("v1/content?idSchema=205")
    Observable<List<VideoResponse>> getLiveVideos(@Query(QUERY_PARAM_LIMIT) Integer limit,
                                                      @Query(QUERY_CHANNEL_SORT) String sort, @QueryMap Map<String, Object> options);

    @GET("v1/content?idSchema=206")
    Observable<List<VideoResponse>> getLiveRadioFeeds(@Query(QUERY_PARAM_LIMIT) Integer limit,
                                                  @Query(QUERY_CHANNEL_SORT) String sort, @QueryMap Map<String, Object> options);

    /**
     * Unlike the list calls, this one pages with offset and limit and decodes into
     * VideoResponseWrapper rather than a bare list.
     */
    @GET("v1/content")
    Observable<VideoResponseWrapper> getVideosForSchemas(@Query(QUERY_ID_SCHEMAS) List<Integer> idSchemas,
                                                         @Query(QUERY_PARAM_OFFSET) Integer offset,
                                                         @Query(QUERY_PARAM_LIMIT) Integer limit);

    /**
     * Primitive int parameters cannot be null, so limit is always sent here.
     */
    @GET("v1/content?idSchemas=205")
    Observable<List<VideoResponse>> getLiveVideosForChannel(@Query(QUERY_ID_PARENTS) int channelId,
                                                            @Query(QUERY_PARAM_LIMIT) int limit,
                                                            @Query(QUERY_CHANNEL_SORT) String sort);

    /**
     * This overload is chosen by its extra filters map and asks for schemas 201, 205 and 206. The
     * three-argument version below asks for 201, 206 and 215 instead, so the result set depends on
     * which overload is called.
     */
    @GET("v1/content?idSchemas=201,205,206")
    Observable<List<VideoResponse>> getMediaItemsForChannel(@Query(QUERY_ID_PARENTS) int channelId,
                                                            @Query(QUERY_PARAM_LIMIT) int limit,
                                                            @Query(QUERY_CHANNEL_SORT) String sort, @QueryMap Map<String, Object> filters);


    @GET("v1/content?idSchemas=201,206,215")
    Observable<List<VideoResponse>> getMediaItemsForChannel(@Query(QUERY_ID_PARENTS) int channelId,
                                                            @Query(QUERY_PARAM_LIMIT) int limit,
                                                            @Query(QUERY_CHANNEL_SORT) String sort);

    /**
     * Schemas and parents are free-form strings here, so the caller formats multiple ids itself.
     */
    @GET("v1/content")
    Observable<List<VideoResponse>> getContent(@Query(QUERY_ID_SCHEMAS) String idSchemas, @Query(QUERY_ID_PARENTS) String idParents,
                                               @Query(QUERY_PARAM_LIMIT) int limit, @Query(QUERY_CHANNEL_SORT) String sort);

    /**
     * The fields list trims each channel to the named properties, and limit=0 is fixed in the URL.
     * getPodcastChannels differs only by schema 214 and by also requesting data.description.
     */
    @GET("v1/content?idSchemas=200&fields=title,data.cmsid,data.category,id,slug,data.images,dateAvailability&limit=0")
    Observable<List<Channel>> getChannels(@Query(QUERY_CHANNEL_SORT) String sort,
                                          @QueryMap Map<String, String> options);

    @GET("v1/content?idSchemas=214&fields=title,data.cmsid,data.category,id,slug,data.images,data.description,dateAvailability&limit=0")
    Observable<List<Channel>> getPodcastChannels(@Query(QUERY_CHANNEL_SORT) String sort,
                                          @QueryMap Map<String, String> options);

    @GET("v1/content?idSchema=216")
    Observable<List<VideoResponse>> getNewsClips(@Header(X_AUTH_TOKEN) String authToken, @Query(QUERY_PARAM_LIMIT) int limit,
                                                 @Query(QUERY_PARAM_OFFSET) int offset, @Query(QUERY_CHANNEL_SORT) String sort,
                                                 @Query(QUERY_INCLUDE) String include, @Query("ignorePublishing") boolean ignorePublishing);

    /**
     * This overload fetches one news clip by path id and always includes assets, while the other
     * returns a list paged by limit and offset.
     */
    @GET("v1/content/{contentId}?idSchema=216&include="+NEWS_CLIPS_ASSETS_INCLUDE)
    Observable<VideoResponse> getNewsClips(@Header(X_AUTH_TOKEN) String authToken, @Path("contentId") int contentId,
                                                 @Query(QUERY_PARAM_LIMIT) int limit, @Query(QUERY_CHANNEL_SORT) String sort);

    @GET("v1/content?idSchemas=204")
    Observable<List<VideoResponse>> getPromos(@Query(QUERY_PARAM_LIMIT) int limit,
                                              @Query(QUERY_CHANNEL_SORT) String sort,
                                              @QueryMap Map<String, Object> options,
                                              @Query(QUERY_INCLUDE) String include, @Query("ignorePublishing") boolean ignorePublishing);

    @Deprecated
    @GET("v1/content/{contentId}")
    Observable<VideoResponse> getItem(@Path("contentId") int contentId);

    /**
     * Pass one of the CONTENT_LIST_* ids.
     */
    @GET("v1/content-list/{categoryListId}")
    Single<CategoriesWrapper> getCategories(@Path("categoryListId") int categoryListId);

    @GET
    Observable<Map<String, Object>> getGeo(@Url String geolocationUrl);

    @POST("v2/content-asset-view")
    Observable<VideoAssetDetailResponse> getAssetDetail(@Header(X_AUTH_TOKEN) String token, @Body AssetRequest request);

    /**
     * A leading slash makes Retrofit resolve this against the host root of the base URL, dropping
     * any base path, unlike relative paths such as v1/content.
     */
    @GET("/v2/UserAccess/{userId}")
    Observable<List<Integer>> listUserAccess(@Header(X_AUTH_TOKEN) String token, @Path("userId") int userId);

    /**
     * It has the same path and parameters as getUserTransactions but decodes the body as a plain
     * list instead of a TransactionRecordsResponse.
     */
    @Deprecated
    @GET("/v2/UserTransaction")
    Observable<List<TransactionRecord>> listUserTransaction(@Header(X_AUTH_TOKEN) String token,
                                                            @Query("limit") int limit, @Query("offset") int offset);

    @GET("v1/user")
    Observable<MediaUserResponse> listUsers(@Header(X_AUTH_TOKEN) String token, @Query("limit") int limit, @Query("offset") int offset);

    @POST("v1/user")
    Observable<CreateUserResponse> createUser(@Body CreateUserRequest request);

    /**
     * The user comes back as a raw Map, so callers read fields by key.
     */
    @GET("v1/user/{userId}")
    Observable<Map> getUser(@Header(X_AUTH_TOKEN) String token, @Path("userId") int userId);

    // *************************
    // SOCIAL LOGIN starts here
    // *************************

    @POST("v1/oauthfacebook/callback")
    Observable<GlueUserLoginResponse> facebookLogin(@Body Map<String, Object> postBody);

    /**
     * It mirrors facebookLogin, posting the caller's map as the JSON body to the Google callback.
     */
    @POST("v1/oauthgoogle/callback")
    Observable<GlueUserLoginResponse> googleLogin(@Body Map<String, Object> postBody);

    // *************************
    // SOCIAL LOGIN ends here
    // *************************

    @GET("v2/Report/UserTransactionSummary?listBy=idContent")
    Observable<List<WebPaymentRecord>> getTransactions(@Header(X_AUTH_TOKEN) String authToken,
                                                       @Query("dateStart") String dateStart,
                                                       @Query("dateEnd") String dateEnd);

    /**
     * The email argument fills the userName path segment.
     */
    @GET("v1/user-username/{userName}")
    Observable<Map<String, Boolean>> checkUserExists(@Path("userName") String email);

    @POST("v1/user-session")
    Observable<Map<String, Object>> userLogin(@Body Map<String, String> loginForm);

    @POST("v2/user/temporaryToken")
    Observable<String> requestPasswordReset(@Body Map<String, String> passwordForm);

    /**
     * It hits the same endpoint as requestPasswordReset; only the body's value type differs,
     * allowing non-string form values.
     */
    @POST("v2/user/temporaryToken")
    Observable<String> forcedPasswordReset(@Body Map<String, Object> passwordForm);

    /**
     * This report path has no version prefix, unlike most endpoints here.
     */
    @POST("report/asset-view")
    Observable<Map<String, Object>> assetView(@Header(X_AUTH_TOKEN) String token, @Body AssetView assetView);

    @POST("report/asset-view-journal")
    Observable<Map<String, Object>> assetViewJournal(@Header(X_AUTH_TOKEN) String token,
                                                     @Body AssetViewJournal assetViewJournal);

    @GET("/v2/UserTransaction")
    Observable<TransactionRecordsResponse> getUserTransactions(@Header(X_AUTH_TOKEN) String token,
                                                               @Query("limit") int limit, @Query("offset") int offset);

    /**
     * A null contentId drops the idContents filter, while sort=id and limit=0 stay fixed in the
     * URL.
     */
    @GET("v2/ContentAvailabilityrule?sort=id&limit=0")
    Observable<List<ProductRule>> listContentAvailabilityRule(@Header(X_AUTH_TOKEN) String token,
                                                              @Query("idContents") Integer contentId);
}
