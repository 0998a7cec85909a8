package heise.model.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** An item of the notification feed; "published" is ISO-8601, so later ones compare greater as strings. */
@Root(name = "item", strict = false)
public class Notification {
    @Element(name = "title", required = false)
    private String title;
    @Element(name = "description", required = false)
    private String summary;
    @Element(name = "published", required = false)
    private String published;
    @Element(name = "link", required = false)
    private String link;

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getPublished() {
        return published;
    }

    public String getLink() {
        return link;
    }
}
