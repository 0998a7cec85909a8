package heise.model.xml.wrapper;

import heise.model.xml.Promotion;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/** RSS-like feed: the items are the "item" elements of rss/channel. */
@Root(name = "rss", strict = false)
public class PromotionWrapper {
    @Path("channel")
    @ElementList(entry = "item", inline = true, required = false)
    private List<Promotion> promotions;

    /** @return the feed's items, empty when it has none */
    public List<Promotion> getPromotions() {
        return promotions == null ? new ArrayList<>() : promotions;
    }
}
