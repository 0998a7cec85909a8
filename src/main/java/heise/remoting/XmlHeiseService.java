/*
 * Declares two Retrofit GETs for XML feeds that differ only in path and result type, and both take
 * the same five query parameters in the same order.
 */
package heise.remoting;

import heise.model.xml.wrapper.NotificationsWrapper;
import heise.model.xml.wrapper.PromotionWrapper;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** The XML feeds under the "digimag/" base address. */
public interface XmlHeiseService {

    /**
     * Version is an int written in decimal, and the response becomes a PromotionWrapper, whose
     * getter returns an empty list rather than null.
     */
    @GET("promotion")
    Call<PromotionWrapper> getPromotion(@Query("app") String app,
                                        @Query("platform") String platform,
                                        @Query("device_type") String deviceType,
                                        @Query("customer") String customerType,
                                        @Query("version") int version);

    @GET("notifications")
    Call<NotificationsWrapper> getNotifications(@Query("app") String app,
                                                @Query("platform") String platform,
                                                @Query("device_type") String deviceType,
                                                @Query("customer") String customerType,
                                                @Query("version") int version);
}
