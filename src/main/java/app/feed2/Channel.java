package app.feed2;

import java.util.Objects;

import app.feed.TextFormat;
import app.util3.StringUtils;

public final class Channel {
    public String title;
    public String description;
    public String link;
    public String copyright;
    public ItemList items;
    public String imageOverride;
    public String imageLink;
    public String language;

    public final String resolveIcon() {
        // Uses the base name of imageOverride when that is not blank, else the title, and passes
        // it with "i" to TextFormat.concat.
        return TextFormat.concat(StringUtils.isNotBlank(this.imageOverride) ? StringUtils.getBaseName(this.imageOverride) : this.title, "i");
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof Channel) {
            Channel channel = (Channel) o;
            // The other channel's items must be non-null, since its equals is called directly.
            if (Objects.equals(channel.title, this.title) && Objects.equals(channel.description, this.description) && Objects.equals(channel.link, this.link) && Objects.equals(channel.copyright, this.copyright) && channel.items.equals(this.items)) {
                return true;
            }
        }
        return false;
    }
}
