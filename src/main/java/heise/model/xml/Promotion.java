/*
 * Simple XML mapping of a promotion feed item, read leniently: strict = false skips unknown
 * elements, and every field is optional, so absent ones stay null.
 */
package heise.model.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/** An item of the promotion feed. */
@Root(name = "item", strict = false)
public class Promotion {
    @Element(name = "title", required = false)
    private String title;
    @Element(name = "subtitle", required = false)
    private String subTitle;
    /**
     * Target of the promotion's button, taken from the buttonlink element.
     */
    @Element(name = "buttonlink", required = false)
    private String buttonLink;

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getButtonLink() {
        return buttonLink;
    }
}
