/*
 * Lists the application's notifications with their title and summary, and opens a notification's
 * link on tap. On creation it stores the newest publication timestamp in Preferences, which
 * records that every listed notification has been seen.
 */
package heise.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import de.heise.ct.magazin.R;

import heise.model.xml.Notification;
import heise.utils.Preferences;
import heise.utils.Utils;

import java.util.List;

/** All notifications; opening the screen marks them as seen, which hides the kiosk's notification card. */
public class NotificationActivity extends BasicActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, NotificationActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        initActionBar(findViewById(R.id.toolbar));
        setActionBarTitle(R.string.screen_notifications);

        final List<Notification> notifications = application.getNotifications();
        // The newest timestamp is found by plain string comparison starting from "", so null or
        // empty publication values never win. When no notification has a timestamp, the stored
        // value is left unchanged.
        String newest = "";
        for (Notification notification : notifications) {
            String published = Strings.nullToEmpty(notification.getPublished());
            if (published.compareTo(newest) > 0) newest = published;
        }
        if (!newest.isEmpty()) Preferences.getInstance(this).setNotificationTimestamp(newest);

        showList(Lists.transform(notifications, Notification::getTitle), Lists.transform(notifications, n -> Strings.nullToEmpty(n.getSummary())))
                .setOnItemClickListener((parent, view, position, id) -> {
                    String link = notifications.get(position).getLink();
                    // Notifications without a link ignore the tap.
                    if (!Strings.isNullOrEmpty(link)) Utils.openExternalLink(this, link);
                });
    }
}
