/*
 * Declares the Retrofit endpoints of the JSON backend. Retrofit generates the implementation, and
 * each method describes one HTTP request and the type its response body is converted into. Every
 * method returns an unexecuted Call, so the caller chooses between synchronous execute and
 * asynchronous enqueue. @Query values go into the URL, and @Field values go into a form-encoded
 * body, which Retrofit allows only on methods marked @FormUrlEncoded. @Header sets the User-Agent
 * of that one request. Query parameters appear in the URL in the order of the method's parameters,
 * and header parameters are skipped in that order.
 */
package heise.remoting;

import heise.model.json.BaseStructure;
import heise.model.json.ContentPage;
import heise.model.json.IssueMeta;
import heise.model.json.StreamPage;
import heise.model.json.UselessResult;
import heise.model.json.VideoInfo;
import heise.model.json.wrapper.BookmarkTokenWrapper;
import heise.model.json.wrapper.BookmarkWrapper;
import heise.model.json.wrapper.IssueWrapper;
import heise.model.json.wrapper.KioskWrapper;
import heise.model.json.wrapper.SearchWrapper;
import heise.model.json.wrapper.SetupWrapper;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/** The JSON API under "zsdb/4/", parameters in the order WebService passes them. */
public interface JsonHeiseService {

    /**
     * Builds a URL such as setup?app=x&abo=1&platform=x&device_type=x&device_name=x&identity=x.
     * Identity comes last even though the User-Agent parameter sits before it, and the int is
     * written in decimal. Retrofit leaves out a query parameter whose value is null, so a null
     * identity token drops identity from the URL.
     */
    @GET("setup")
    Call<SetupWrapper> getSetup(@Query("app") String app,
                                @Query("abo") int subscriber,
                                @Query("platform") String platform,
                                @Query("device_type") String deviceType,
                                @Query("device_name") String deviceName,
                                @Header("User-Agent") String userAgent,
                                @Query("identity") String identityToken);

    /**
     * Takes the getSetup parameters with product_id and publisher_id inserted right after abo, so
     * a caller passing arguments by position must keep both IDs in that slot.
     */
    @GET("kiosk")
    Call<KioskWrapper> getKiosk(@Query("app") String app,
                                @Query("abo") int subscriber,
                                @Query("product_id") String productId,
                                @Query("publisher_id") String publisherId,
                                @Query("platform") String platform,
                                @Query("device_type") String deviceType,
                                @Query("device_name") String deviceName,
                                @Header("User-Agent") String userAgent,
                                @Query("identity") String identityToken);

    /**
     * Identifies the device by device_id instead of the abo value, and sends no device_type,
     * unlike getKiosk.
     */
    @GET("issues")
    Call<IssueWrapper> getIssues(@Query("app") String app,
                                 @Query("device_id") String deviceId,
                                 @Query("product_id") String productId,
                                 @Query("publisher_id") String publisherId,
                                 @Query("platform") String platform,
                                 @Query("device_name") String deviceName,
                                 @Header("User-Agent") String userAgent,
                                 @Query("identity") String identityToken);

    /**
     * Sends neither a User-Agent header nor an app name. Retrofit percent-encodes the target URL
     * because it is passed as a query value, and start is written in decimal.
     */
    @GET("videoinfo")
    Call<VideoInfo> getVideoInfo(@Query("paywall") String paywall,
                                 @Query("url") String targetUrl,
                                 @Query("start") int startTime,
                                 @Query("identity") String identityToken);

    /**
     * Takes the same device and product parameters as getIssues but sends no identity token, and
     * product_id and publisher_id come first in the URL.
     */
    @GET("issuemeta")
    Call<IssueMeta> getIssueMeta(@Query("product_id") String productId,
                                 @Query("publisher_id") String publisherId,
                                 @Query("app") String app,
                                 @Query("device_id") String deviceId,
                                 @Query("platform") String platform,
                                 @Query("device_name") String deviceName,
                                 @Header("User-Agent") String userAgent);

    /**
     * The message text and the error log go into the form body rather than the URL, and Retrofit
     * form-encodes them like any other field.
     */
    @FormUrlEncoded
    @POST("feedback")
    Call<UselessResult> sendFeedback(@Field("app") String app,
                                     @Field("sender") String sender,
                                     @Field("subject") String subject,
                                     @Field("message") String messageText,
                                     @Field("error_log") String errorLog,
                                     @Header("User-Agent") String userAgent);

    @FormUrlEncoded
    @POST("dvd")
    Call<UselessResult> requestDvdLink(@Field("publisher_id") String publisherId,
                                       @Field("token") String token,
                                       @Field("device_name") String deviceName,
                                       @Header("User-Agent") String userAgent);

    /**
     * Email and password travel in the form body, not in the URL.
     */
    @FormUrlEncoded
    @POST("bookmarks/token")
    Call<BookmarkTokenWrapper> getBookmarkToken(@Field("app") String app,
                                                @Field("device_id") String deviceId,
                                                @Field("email") String email,
                                                @Field("password") String password,
                                                @Header("User-Agent") String userAgent);

    /**
     * The bookmarks field holds the whole list already serialized into one JSON string, which is
     * then form-encoded. Fields are written in parameter order, so token comes last even though it
     * sits after the header.
     */
    @FormUrlEncoded
    @POST("bookmarks/sync")
    Call<BookmarkWrapper> syncBookmarks(@Field("app") String app,
                                        @Field("email") String email,
                                        @Field("password") String password,
                                        @Field("bookmarks") String bookmarksJson,
                                        @Header("User-Agent") String userAgent,
                                        @Field("token") String authorizationCode);

    @FormUrlEncoded
    @POST("bookmarks/list")
    Call<BookmarkWrapper> getBookmarks(@Field("app") String app,
                                       @Field("email") String email,
                                       @Field("password") String password,
                                       @Header("User-Agent") String userAgent,
                                       @Field("token") String authorizationCode);

    @GET("search")
    Call<SearchWrapper> search(@Query("app") String app,
                               @Query("q") String searchString,
                               @Query("product_id") List<String> productList,
                               @Query("start") int start,
                               @Query("end") int end,
                               @Header("User-Agent") String userAgent);

    /**
     * Sends the same request without the product filter, and Java overloading picks this variant
     * when no list is passed.
     */
    @GET("search")
    Call<SearchWrapper> search(@Query("app") String app,
                               @Query("q") String searchString,
                               @Query("start") int start,
                               @Query("end") int end,
                               @Header("User-Agent") String userAgent);

    /**
     * Both purchase checks post the store's purchase data as form fields and expect an
     * IssueWrapper back, the same type that getIssues returns.
     */
    @FormUrlEncoded
    @POST("verify/google")
    Call<IssueWrapper> verifyGooglePurchase(@Field("app") String app,
                                            @Field("device_id") String deviceId,
                                            @Field("order_id") String orderId,
                                            @Field("purchase_token") String purchaseToken,
                                            @Field("device_name") String deviceName,
                                            @Field("product_id") String productId,
                                            @Field("signed_data") String signedData,
                                            @Header("User-Agent") String userAgent);

    @FormUrlEncoded
    @POST("verify/amazon")
    Call<IssueWrapper> verifyAmazonPurchase(@Field("app") String app,
                                            @Field("device_id") String deviceId,
                                            @Field("user_id") String userId,
                                            @Field("receipt_id") String receiptId,
                                            @Field("device_name") String deviceName,
                                            @Field("sku") String sku,
                                            @Field("marketplace_id") String marketPlaceId,
                                            @Header("User-Agent") String userAgent);

    /**
     * Enabled is an int in the form body, for example enabled=1.
     */
    @FormUrlEncoded
    @POST("push/register")
    Call<UselessResult> registerPushToken(@Field("app") String app,
                                          @Field("enabled") int enabled,
                                          @Field("platform") String platform,
                                          @Field("push_token") String googleToken,
                                          @Header("User-Agent") String userAgent);

    @FormUrlEncoded
    @POST("push/remove")
    Call<UselessResult> removePushToken(@Field("app") String app,
                                        @Field("platform") String platform,
                                        @Field("push_token") String googleToken,
                                        @Header("User-Agent") String userAgent);

    @GET
    Call<ContentPage> getContentPage(@Url String jsonPath);

    @GET
    Call<StreamPage> getStreamPage(@Url String jsonPath);

    @GET
    Call<BaseStructure> getBaseStructure(@Url String jsonPath);
}
