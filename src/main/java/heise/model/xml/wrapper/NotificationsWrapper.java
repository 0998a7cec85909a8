package heise.model.xml.wrapper;

import heise.model.xml.Notification;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/** RSS-like feed: the items are the "item" elements of rss/channel. */
@Root(name = "rss", strict = false)
public class NotificationsWrapper {
    @Path("channel")
    @ElementList(entry = "item", inline = true, required = false)
    private List<Notification> notifications;

    /** @return the feed's items, empty when it has none */
    public List<Notification> getNotifications() {
        return notifications == null ? new ArrayList<>() : notifications;
    }
}
