package app.popup;

import java.util.ArrayList;

/** Data holder for popup content. */
public final class SectionInfo {
    /**
     * Raw list: element types are not checked, so readers must cast.
     */
    public ArrayList items;
    public String subtitle;
    public String title;
    public String footer;
}
