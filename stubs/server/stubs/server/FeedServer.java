/*
 * Stand-in for the RSS feeds that FeedRefreshWorker / FeedManager fetch (the feed URLs come from
 * the app configuration), for the web pages of their items (read for og:image when an item names
 * no picture) and for the pictures themselves. Feeds and items are in stubs/data/feeds.json.
 *
 *   GET /feeds/{feed}.xml        RSS 2.0 (content: and media: namespaces) with ETag and
 *                                Last-Modified; 304 with no body when If-None-Match matches the
 *                                ETag, or, without If-None-Match, when If-Modified-Since is not
 *                                older than Last-Modified
 *   GET /items/{feed}/{n}.html   the item's page, with <meta property="og:image" ...>
 *   GET /images/{feed}/{n}.png   the item's picture (made here: a colour block from the title);
 *                                n = "logo" gives the channel image
 *
 * publish(feed, title, body) adds an item dated now, so a test can make the feed change.
 */
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves feeds that are read from feeds.json once and then kept in memory. publish appends items
 * and handle builds each reply from the current state; both are synchronized on the server, so a
 * request never sees a half-changed item list. For a feed request the RSS is rendered first. Its
 * SHA-1 becomes the ETag and the newest item date becomes Last-Modified, so each publish changes
 * both, and If-None-Match takes precedence over If-Modified-Since when deciding on a 304. Item
 * numbers in URLs are 1-based positions in the list, while rss writes items from the last-added
 * down. Item pictures are PNGs drawn from the hash of the item title, or of the feed title for the
 * logo, rather than stored files.
 */
public final class FeedServer extends StubServer {
    private static final Pattern FEED = Pattern.compile("/feeds/([A-Za-z0-9_-]+)\\.xml");
    private static final Pattern PAGE = Pattern.compile("/items/([A-Za-z0-9_-]+)/(\\d+)\\.html");
    private static final Pattern IMAGE = Pattern.compile("/images/([A-Za-z0-9_-]+)/(\\d+|logo)\\.png");

    static final class Item {
        final String title;
        final String body;
        final Instant date;
        final String image;

        Item(String title, String body, Instant date, String image) {
            this.title = title;
            this.body = body;
            this.date = date.truncatedTo(ChronoUnit.SECONDS);
            this.image = image;
        }
    }

    static final class Feed {
        String title;
        String description;
        String language;
        final List<Item> items = new ArrayList<>();
    }

    private final Map<String, Feed> feeds = new LinkedHashMap<>();

    public FeedServer() {
        JsonObject data = readJson("feeds.json").getAsJsonObject().getAsJsonObject("feeds");
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            JsonObject f = e.getValue().getAsJsonObject();
            Feed feed = new Feed();
            feed.title = f.get("title").getAsString();
            feed.description = f.get("description").getAsString();
            feed.language = f.get("language").getAsString();
            for (JsonElement i : f.getAsJsonArray("items")) {
                JsonObject item = i.getAsJsonObject();
                feed.items.add(new Item(item.get("title").getAsString(), item.get("body").getAsString(),
                        Instant.parse(item.get("date").getAsString()), item.get("image").getAsString()));
            }
            feeds.put(e.getKey(), feed);
        }
    }

    @Override
    public String name() {
        return "feed";
    }

    /** The URL of one feed, for the app configuration. */
    public String feedUrl(String feed) {
        return baseUrl() + "feeds/" + feed + ".xml";
    }

    /** Adds an item dated now (at least one second after the newest), changing ETag and Last-Modified. */
    public synchronized void publish(String feed, String title, String body) {
        Feed f = feeds.get(feed);
        Instant now = Instant.now();
        Instant newest = lastModified(f);
        if (!now.isAfter(newest.plusSeconds(1))) {
            now = newest.plusSeconds(1);
        }
        f.items.add(new Item(title, body, now, "enclosure"));
    }

    @Override
    protected synchronized void handle(HttpExchange exchange, String path) throws IOException {
        Matcher m = FEED.matcher(path);
        if (m.matches() && feeds.containsKey(m.group(1))) {
            Feed feed = feeds.get(m.group(1));
            byte[] rss = rss(m.group(1), feed).getBytes(StandardCharsets.UTF_8);
            String etag = "\"" + sha1(rss) + "\"";
            Instant modified = lastModified(feed);
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(modified.atZone(ZoneOffset.UTC)));
            if (unchanged(exchange, etag, modified)) {
                send(exchange, 304, null, new byte[0]);
            } else {
                send(exchange, 200, "application/rss+xml; charset=utf-8", rss);
            }
            return;
        }
        m = PAGE.matcher(path);
        if (m.matches() && item(m.group(1), m.group(2)) != null) {
            Item item = item(m.group(1), m.group(2));
            String image = imageUrl(m.group(1), Integer.parseInt(m.group(2)));
            String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">\n"
                    + "<title>" + PlatformBibleServer.escape(item.title) + "</title>\n"
                    + "<meta property=\"og:title\" content=\"" + PlatformBibleServer.escape(item.title) + "\">\n"
                    + "<meta property=\"og:image\" content=\"" + image + "\">\n"
                    + "</head><body><h1>" + PlatformBibleServer.escape(item.title) + "</h1><p>"
                    + PlatformBibleServer.escape(item.body) + "</p></body></html>\n";
            sendText(exchange, 200, "text/html; charset=utf-8", html);
            return;
        }
        m = IMAGE.matcher(path);
        if (m.matches() && feeds.containsKey(m.group(1))) {
            String seed = m.group(2).equals("logo") ? feeds.get(m.group(1)).title : titleOf(m.group(1), m.group(2));
            if (seed != null) {
                send(exchange, 200, "image/png", png(seed));
                return;
            }
        }
        notFound(exchange);
    }

    private static boolean unchanged(HttpExchange exchange, String etag, Instant modified) {
        String ifNoneMatch = header(exchange, "If-None-Match");
        if (ifNoneMatch != null) {
            for (String tag : ifNoneMatch.split(",")) {
                String t = tag.trim();
                if (t.startsWith("W/")) {
                    t = t.substring(2);
                }
                if (t.equals("*") || t.equals(etag)) {
                    return true;
                }
            }
            return false;
        }
        String ifModifiedSince = header(exchange, "If-Modified-Since");
        if (ifModifiedSince != null) {
            try {
                Instant since = ZonedDateTime.parse(ifModifiedSince.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
                return !modified.isAfter(since);
            } catch (DateTimeParseException ignored) {
                return false;
            }
        }
        return false;
    }

    private static Instant lastModified(Feed feed) {
        Instant newest = Instant.EPOCH;
        for (Item item : feed.items) {
            if (item.date.isAfter(newest)) {
                newest = item.date;
            }
        }
        return newest;
    }

    private Item item(String feed, String number) {
        Feed f = feeds.get(feed);
        int n = Integer.parseInt(number);
        return f == null || n < 1 || n > f.items.size() ? null : f.items.get(n - 1);
    }

    private String titleOf(String feed, String number) {
        Item item = item(feed, number);
        return item == null ? null : item.title;
    }

    private String imageUrl(String feed, int n) {
        return baseUrl() + "images/" + feed + "/" + n + ".png";
    }

    /** The feed as RSS 2.0, newest item first. */
    private String rss(String name, Feed feed) {
        DateTimeFormatter rfc822 = DateTimeFormatter.RFC_1123_DATE_TIME;
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
          .append("<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\" xmlns:media=\"http://search.yahoo.com/mrss/\">\n")
          .append("<channel>\n")
          .append("<title>").append(xml(feed.title)).append("</title>\n")
          .append("<link>").append(baseUrl()).append("items/").append(name).append("/</link>\n")
          .append("<description>").append(xml(feed.description)).append("</description>\n")
          .append("<language>").append(feed.language).append("</language>\n")
          .append("<lastBuildDate>").append(rfc822.format(lastModified(feed).atZone(ZoneOffset.UTC))).append("</lastBuildDate>\n")
          .append("<image><url>").append(baseUrl()).append("images/").append(name).append("/logo.png</url><title>")
          .append(xml(feed.title)).append("</title><link>").append(baseUrl()).append("</link></image>\n");
        for (int n = feed.items.size(); n >= 1; n--) {
            Item item = feed.items.get(n - 1);
            String page = baseUrl() + "items/" + name + "/" + n + ".html";
            String image = imageUrl(name, n);
            String content = "<p>" + PlatformBibleServer.escape(item.body) + "</p>";
            if (item.image.equals("content")) {
                content = "<p><img src=\"" + image + "\" alt=\"\"></p>" + content;
            }
            sb.append("<item>\n")
              .append("<title>").append(xml(item.title)).append("</title>\n")
              .append("<link>").append(page).append("</link>\n")
              .append("<guid isPermaLink=\"false\">").append(name).append('-').append(n).append("</guid>\n")
              .append("<pubDate>").append(rfc822.format(item.date.atZone(ZoneOffset.UTC))).append("</pubDate>\n")
              .append("<description>").append(xml(item.body)).append("</description>\n")
              .append("<content:encoded><![CDATA[").append(content).append("]]></content:encoded>\n");
            if (item.image.equals("enclosure")) {
                sb.append("<enclosure url=\"").append(image).append("\" type=\"image/png\" length=\"")
                  .append(png(item.title).length).append("\"/>\n");
            } else if (item.image.equals("thumbnail")) {
                sb.append("<media:thumbnail url=\"").append(image).append("\" width=\"96\" height=\"64\"/>\n");
            }
            sb.append("</item>\n");
        }
        sb.append("</channel>\n</rss>\n");
        return sb.toString();
    }

    private static String xml(String s) {
        return PlatformBibleServer.escape(s).replace("'", "&apos;");
    }

    /** A 96x64 PNG whose colours come from the text. */
    static byte[] png(String seed) {
        System.setProperty("java.awt.headless", "true");
        int h = seed.hashCode();
        BufferedImage image = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(h & 0xFFFFFF));
        g.fillRect(0, 0, 96, 64);
        g.setColor(new Color(~h & 0xFFFFFF));
        g.fillOval(24, 8, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
