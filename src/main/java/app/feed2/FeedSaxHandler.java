/*
 * Turns SAX element callbacks into one of two object graphs, chosen by kind. Kind 0 fills a
 * Channel's item list from RSS-style elements, and any other kind fills an AnnotationList with
 * UserGroup entries and their detail fields. The feed field must hold the matching type before
 * parsing starts. The current field carries the Item or UserGroup that later callbacks write into
 * until its closing element clears it. startDocument resets channel items, element callbacks build
 * the objects, and endDocument makes a final pass that either fills missing item images from
 * content or removes users with no date and no details.
 */
package app.feed2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import app.annotations.AnnotationList;
import app.users.UserField;
import app.users.UserGroup;
import app.util3.StringUtils;
import org.xml.sax.Attributes;
import xml.XmlElementHandler;

public final class FeedSaxHandler extends XmlElementHandler {

    /**
     * Target of the parse: a Channel with a non-null items list for kind 0, an AnnotationList for
     * any other kind. The casts throw if it holds the wrong type.
     */
    public Object feed;

    /**
     * The Item or UserGroup whose start tag has been seen and whose end tag has not, else null.
     */
    public Object current;

    /**
     * 0 selects channel parsing in each callback, and every other value selects user parsing.
     */
    public final int kind;

    public FeedSaxHandler(int kind) {
        this.kind = kind;
    }

    /**
     * In kind 0 tag names are matched ignoring case, while user parsing matches them exactly.
     * Attributes supply image URLs and user data here, and element text is handled in
     * onElementEnd.
     */
    @Override
    public final void onElementStart(String str, Attributes attributes) {
        switch (this.kind) {
            case 0:
                // The Item joins the list at its start tag, so it stays in the list even if it
                // never gets any fields.
                if (str.equalsIgnoreCase("item")) {
                    Item item = new Item();
                    this.current = item;
                    ((Channel) this.feed).items.add(item);
                }
                if (str.equalsIgnoreCase("enclosure")) {
                    String url = attributes.getValue("url");
                    String type = attributes.getValue("type");
                    // Only image types count, and the prefix test is case-sensitive: "image/png"
                    // qualifies, while "Image/png" or a missing type does not.
                    if (StringUtils.isNotBlank(url) && StringUtils.isNotBlank(type) && type.startsWith("image")) {
                        Item item = (Item) this.current;
                        // An enclosure outside any item has no Item to attach to and is ignored.
                        if (item != null) {
                            item.imageUrl = url;
                        }
                    }
                }
                if (str.equalsIgnoreCase("media:content")) {
                    String url = attributes.getValue("url");
                    String type = attributes.getValue("type");
                    if (StringUtils.isNotBlank(url) && StringUtils.isNotBlank(type) && type.startsWith("image")) {
                        Item item = (Item) this.current;
                        if (item != null) {
                            item.imageUrl = url;
                        }
                    }
                }
                // Thumbnails need no type. Enclosure, media:content and thumbnail each overwrite
                // imageUrl, so the last qualifying one inside the item wins.
                if (str.equalsIgnoreCase("media:thumbnail")) {
                    String url = attributes.getValue("url");
                    if (StringUtils.isNotBlank(url)) {
                        Item item = (Item) this.current;
                        if (item != null) {
                            item.imageUrl = url;
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                // The UserGroup joins the list before its date is parsed, so a missing or
                // unparseable date still leaves the user in place until endDocument checks it.
                if (str.equals("user")) {
                    AnnotationList users = (AnnotationList) this.feed;
                    UserGroup userGroup = new UserGroup();
                    users.add(userGroup);
                    this.current = userGroup;
                    // The pattern needs a full date and 24-hour time. parse reads from the start
                    // and may leave trailing text unused, and a ParseException just leaves date
                    // null.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    String dateValue = attributes.getValue("date");
                    if (StringUtils.isNotBlank(dateValue)) {
                        try {
                            Date date = simpleDateFormat.parse(dateValue);
                            if (date != null) {
                                ((UserGroup) this.current).date = date;
                                return;
                            }
                            return;
                        } catch (ParseException unused) {
                            return;
                        }
                    }
                    return;
                }
                if (str.equals("detail")) {
                    String code = attributes.getValue("code");
                    String value = attributes.getValue("value");
                    // A detail outside any user, or one missing its code or value, is skipped.
                    if (code == null || value == null || this.current == null) {
                        return;
                    }
                    AnnotationList annotationList = ((UserGroup) this.current).details;
                    // Codes are unique per user: when findItem returns a field its value is
                    // overwritten, so a repeated code keeps the last value.
                    UserField existingField = annotationList.findItem(code);
                    if (existingField != null) {
                        existingField.value = value;
                        return;
                    }
                    UserField userField = new UserField();
                    userField.key = code;
                    userField.value = value;
                    annotationList.add(userField);
                    return;
                }
                return;
        }
    }

    /**
     * End tags carry the element's text. Names here are compared case-sensitively, except "item".
     */
    @Override
    public final void onElementEnd(String str, String text) {
        switch (this.kind) {
            case 0:
                // Title, description, guid, pubDate and content:encoded are stored only while an
                // Item is open.
                if (str.equals("link")) {
                    Item item = (Item) this.current;
                    if (item != null) {
                        item.link = text;
                    } else {
                        ((Channel) this.feed).copyright = text;
                    }
                } else if (str.equals("content:encoded")) {
                    Item item = (Item) this.current;
                    if (item != null) {
                        item.content = text;
                    }
                } else if (str.equals("description")) {
                    Item item = (Item) this.current;
                    if (item != null) {
                        item.description = text;
                    }
                } else if (str.equals("guid")) {
                    Item item = (Item) this.current;
                    if (item != null) {
                        item.guid = text;
                    }
                } else if (str.equals("pubDate")) {
                    Item item = (Item) this.current;
                    if (item != null) {
                        item.pubDate = text;
                    }
                } else if (str.equals("title")) {
                    Item item = (Item) this.current;
                    if (item != null) {
                        item.title = text;
                    }
                }
                // Closing the item clears current, so elements after it are not written into it.
                if (str.equalsIgnoreCase("item")) {
                    this.current = null;
                    return;
                }
                return;
            default:
                // After a user closes, details have no user to attach to until the next user start
                // tag.
                if (str.equals("user")) {
                    this.current = null;
                    return;
                }
                return;
        }
    }

    /**
     * Runs once after all elements, so it sees each item's final content and each user's full set
     * of details.
     */
    @Override
    public final void endDocument() {
        int imgStart;
        switch (this.kind) {
            case 0:
                // Items without an image take the src of the first <img> tag in their content
                Iterator itemIterator = ((Channel) this.feed).items.iterator();
                while (itemIterator.hasNext()) {
                    Item item = (Item) itemIterator.next();
                    String str = item.imageUrl;
                    if (str == null) {
                        String content = item.content;
                        // Looks only at the first "<img", matched ignoring case, and gives up if
                        // that tag has no closing '>'.
                        if (!StringUtils.isBlank(content) && (imgStart = content.toLowerCase().indexOf("<img".toLowerCase())) >= 0) {
                            int tagEnd = content.indexOf('>', imgStart);
                            if (tagEnd >= 0) {
                                String tag = tag(content, imgStart, tagEnd);
                                String srcKey = "src".toLowerCase();
                                // The attribute name is found ignoring case, but there must be no
                                // space around '=' and the value must be quoted.
                                int srcIndex = tag.toLowerCase().indexOf(srcKey + "=");
                                if (srcIndex >= 0) {
                                    // Worked example: for the tag <img SRC='a.png'>, srcIndex is 5
                                    // and quotePos is 5 + 3 + 1 = 9, which holds the quote. The
                                    // matching quote is at 15, so the trimmed value is "a.png".
                                    int quotePos = srcIndex + srcKey.length() + 1;
                                    if (quotePos < tag.length()) {
                                        char quote = tag.charAt(quotePos);
                                        if (quote == '\"' || quote == '\'') {
                                            int valueEnd = tag.indexOf(quote, quotePos + 1);
                                            if (valueEnd >= 0) {
                                                str = tag.substring(quotePos + 1, valueEnd).trim();
                                            }
                                        }
                                    }
                                }
                            }
                            // If nothing matched, str is still the null imageUrl and the item is
                            // left as it was. A blank src is also ignored.
                            if (StringUtils.isNotBlank(str)) {
                                item.imageUrl = str;
                            }
                        }
                    }
                }
                return;
            default:
                // Drop users that have neither a date nor any details
                AnnotationList annotationList = new AnnotationList();
                Iterator groupIterator = ((AnnotationList) this.feed).iterator();
                while (groupIterator.hasNext()) {
                    UserGroup userGroup = (UserGroup) groupIterator.next();
                    // A user with a date is kept even with no details, and one with details is
                    // kept even without a date.
                    Date date = userGroup.date;
                    if (date == null) {
                        AnnotationList details = userGroup.details;
                        if (details == null || details.isEmpty()) {
                            annotationList.add(userGroup);
                        }
                    }
                }
                ((AnnotationList) this.feed).removeAll(annotationList);
                return;
        }
    }

    /**
     * Returns the whole tag, from '<' through the closing '>' inclusive.
     */
    private static String tag(String content, int imgStart, int tagEnd) {
        return content.substring(imgStart, tagEnd + 1);
    }

    /**
     * Clearing items makes a reparse into the same Channel replace its items instead of appending
     * to them. In user parsing the AnnotationList is left as is, so users from an earlier parse
     * remain.
     */
    @Override
    public void startDocument() {
        switch (this.kind) {
            case 0:
                ((Channel) this.feed).items.clear();
                break;
            default:
                return;
        }
    }
}
