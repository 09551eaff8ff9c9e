/*
 * Builds the rows of a picker list from ListItem objects using the platform's two-line layout.
 * Recycled rows are reused, and only freshly inflated rows get their pressed-state background. The
 * mode is kept but does not change how a row is drawn here.
 */
package app.books.export;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List adapter of the language and Bible picker: each ListItem shows its title over its subtitle.
 * mode 0 lists languages and mode 1 Bibles; the title takes textColor, the subtitle the same colour
 * at 60% alpha, and a pressed row the selection background.
 */
public final class Answer extends BaseAdapter {
    public final Context context;
    public final List items;
    public final int selectionBackground;
    public final int mode;
    public final int textColor;

    public Answer(Context context, List items, int selectionBackground, int mode, int textColor) {
        this.context = context;
        this.items = items;
        this.selectionBackground = selectionBackground;
        this.mode = mode;
        this.textColor = textColor;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has its background, so only a new row needs one.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(this.context).inflate(android.R.layout.simple_list_item_2, parent, false);
            android.graphics.drawable.StateListDrawable background = new android.graphics.drawable.StateListDrawable();
            // Only the pressed state has a drawable, so rows in any other state draw no
            // background.
            background.addState(new int[]{android.R.attr.state_pressed}, new android.graphics.drawable.ColorDrawable(this.selectionBackground));
            row.setBackground(background);
        }
        // Every element of items must be a ListItem, or this cast fails.
        ListItem item = (ListItem) this.items.get(position);
        TextView title = row.findViewById(android.R.id.text1);
        TextView subtitle = row.findViewById(android.R.id.text2);
        title.setText(item.title);
        title.setTextColor(this.textColor);
        subtitle.setText(item.subtitle);
        // Keeps the colour and scales its alpha by 0.6 with rounding. For example, an opaque
        // colour with alpha 255 gives 153, and alpha 128 gives round(76.8) = 77.
        subtitle.setTextColor(Color.argb(Math.round(0.6F * Color.alpha(this.textColor)), Color.red(this.textColor), Color.green(this.textColor), Color.blue(this.textColor)));
        return row;
    }
}
