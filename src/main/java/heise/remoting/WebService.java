/*
 * Wraps two Retrofit REST clients, one decoding JSON with Jackson and one decoding XML with
 * SimpleXML, behind a process-wide singleton of blocking calls. Each public method fills the fixed
 * request fields (app code, platform, device values, user agent) and runs the call synchronously
 * with execute(), returning the raw Retrofit Response so callers can check the HTTP status
 * themselves. Some methods also take a deadline. For those, a cancel task is posted on the
 * main-thread Handler before the call and removed after it, which bounds the total time of a call
 * beyond the socket timeouts. Both clients share one OkHttpClient, so timeouts and TLS setup apply
 * to every request.
 */
package heise.remoting;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import de.heise.ct.magazin.R;

import heise.model.json.BaseStructure;
import heise.model.json.Bookmark;
import heise.model.json.ContentPage;
import heise.model.json.IssueMeta;
import heise.model.json.ResponseStatus;
import heise.model.json.StreamPage;
import heise.model.json.UselessResult;
import heise.model.json.VideoInfo;
import heise.model.json.wrapper.BookmarkTokenWrapper;
import heise.model.json.wrapper.BookmarkWrapper;
import heise.model.json.wrapper.IssueWrapper;
import heise.model.json.wrapper.KioskWrapper;
import heise.model.json.wrapper.SearchWrapper;
import heise.model.json.wrapper.SetupWrapper;
import heise.model.xml.wrapper.NotificationsWrapper;
import heise.model.xml.wrapper.PromotionWrapper;
import heise.utils.CombinedTrustManager;
import heise.utils.HeiseKeystore;
import heise.utils.Preferences;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

import timber.log.Timber;

public class WebService {

    /**
     * Connect timeout in seconds, applied to the shared OkHttpClient; read and write each get the
     * next constant, also in seconds.
     */
    public static final int HTTP_CONNECT_TIMEOUT = 8;
    public static final int HTTP_READ_WRITE_TIMEOUT = 10;

    /**
     * Version segment of the JSON service path.
     */
    private static final int HTTP_API_VERSION_TO_USE = 4;

    /**
     * Kept as fields so convertErrorBody can borrow the JSON adapter's converter for error bodies,
     * not only for building the service proxy.
     */
    private final Retrofit jsonRestAdapter;
    private final Retrofit xmlRestAdapter;

    private final JsonHeiseService jsonService;
    private final XmlHeiseService xmlService;

    /**
     * Computed once in the constructor and reused in every request, so a change to the device id
     * preference or the user agent is not seen until the process restarts.
     */
    private final String deviceType;
    private final String deviceId;
    private final String userAgent;

    /**
     * Lazily created singleton, guarded only by the synchronized getInstance.
     */
    private static WebService me;

    /**
     * Bound to the main looper, so deadline tasks run on the main thread; they can fire only while
     * that thread is free, independent of the thread blocked in execute().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Builds the TLS context, the shared HTTP client, both Retrofit adapters and the per-device
     * values; getInstance calls it once, with the application context.
     */
    private WebService(final Context context) {
        CombinedTrustManager trustManager = null;
        SSLContext sslContext = null;
        try {
            // The trust manager is built from the app keystore and installed into a TLS
            // SSLContext; on any exception sslContext stays null and the default TLS setup is
            // used.
            trustManager = new CombinedTrustManager(HeiseKeystore.getInstance(context).getKeyStore());
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { trustManager }, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(HTTP_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(HTTP_READ_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(HTTP_READ_WRITE_TIMEOUT, TimeUnit.SECONDS);

        // The custom socket factory is installed only up to Android N (API 24) and only when
        // context creation succeeded; on newer releases OkHttp's default trust handling applies.
        if (sslContext != null && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        }

        // Hook for adding interceptors before build(); it currently adds none, so requests go out
        // without logging.
        addLoggingInterceptor(builder);

        OkHttpClient client = builder.build();
        // One Jackson converter factory serves every JSON endpoint; responses are mapped into the
        // model.json types declared on the interface.
        final JacksonConverterFactory jacksonConverterFactory = JacksonConverterFactory.create();
        // The backend address is a setting: the system property api.base, by default the production address.
        final String apiBase = System.getProperty("api.base", "https://api.magazine.example/");

        // JSON base is the api.base value plus zsdb/4/, e.g. a base ending in / becomes base +
        // "zsdb/4/". Retrofit rejects a base URL without a trailing slash, so the property value
        // must itself end with /.
        this.jsonRestAdapter = new Retrofit.Builder()
                .baseUrl(apiBase + "zsdb/" + HTTP_API_VERSION_TO_USE + '/')
                .addConverterFactory(jacksonConverterFactory)
                .client(client)
                .build();
        // Retrofit creates the JsonHeiseService proxy from its annotations; every JSON method
        // below delegates to it.
        this.jsonService = this.jsonRestAdapter.create(JsonHeiseService.class);

        final SimpleXmlConverterFactory simpleXmlConverterFactory = SimpleXmlConverterFactory.create();
        // XML base is the same api.base value plus digimag/, served over the same OkHttpClient.
        this.xmlRestAdapter = new Retrofit.Builder()
                .baseUrl(apiBase + "digimag/")
                .addConverterFactory(simpleXmlConverterFactory)
                .client(client)
                .build();
        this.xmlService = this.xmlRestAdapter.create(XmlHeiseService.class);

        // The boolean resource is_phone picks the device-type string; screen-size resource
        // qualifiers decide it, so the value follows the device's resource configuration.
        this.deviceType = (context.getResources().getBoolean(R.bool.is_phone)) ? "phone" : "tablet";
        // Taken from Preferences when the singleton is built; requests such as issues, purchases
        // and bookmark tokens identify the device with it.
        this.deviceId = Preferences.getInstance(context).getUniqueDeviceId(context);
        // Must run after the fields above because the constructor is the only place final fields
        // can be set.
        this.userAgent = getUserAgent();
    }

    /**
     * Empty on purpose in this build; a variant adding an interceptor must do so here, before
     * builder.build() in the constructor.
     */
    private void addLoggingInterceptor(final OkHttpClient.Builder builder) {
        // no request logging in this build
    }

    /**
     * synchronized makes two threads racing on first use share one instance instead of creating
     * two clients.
     */
    public static synchronized WebService getInstance(final Context context) {
        if (WebService.me == null) {
            // Null is rejected only on first creation; once the instance exists the context
            // argument is ignored, even if null.
            Preconditions.checkNotNull(context);
            // The application context keeps the singleton from holding on to an Activity or other
            // short-lived context.
            WebService.me = new WebService(context.getApplicationContext());
        }
        return WebService.me;
    }

    /**
     * Combines a fixed app token with Build.VERSION.RELEASE, MANUFACTURER and MODEL, e.g. "...
     * (Android 9; Maker Model)"; every request sends it.
     */
    private String getUserAgent() {
        return "tr/3.5.10-192 (Android " + Build.VERSION.RELEASE + "; " +
                android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ")";
    }

    /**
     * Schedules cancellation of the call once the deadline is exceeded
     *
     * @param theCall the BackendAPI call that is about to be performed
     * @param deadlineMillis the timeout after which the call will be terminated (Calls.cancel())
     * @return the scheduled Runnable, to be removed via cancelDeadline once the response arrives in time
     */
    private Runnable scheduleDeadline(final Call<?> theCall, final long deadlineMillis) {
        // The Runnable captures the call, so cancel() hits the same in-flight request; OkHttp then
        // aborts it and execute() fails with an IOException.
        Runnable deadline = () -> {
            Timber.d("Reached deadline for call %s - canceling request", theCall);
            theCall.cancel();
        };

        // The delay counts from posting, just before execute(), so deadlineMillis bounds the whole
        // call, e.g. 5000 ms cancels before the 8 s connect timeout would.
        handler.postDelayed(deadline, deadlineMillis);
        return deadline;
    }

    /**
     * Null means no deadline was scheduled; removing the Runnable stops a cancel from firing after
     * a response that arrived in time.
     */
    private void cancelDeadline(final @Nullable Runnable cancelCall) {
        if (null != cancelCall) {
            handler.removeCallbacks(cancelCall);
        }
    }

    /**
     * Deadline-bounded fetch of setup data; the subscription flag goes out as 1 or 0, and a
     * deadline of 0 or less means only the socket timeouts apply.
     */
    public Response<SetupWrapper> getSetup(    final boolean aSubscriptionAccount,
                                               final String aIdentityToken,
                                               final long aServiceDeadlineMillis) throws IOException {
        final Call<SetupWrapper> theCall = this.jsonService.getSetup(
                                                                "tr",
                                                                aSubscriptionAccount ? 1 : 0,
                                                                "android",
                                                                this.deviceType,
                                                                Constants.DEVICE_NAME,
                                                                this.userAgent,
                                                                aIdentityToken);

        // Scheduling before execute() is required, since execute() blocks this thread until the
        // response or a failure.
        final Runnable theTimeout = (aServiceDeadlineMillis > 0) ? scheduleDeadline(theCall, aServiceDeadlineMillis) : null;
        final Response<SetupWrapper> theResponse = theCall.execute();
        // Reached only when execute() returns normally; a response with an error HTTP status still
        // gets here and clears the deadline.
        cancelDeadline(theTimeout);
        return theResponse;
    }

    /**
     * Same deadline pattern as getSetup, adding product and publisher ids to the kiosk request.
     */
    public Response<KioskWrapper> getKiosk( final boolean aSubscriptionAccount,
                                            final String aProductID,
                                            final String aPublisherId,
                                            final String aIdentityToken,
                                            final long aServiceDeadlineMillis) throws IOException {
        final Call<KioskWrapper> theCall = this.jsonService.getKiosk(
                                                                "tr",
                                                                aSubscriptionAccount ? 1 : 0,
                                                                aProductID,
                                                                aPublisherId,
                                                                "android",
                                                                this.deviceType,
                                                                Constants.DEVICE_NAME,
                                                                this.userAgent,
                                                                aIdentityToken);
        final Runnable theTimeout = (aServiceDeadlineMillis > 0) ? scheduleDeadline(theCall, aServiceDeadlineMillis) : null;
        final Response<KioskWrapper> theResponse = theCall.execute();
        cancelDeadline(theTimeout);
        return theResponse;
    }

    public Response<IssueWrapper> getIssues(    final String aProductID,
                                                final String aPublisherId,
                                                final String aIdentityToken,
                                                final long aServiceDeadlineMillis) throws IOException {
        // Unlike setup and kiosk, the issue request carries the stored device id instead of the
        // phone/tablet type.
        final Call<IssueWrapper> theCall =  this.jsonService.getIssues(
                                                                 "tr",
                                                                 this.deviceId,
                                                                 aProductID,
                                                                 aPublisherId,
                                                                 "android",
                                                                 Constants.DEVICE_NAME,
                                                                 this.userAgent,
                                                                 aIdentityToken);

        final Runnable theTimeout = (aServiceDeadlineMillis > 0) ? scheduleDeadline(theCall, aServiceDeadlineMillis) : null;
        final Response<IssueWrapper> theResponse = theCall.execute();
        cancelDeadline(theTimeout);
        return theResponse;
    }

    /**
     * Runs without a deadline, so only the socket timeouts bound it; aStartTime is handed through
     * as an int.
     */
    public Response<VideoInfo> getVideoInfo( final String aPaywall,
                                             final String aTargetUrl,
                                             final int aStartTime,
                                             final String aIdentityToken) throws IOException {
        return this.jsonService.getVideoInfo(aPaywall, aTargetUrl, aStartTime, aIdentityToken)
                               .execute();
    }

    /**
     * No identity token and no deadline; the device id and user agent are still sent.
     */
    public Response<IssueMeta> getIssueMeta(    final String aProductID,
                                                final String aPublisherId) throws IOException {
        return 	this.jsonService.getIssueMeta(
                                            aProductID,
                                            aPublisherId,
                                            "tr",
                                            this.deviceId,
                                            "android",
                                            Constants.DEVICE_NAME,
                                            this.userAgent)
                                .execute();
    }

    /**
     * Arguments reach the service in a different order than this method takes them: sender comes
     * before subject.
     */
    public Response<UselessResult> sendFeedback(    final String aSubject,
                                                    final String aSender,
                                                    final String aMessageText,
                                                    final String aErrorLog) throws IOException {
        return 	this.jsonService.sendFeedback(
                                            "tr",
                                            aSender,
                                            aSubject,
                                            aMessageText,
                                            aErrorLog,
                                            this.userAgent)
                                .execute();
    }

    /**
     * Publisher id and token go out with the device name and user agent only, without the app code
     * used elsewhere.
     */
    public Response<UselessResult> requestDvdLink(    final String publisherId,
                                                      final String token) throws IOException {
        return this.jsonService.requestDvdLink(publisherId,
                                               token,
                                               Constants.DEVICE_NAME,
                                               this.userAgent)
                               .execute();
    }

    // Bookmark web services
    public Response<BookmarkTokenWrapper> getBookmarkToken(    final String aEmail,
                                                               final String aPassword) throws IOException {
        // Credentials are passed through unchanged to obtain a bookmark token for this device id.
        return this.jsonService.getBookmarkToken(   "tr",
                                                    this.deviceId,
                                                    aEmail,
                                                    aPassword,
                                                    this.userAgent)
                               .execute();
    }

    /**
     * Sends the local bookmark list upstream and returns the server's bookmark set, authorised by
     * email, password and authorization code.
     */
    public Response<BookmarkWrapper> syncBookmarks(final String aEmail,
                                                   final String aPassword,
                                                   final List<Bookmark> aDownstreamList,
                                                   final String aAuthorizationCode) throws IOException {
        // serialize the bookmark list to a JSON string via Jackson
        ObjectMapper theMapper = new ObjectMapper();
        // A fresh ObjectMapper turns the list into one JSON string sent as a single field; an
        // empty list becomes "[]" and a null list "null".
        String theJsonTxt = theMapper.writeValueAsString(aDownstreamList);
        return this.jsonService.syncBookmarks("tr",
                                            aEmail,
                                            aPassword,
                                            theJsonTxt,
                                            this.userAgent,
                                            aAuthorizationCode)
                               .execute();
    }

    /**
     * Read-only counterpart of syncBookmarks with the same credentials but no list.
     */
    public Response<BookmarkWrapper> getBookmarks(final String aEmail,
                                                  final String aPassword,
                                                  final String aAuthorizationCode) throws IOException {
        return this.jsonService.getBookmarks(   "tr",
                                                aEmail,
                                                aPassword,
                                                this.userAgent,
                                                aAuthorizationCode)
                               .execute();
    }

    /**
     * Search limited to the given products; aStart and aEnd are passed through as the result
     * range.
     */
    public Response<SearchWrapper> search(  final List<String> aProductList,
                                            final String aSearchString,
                                            final int aStart,
                                            final int aEnd) throws IOException {
        return this.jsonService.search( "tr",
                                        aSearchString,
                                        aProductList,
                                        aStart,
                                        aEnd,
                                        this.userAgent)
                               .execute();
    }

    /**
     * Overload without a product list, mapped to a separate interface method.
     */
    public Response<SearchWrapper> search(  final String aSearchString,
                                            final int aStart,
                                            final int aEnd) throws IOException {
        return this.jsonService.search( "tr",
                                        aSearchString,
                                        aStart,
                                        aEnd,
                                        this.userAgent)
                               .execute();
    }
    //-------------------------------END BM -------------------------------------------------------------------------------

    public Response<IssueWrapper> verifyGooglePurchase(    final String orderId,
                                                           final String purchaseToken,
                                                           final String productId,
                                                           final String signedData) throws IOException {
        // Store order id, purchase token, product id and signed data go to the server for
        // verification; the answer is an IssueWrapper.
        return this.jsonService.verifyGooglePurchase(   "tr",
                                                        this.deviceId,
                                                        orderId,
                                                        purchaseToken,
                                                        Constants.DEVICE_NAME,
                                                        productId,
                                                        signedData,
                                                        this.userAgent)
                               .execute();
    }

    /**
     * Same shape as the other purchase check, with user, receipt, SKU and marketplace ids instead.
     */
    public Response<IssueWrapper> verifyAmazonPurchase(    final String userId,
                                                           final String receiptId,
                                                           final String sku,
                                                           final String marketPlaceId) throws IOException {
        return this.jsonService.verifyAmazonPurchase(   "tr",
                                                        this.deviceId,
                                                        userId,
                                                        receiptId,
                                                        Constants.DEVICE_NAME,
                                                        sku,
                                                        marketPlaceId,
                                                        this.userAgent)
                               .execute();
    }

    /**
     * The push flag goes out as 1 or 0 alongside the token, so the same call both registers and
     * toggles pushes.
     */
    public Response<UselessResult> registerPushToken(    final boolean pushEnabled,
                                                         final String googleToken) throws IOException {
        return this.jsonService.registerPushToken(  "tr",
                                                    pushEnabled ? 1 : 0,
                                                    "android",
                                                    googleToken,
                                                    this.userAgent)
                               .execute();
    }

    /**
     * Deregisters the token; unlike registration it sends no enabled flag.
     */
    public Response<UselessResult> removePushToken(final String googleToken) throws IOException {
        return this.jsonService.removePushToken("tr",
                                                "android",
                                                googleToken,
                                                this.userAgent)
                               .execute();
    }

    /**
     * The path is handed to the JSON service unchanged; these three content methods add no device
     * fields or user agent.
     */
    public Response<ContentPage> getContentPage(final String aJsonPath) throws IOException {
        return this.jsonService.getContentPage(aJsonPath)
                               .execute();
    }

    public Response<StreamPage> getStreamPage(final String aJsonPath) throws IOException {
        return this.jsonService.getStreamPage(aJsonPath)
                               .execute();
    }

    public Response<BaseStructure> getBaseStructure(final String aJsonPath) throws IOException {
        return this.jsonService.getBaseStructure(aJsonPath)
                               .execute();
    }


    /**
     * XML endpoint, bounded by the same deadline pattern as the JSON setup calls.
     */
    public Response<PromotionWrapper> getPromotion( final boolean aSubscriptionAccount,
                                                    final long aServiceDeadlineMillis) throws IOException {
        // Unlike the JSON calls, the device type here is the literal "tablet", and the
        // subscription flag picks between two literal values.
        final Call<PromotionWrapper> theCall = this.xmlService.getPromotion("tr",
                                                                            "android",
                                                                            "tablet",
                                                                            aSubscriptionAccount ? "abonnent" : "einzelheft",
                                                                            2);
        // A deadline of 0 or less skips scheduling and leaves only the socket timeouts.
        final Runnable theTimeout = (aServiceDeadlineMillis > 0) ? scheduleDeadline(theCall, aServiceDeadlineMillis) : null;
        final Response<PromotionWrapper> theResponse = theCall.execute();
        cancelDeadline(theTimeout);
        return theResponse;
    }

    /**
     * Mirrors getPromotion for notifications, with the same fixed arguments and deadline handling.
     */
    public Response<NotificationsWrapper> getNotifications( final boolean aSubscriptionAccount,
                                                            final long aServiceDeadlineMillis) throws IOException {
        final Call<NotificationsWrapper> theCall = this.xmlService.getNotifications("tr",
                                                                                    "android",
                                                                                    "tablet",
                                                                                    aSubscriptionAccount ? "abonnent" : "einzelheft",
                                                                                    2);

        final Runnable theTimeout = (aServiceDeadlineMillis > 0) ? scheduleDeadline(theCall, aServiceDeadlineMillis) : null;
        final Response<NotificationsWrapper> theResponse = theCall.execute();
        cancelDeadline(theTimeout);
        return theResponse;
    }

    /**
     * Converts an error body into a {@link ResponseStatus}. If the body can't be converted,
     * a {@link ResponseStatus} created with 400 is returned.
     *
     * @param errorBody the error body which should be transformed
     * @return the converted body as {@link ResponseStatus}
     */
    public ResponseStatus convertErrorBody(final ResponseBody errorBody) {
        // The converter comes from the JSON adapter, so error bodies are decoded by the same
        // Jackson setup as normal responses.
        final Converter<ResponseBody, ResponseStatus> errorConverter = this.jsonRestAdapter
                .responseBodyConverter(ResponseStatus.class, new Annotation[0]);
        try {
            // The body is read here; a body that is not valid JSON for ResponseStatus makes
            // Jackson throw an IOException.
            return errorConverter.convert(errorBody);
        } catch (final IOException e) {
            // Only IOException falls back to status 400; other runtime exceptions from the
            // converter still reach the caller.
            return new ResponseStatus(400);
        }
    }
}
