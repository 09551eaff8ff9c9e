/*
 * One content item of a Section. Section's scans treat type "v" as a verse whose value is its
 * number, and "c" as a chapter marker. appendContent adds new text after existing non-blank
 * content, joined by one space; blank existing content is replaced.
 */
package app.reader2;

import app.feed.TextFormat;
import app.util3.StringUtils;

public class ContentEntry {
    public String type;
    public String value;
    public String content;
    public String title;
    public String label;
    public int number;
    public ContentEntry(String type, String value, String content) {
        super();
        this.type = type;
        this.value = value;
        this.content = content;
    }

    public ContentEntry() {
        super();
    }

    public final void appendContent(String text) {
        if(StringUtils.isNotBlank(this.content)) {
            this.content = TextFormat.concat(this.content, " ", text);
            return;
        }

        this.content = text;
    }
}
