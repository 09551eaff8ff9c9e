/*
 * Holds the views of one font row and handles its clicks. A click clears the previous row's check,
 * shows this row's check, stores this position in the adapter and passes the row's font name to
 * selectionListener. It acts only when a listener is set.
 */
package app.ui5;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

public final class FontViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public final FontListAdapter adapter;
    public final ImageView iconView;
    public final FontPreviewView fontView;

    public FontViewHolder(FontListAdapter adapter, LinearLayout itemView, ImageView iconView, FontPreviewView fontView) {
        super(itemView);
        this.adapter = adapter;
        this.iconView = iconView;
        this.fontView = fontView;
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (adapter.selectionListener != null) {
            // deselect
            FontViewHolder holder = (FontViewHolder) adapter.recyclerView.findViewHolderForAdapterPosition(adapter.selectedPosition);
            if (holder != null) {
                holder.iconView.setImageDrawable(null);
            }
            // select
            adapter.updateCheckIcon(iconView, true);
            adapter.selectedPosition = getBindingAdapterPosition();
            String font = adapter.fonts.get(adapter.selectedPosition);
            adapter.selectionListener.onFontSelected(font);
        }
    }
}
