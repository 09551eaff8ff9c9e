/*
 * Builds a sidebar content entry from raw marker text. Its text fields start empty, its type is
 * set to "esb" and it gets a FontFaceList named "Sidebar". The input is searched for a \cat ...
 * \cat* marker and the text inside it is captured.
 */
package app.reader2;

import app.fonts.FontFaceList;
import app.util3.StringUtils;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SidebarBlock extends ContentEntry {

    public final FontFaceList sidebar;
    public String content2;

    public SidebarBlock(String str) {

        // constructor
        content = "";
        title = "";
        type = "esb";
        sidebar = new FontFaceList();
        sidebar.name = "Sidebar";
        content2 = "";

        Pattern pattern = Pattern.compile("\\\\cat (.*?)\\\\cat\\*");
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            String category = matcher.group(1);
            StringUtils.isNotBlank(category);
        }
    }

}
