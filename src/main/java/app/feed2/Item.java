/*
 * Holds one feed item's text fields and image URL as filled in by the parser. equals and hashCode
 * both use all seven fields, so equal Items hash alike.
 */
package app.feed2;

import java.util.Objects;

public final class Item {
    public String guid;
    public String title;
    public String link;
    public String description;
    public String content;
    public String pubDate;
    public String imageUrl;

    @Override
    public final boolean equals(Object o) {
        // Through Objects.equals, a null field matches only null.
        if (o instanceof Item) {
            Item item = (Item) o;
            if (Objects.equals(item.guid, this.guid) && Objects.equals(item.title, this.title) && Objects.equals(item.description, this.description) && Objects.equals(item.link, this.link) && Objects.equals(item.content, this.content) && Objects.equals(item.pubDate, this.pubDate) && Objects.equals(item.imageUrl, this.imageUrl)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(guid, title, link, description, content, pubDate, imageUrl);
    }
}
