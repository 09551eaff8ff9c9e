package app.time;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util3.StringUtils;

/**
 * A time of day read from "HH:MM" text. Only the first "dd:dd" match counts, clamped to 23:59;
 * text without one gives 00:00.
 */
public final class Dimensions {
    public int hour;
    public int minute;

    public Dimensions(String text) {
        if (StringUtils.isNotBlank(text)) {
            Matcher matcher = Pattern.compile("(\\d\\d):(\\d\\d)").matcher(text);
            if (matcher.find()) {
                this.hour = Math.min(StringUtils.parseDigitsInt(matcher.group(1)), 23);
                this.minute = Math.min(StringUtils.parseDigitsInt(matcher.group(2)), 59);
            }
        }
    }
}
