/*
 * Shows a feed in a WebView, either as a list of all its items or as a reader view of a single
 * item. onWebViewReady reads the feed id and item index from the fragment arguments and sets feed
 * and currentItem. It then renders the matching mode and, in list mode, starts a fetch when a
 * network is available. Both renderers build a complete HTML page through the FeedRenderer held by
 * a feed loader from the page cache, then replace the WebView content with it. Link taps come back
 * through onPageLoaded, which maps "F-n" links to items, "FEED-website" to the current item's
 * link, and anything else to openUrl.
 */
package app.feed;

import app.ui.NavigationListener;
import app.ui.WebPageFragment;

import android.app.Activity;
import android.content.Context;
import android.os.BaseBundle;
import android.util.Log;

import app.feed2.Channel;
import app.feed2.Item;
import app.menu.MenuItemType;
import app.notes.FeedRenderer;
import app.ui4.FileManager;
import app.util3.HtmlSanitizer;
import app.util3.StringUtils;

import com.bririvan.zh.tov.bible.AppApplication;

import java.util.Locale;

import org.renvaren.app.android.common.components.CustomisedWebView;

public class FeedFragment extends WebPageFragment {

    /**
     * feed and currentItem are the fragment's display state. A non-null currentItem selects reader
     * mode. A null feed means nothing is rendered.
     */
    public Channel feed;
    public Item currentItem;

    @Override
    public final void onBarStyleApplied() {
        // Set the background explicitly on the content root, wrapper, and WebView.
        if (getView() != null) getView().setBackgroundColor(getBackgroundColor());
        if (container != null) container.setBackgroundColor(getBackgroundColor());
        if (hasWebView()) webView.setBackgroundColor(getBackgroundColor());
        applyBarColors();

        if (feed != null && currentItem != null) {
            // In reader mode: re-render the current feed item
            renderFeedItem();
        } else if (feed != null && !feed.items.isEmpty()) {
            // In list mode: re-render the feed list
            renderFeedList(feed);
        }
    }

    @Override
    public final void onWebViewReady() {
        BaseBundle args = getArguments();
        if (args != null) {
            String feedId = args.getString("id");
            feed = getAppStore().feeds.findByValue(feedId);

            // Bundle.getInt returns 0 when "item-index" is missing. So if only an id is passed and
            // the feed already holds items, the first item (items.get(0)) opens in reader mode.
            int itemIndex = args.getInt("item-index");
            // The bounds check leaves currentItem unchanged for an index such as -1 or
            // items.size(). The fragment then shows the list.
            if (feed != null && itemIndex >= 0 && itemIndex < feed.items.size()) {
                currentItem = (Item) feed.items.get(itemIndex);
            }
        }

        if (feed != null) {
            populateBottomBar(MenuItemType.FEED, feed.title);

            if (currentItem != null) {
                // Reader mode: show specific item directly
                renderFeedItem();
            } else {
                // List mode: show feed items list
                FeedManager feedManager = getPageCache().createFeedLoader();
                // An empty feed goes through loadFeedIfEmpty, which loads it and then renders it.
                // Otherwise the items already in memory are rendered straight away.
                if (feed.items.isEmpty()) {
                    loadFeedIfEmpty(feed);
                } else {
                    renderFeedList(feed);
                }

                // The network fetch runs only when a connection is available. Its outcome is
                // reported to a FeedFragmentListener built with 0 and this fragment.
                if (FileManager.isNetworkAvailable(getContext())) {
                    FeedFragmentListener listener = new FeedFragmentListener(0, this);
                    feedManager.fetchFeed(feed, listener);
                }
            }
        }
    }

    /**
     * Load a feed if not already loaded.
     */
    public final void loadFeedIfEmpty(Channel theFeed) {
        if (theFeed.items.isEmpty()) {
            FeedManager feedManager = getPageCache().createFeedLoader();
            feedManager.loadFeed(theFeed);
        } else {
            Log.i("AB-FeedFragment", "Using feed already loaded");
        }
        renderFeedList(theFeed);
    }

    /**
     * Render list of feed items to WebView.
     */
    public final void renderFeedList(Channel theFeed) {
        // Every render takes the renderer from a newly created loader. The feed's image list is
        // assigned to renderer.source before begin() and renderPage run.
        FeedManager feedManager = getPageCache().createFeedLoader();
        FeedRenderer renderer = feedManager.listener;
        renderer.source = feedManager.listFeedImages(theFeed);
        renderer.begin();
        renderer.renderPage(theFeed);
        renderer.openBody("feed");
        renderer.writeLine("<div id=\"feed-container\">");
        // Item ids start at 1, so the third item is written as "F-3". onPageLoaded subtracts 1 and
        // maps it back to items.get(2).
        int index = 1;
        for (Object itemObj : theFeed.items) {
            Item item = (Item) itemObj;
            renderer.writeLine("");
            renderer.renderFeedItem(renderer.output, item, "F-" + (index++));
        }
        renderer.writeLine("</div>");
        renderer.writeLine("<script>");
        renderer.writeScript(theFeed);
        renderer.writeLine("</script>");
        renderer.closeBody();
        renderer.closeHtml();
        String html = renderer.output.toString();

        // If the WebView is gone, the HTML is still built but is not shown.
        CustomisedWebView view = this.webView;
        if (view != null) {
            view.clear();
            view.loadHtml(html);
        }
    }


    // ================================================================
    // Rendering
    // ================================================================

    /**
     * Render feed item content to WebView.
     */
    public final void renderFeedItem() {
        // Reader mode reads fields of both feed and currentItem, so both must be set before this
        // is called.
        FeedManager feedManager = getPageCache().createFeedLoader();
        Channel theFeed = feed;
        Item item = currentItem;
        FeedRenderer renderer = feedManager.listener;
        renderer.source = feedManager.listFeedImages(theFeed);
        renderer.begin();
        renderer.renderPage(theFeed);

        String imagePath = renderer.resolveImagePath(item);

        renderer.openBody("feed");
        renderer.writeLine("<div id=\"feed-container\">");
        renderer.writeLine("");

        // The header image block is written only for a non-blank path. The path is HTML-escaped
        // because it is placed inside a quoted src attribute.
        if (StringUtils.isNotBlank(imagePath)) {
            renderer.writeLine("  <div class=\"feed-image-block\">");
            renderer.writeLine("     <img class=\"feed-image\" src=\"" + HtmlSanitizer.escapeHtml(imagePath) + "\">");
            renderer.writeLine("  </div>");
        }

        if (StringUtils.isNotBlank(item.title)) {
            // Unescaping first keeps entities already in the title from being encoded twice, e.g.
            // "&amp;" stays "&amp;" instead of becoming "&amp;amp;".
            String title = HtmlSanitizer.escapeHtml(HtmlSanitizer.unescapeHtml(item.title));
            renderer.writeLine("  <div class=\"feed-title\">" + title + "</div>");
        }

        if (StringUtils.isNotBlank(item.content)) {
            // Content is sanitized first. Then the header image is removed from the body, and
            // finally the remaining iframe and img tags go through sanitizeNamedTags.
            String content = HtmlSanitizer.sanitize(item.content);

            // Remove <img> tag whose src file name matches item.imageUrl
            if (StringUtils.isNotBlank(item.imageUrl)) {
                // The loop below walks the file name by code point. The img scan only runs if at
                // least one character is not whitespace, so a blank file name removes nothing.
                String filename = StringUtils.getFileName(item.imageUrl);
                if (content != null && !content.isEmpty() && filename != null) {
                    boolean hasNonWhitespace = false;
                    for (int ci = 0; ci < filename.length(); ) {
                        int cp = filename.codePointAt(ci);
                        if (!Character.isWhitespace(cp)) { hasNonWhitespace = true; break; }
                        ci += Character.charCount(cp);
                    }
                    if (hasNonWhitespace) {
                        String lowerFilename = filename.toLowerCase(Locale.ROOT);
                        String tag = "img";
                        String attrName = "src";
                        // The scan copies content into touched piece by piece. Text between tags
                        // and every tag that is not an img pass through unchanged. Only img tags
                        // whose src file name matches can be left out.
                        StringBuilder touched = new StringBuilder(content.length());
                        int index = 0;
                        int len = content.length();
                        while (index < len) {
                            // With no further '<', the rest of the content is copied and scanning
                            // ends.
                            int open = content.indexOf('<', index);
                            if (open < 0) {
                                touched.append(content, index, len);
                                break;
                            }
                            touched.append(content, index, open);
                            int p = open + 1;
                            // Only the three characters after '<' are compared, ignoring case, so
                            // any tag name starting with "img" is examined. Any other '<' is
                            // copied on its own, and scanning resumes at the next character.
                            if (p >= len || !content.regionMatches(true, p, tag, 0, tag.length())) {
                                touched.append('<');
                                index = open + 1;
                                continue;
                            }
                            // end is used as the index of the tag's last character. A negative
                            // result copies the rest of the content unchanged and stops the scan.
                            int end = HtmlSanitizer.findTagEnd(open, content);
                            if (end < 0) {
                                touched.append(content.substring(open));
                                break;
                            }
                            String tagHtml = content.substring(open, end + 1);
                            String lowerTagHtml = tagHtml.toLowerCase(Locale.ROOT);
                            String lowerAttr = attrName.toLowerCase(Locale.ROOT);
                            String src = null;
                            int si = 0;
                            // Looks for "src" as a whole attribute name. In "data-src" the
                            // preceding '-' causes a skip. In "srcset" no '=' follows "src", so
                            // that match is skipped too.
                            while (true) {
                                int k = lowerTagHtml.indexOf(lowerAttr, si);
                                if (k < 0) break;
                                if (k > 0) {
                                    char before = lowerTagHtml.charAt(k - 1);
                                    if (Character.isLetterOrDigit(before) || before == '-' || before == '_') {
                                        si = k + lowerAttr.length();
                                        continue;
                                    }
                                }
                                int q = k + lowerAttr.length();
                                while (q < tagHtml.length() && Character.isWhitespace(tagHtml.charAt(q))) q++;
                                if (q >= tagHtml.length() || tagHtml.charAt(q) != '=') {
                                    si = k + lowerAttr.length();
                                    continue;
                                }
                                q++;
                                while (q < tagHtml.length() && Character.isWhitespace(tagHtml.charAt(q))) q++;
                                if (q >= tagHtml.length()) break;
                                // A quoted value runs to the matching quote. An unquoted value
                                // ends at whitespace or '>'. An unterminated quote leaves src
                                // null, and the tag is kept.
                                char quote = tagHtml.charAt(q);
                                if (quote == '"' || quote == '\'') {
                                    int vs = q + 1;
                                    int ve = tagHtml.indexOf(quote, vs);
                                    if (ve < 0) break;
                                    src = tagHtml.substring(vs, ve);
                                } else {
                                    int ve = q;
                                    while (ve < tagHtml.length()) {
                                        char ch = tagHtml.charAt(ve);
                                        if (Character.isWhitespace(ch) || ch == '>') break;
                                        ve++;
                                    }
                                    src = tagHtml.substring(q, ve);
                                }
                                // Only the first well-formed src attribute in a tag is considered.
                                break;
                            }
                            if (src != null) {
                                // The query and fragment are cut off, and then only the part after
                                // the last '/' is compared, ignoring case. For example, src
                                // "/media/Photo.JPG?w=300#top" becomes "Photo.JPG", which matches
                                // the file name "photo.jpg", so the tag is dropped.
                                int qi = src.indexOf('?');
                                if (qi >= 0) src = src.substring(0, qi);
                                int hi = src.indexOf('#');
                                if (hi >= 0) src = src.substring(0, hi);
                                int slash = src.lastIndexOf('/');
                                String base = slash >= 0 ? src.substring(slash + 1) : src;
                                if (base.toLowerCase(Locale.ROOT).equals(lowerFilename)) {
                                    // Scanning continues after a dropped tag, so every matching
                                    // img in the content is removed, not just the first.
                                    index = end + 1;
                                    continue; // drop this <img>
                                }
                            }
                            touched.append(tagHtml);
                            index = end + 1;
                        }
                        content = touched.toString();
                    }
                }
            }

            content = HtmlSanitizer.sanitizeNamedTags(content, "iframe");
            content = HtmlSanitizer.sanitizeNamedTags(content, "img");

            renderer.writeLine("  <div class=\"feed-content\">" + content + "</div>");
        }

        // The button is written with the id "FEED-website", which onPageLoaded maps back to
        // currentItem.link.
        String websiteText = renderer.renderBlock("feed-button", "FEED-website", renderer.translate2("Button_Visit_Website"));
        renderer.writeLine(websiteText);

        renderer.writeLine("</div>");
        renderer.writeLine("<script>");
        renderer.writeScript(theFeed);
        renderer.writeLine("</script>");
        renderer.closeBody();
        renderer.closeHtml();
        String html = renderer.output.toString();

        CustomisedWebView view = this.webView;
        if (view != null) {
            view.clear();
            view.loadHtml(html);
        }
    }

    // ================================================================
    // Navigation (WebView)
    // ================================================================

    @Override
    public final void onPageLoaded(String page) {
        // Decides from the last path segment of the loaded page whether it is an item link, the
        // website button, or an outside page.
        String fileName = StringUtils.lastPathSegment(page);
        if (fileName.startsWith("F-")) {

            // Extract item index (1-based in document)
            int index = Integer.parseInt(fileName.substring(2));

            // feed is dereferenced without a null check, so this branch relies on a feed having
            // been rendered first.
            if (index <= feed.items.size()) {
                currentItem = (Item) feed.items.get(index - 1);
                // Items with content open in reader mode and are recorded in the page history.
                // Items without content go straight to their link.
                if (StringUtils.isNotBlank(currentItem.content)) {
                    // Record the feed screen (9) and the item in the page history
                    AppApplication application = getAppApplication();
                    (application != null ? application.eventBus : null).push(9, currentItem.guid);

                    // Show the item inside the WebView
                    renderFeedItem();
                } else {
                    // No inline content: open the item's link
                    openUrl(currentItem.link);
                }
            }
        } else if (fileName.equals("FEED-website")) {
            // Open the item's link
            openUrl(currentItem.link);
        } else {
            openUrl(page);
        }
    }

    @Override
    public final void onAttach(Context context) {
        // The host must implement NavigationListener. If it does not, the failed cast is rethrown
        // as a ClassCastException whose message names the activity. A context that is not an
        // Activity skips the check.
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                navigationListener = (NavigationListener) activity;
            } catch (ClassCastException unused) {
                throw new ClassCastException(TextFormat.concat(activity, " must implement OnBottomNavigationMenuListener"));
            }
        }
    }

    @Override
    public final int getExtraBottomPadding() {
        return 9;
    }
}
