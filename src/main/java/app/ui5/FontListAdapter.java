/*
 * Lists font families in a RecyclerView, one row per name, each with a check icon and a
 * FontPreviewView that draws the name in its own font. The adapter owns the list and the selected
 * position. FontViewHolder reads and updates both when a row is clicked, then reports the chosen
 * name to selectionListener. Rows are built in code, not inflated.
 */
package app.ui5;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.main.OrderingComparator;
import app.network.AppUtils;
import app.reader2.ReaderSession;
import app.settings.SettingsProvider;

public final class FontListAdapter extends RecyclerView.Adapter {
    public final Context context;
    public final RecyclerView recyclerView;
    public final SettingsProvider appDefinition;
    /**
     * Starts at 0, so the first row shows the check until another row is clicked.
     */
    public int selectedPosition = 0;
    public int iconColor = Color.BLACK;
    /**
     * Applied only when a row is created, so rows that already exist keep their earlier colour.
     */
    public int textColor = Color.BLACK;
    public List<String> fonts;
    /**
     * Null by default; row clicks do nothing until it is set.
     */
    public FontSelectionListener selectionListener;

    public FontListAdapter(RecyclerView recyclerView, FragmentActivity context, SettingsProvider appDefinition,
                       ArrayList<String> fonts) {
        this.recyclerView = recyclerView;
        this.context = context;
        this.appDefinition = appDefinition;
        this.fonts = fonts;
        // A null or empty list is replaced by every family from the session's speech settings,
        // then sorted; appDefinition must be a ReaderSession here or the cast throws.
        if (fonts == null || fonts.isEmpty()) {
            this.fonts = ((ReaderSession) appDefinition).readerSettings.speechSettings.listFamilies();
            Collections.sort(this.fonts, new OrderingComparator(1, this));
        }
    }
    @Override
    public int getItemCount() {
        return fonts.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FontViewHolder viewHolder = (FontViewHolder) holder;
        viewHolder.fontView.setFontName(fonts.get(position));
        // Selection is decided by position on each bind, so a recycled row never keeps a stale
        // check.
        updateCheckIcon(viewHolder.iconView, position == selectedPosition);
    }

    public void updateCheckIcon(ImageView checkIconView, boolean selected) {
        // Update the check icon based on the selected state
        if (selected) {
            // The drawable is tinted with iconColor at bind time; an unselected row shows no
            // drawable at all.
            checkIconView.setImageDrawable(AppUtils.tintDrawable(ResourcesCompat.getDrawable(context.getResources(), 2131230981, null), iconColor));
        } else {
            checkIconView.setImageDrawable(null);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout itemView = new LinearLayout(context);
        // Each row is 48 dp tall, with 20 dp left and 16 dp right padding; the 24 dp icon comes
        // first and the preview takes all remaining width through width 0 and weight 1.
        itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                AppUtils.dpToPx(context,48)));
        itemView.setPadding(AppUtils.dpToPx(context,20), 0, AppUtils.dpToPx(context,16), 0);
        itemView.setOrientation(LinearLayout.HORIZONTAL);

        ImageView checkIconView = new ImageView(context);
        checkIconView.setLayoutParams(new LinearLayout.LayoutParams(
                AppUtils.dpToPx(context,24), LinearLayout.LayoutParams.MATCH_PARENT));
        itemView.addView(checkIconView);

        FontPreviewView fontView = new FontPreviewView(context);
        // Set the appDefinition of the FontPreviewView
        fontView.setAppDefinition(appDefinition);
        fontView.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        fontView.setAdjustViewBounds(true);
        fontView.setTextColor(textColor);
        itemView.addView(fontView);

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        itemView.setBackgroundResource(outValue.resourceId);

        FontViewHolder vh = new FontViewHolder(this, itemView, checkIconView, fontView);
        return vh;
    }
}
