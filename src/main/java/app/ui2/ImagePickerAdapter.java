/*
 * Feeds a RecyclerView of background choices. Position 0 is a gallery button tinted with the
 * preset's text colour, and each later position shows the asset bitmap of items[position - 1]. The
 * ImagePickerHolder built here handles taps and updates selectedPosition. It uses the recyclerView
 * stored on attach to find and un-highlight the previous row. Binding paints the highlight from
 * selectedPosition.
 */
package app.ui2;

import app.reader.ReaderCallbacks;
import app.reader2.ReaderSession;
import app.captions.RecordList;
import app.captions.ReadingState;
import app.network.AppUtils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bririvan.zh.tov.bible.R;

public final class ImagePickerAdapter
        extends RecyclerView.Adapter {

    public final Context context;
    public final ReaderSession book;
    public final RecordList items;

    /**
     * Taps are ignored while this is null.
     */
    public ReaderCallbacks listener;
    /**
     * -1 means no selection, and binding then leaves every background untouched.
     */
    public int selectedPosition = -1;
    public int highlightColor = Color.BLACK;
    public RecyclerView recyclerView;

    public ImagePickerAdapter(
            FragmentActivity context,
            ReaderSession book,
            RecordList items) {

        this.context = context;
        this.book = book;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // One extra row for the gallery button, so row i shows items.get(i - 1).
        return 1 + items.size();
    }

    @Override
    public void onAttachedToRecyclerView(
            @NonNull RecyclerView recyclerView) {

        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(
            @NonNull RecyclerView.ViewHolder holder,
            int i) {

        ImageView imageView = ((ImagePickerHolder)holder).imageView;
        final Context context = this.context;

        if (i == 0) {
            Drawable drawable = ResourcesCompat
                    .getDrawable(context.getResources(),
                            R.drawable.btn_stock_image_selector, null);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            // The tint is the preset's TextColor. If that cannot be parsed, it falls back to dark
            // gray.
            imageView.setColorFilter(
                    AppUtils.parseColorOrDefault(
                            Color.DKGRAY,
                            book.readerSettings.fontRegistry.getString("TextColor", book.readerSettings.getPresetName())));
            imageView.setImageDrawable(drawable);
        } else {
            ReadingState state = (ReadingState) items.get(i - 1);
            String assetPath = state.path;

            AssetManager assets = context.getAssets();
            Bitmap bitmap = AppUtils.loadAssetBitmap(assets, assetPath);
            // The scale type and filter are reset only when a bitmap loads, because recycled views
            // may still carry the gallery button's CENTER scale and tint.
            if (bitmap != null) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.clearColorFilter();
                imageView.setImageBitmap(bitmap);
            }
        }

        if (selectedPosition >= 0) {
            if (i == selectedPosition)
                imageView.setBackgroundColor(highlightColor);
            else
                imageView.setBackground(null);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(
            @NonNull ViewGroup viewGroup,
            int i) {

        final Context context = this.context;
        ImageView image = new ImageView(context);

        // Full width and wrapped height, combined with adjustViewBounds, size each row to its
        // image's aspect ratio.
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
        image.setLayoutParams(params);
        // The 2dp padding leaves a frame where the highlight background shows around the image.
        int padding = AppUtils.dpToPx(context, 2);
        image.setPadding(padding, padding, padding, padding);
        image.setAdjustViewBounds(true);
        return new ImagePickerHolder(this, image);
    }

}
