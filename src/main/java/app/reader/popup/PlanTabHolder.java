package app.reader.popup;

import android.widget.LinearLayout;

import app.ui5.ObservableScrollView;

import java.util.ArrayList;
import java.util.HashMap;

/** Holds one section of the popup.
 *
 */
public final class PlanTabHolder {
    
    /**
     * Starts at 0 and is assigned after construction.
     */
    public int index;
    public final String title;
    public final ObservableScrollView scrollView;
    public final LinearLayout container;
    /**
     * items and cache start empty and belong to this section alone.
     */
    public final ArrayList items;
    public final HashMap cache;
    /**
     * Starts at 0 for a new section.
     */
    public int scrollX;
    /**
     * Size in pixels the section's content needs, set when its buttons are built.
     */
    public int width;
    public int height;

    public PlanTabHolder(String title, ObservableScrollView scrollView, LinearLayout container) {
        this.scrollX = 0;
        this.index = 0;
        this.title = title;
        this.scrollView = scrollView;
        this.container = container;
        this.items = new ArrayList();
        this.cache = new HashMap();
    }
    
}
