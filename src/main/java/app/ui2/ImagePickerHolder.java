/*
 * Handles a tap on one picker row. It clears the previous highlight, stores and highlights the new
 * position, and resets the caption fragment's userImageLoaded flag. Position 0 opens the system
 * photo picker when available; otherwise, below Android 13, it asks for storage permission and
 * starts an ACTION_GET_CONTENT chooser for JPEG or PNG under request code 2000. Any other position
 * applies the built-in asset from items[position - 1] to the caption style, marks the fragment
 * modified and re-renders the preview.
 */
package app.ui2;

import app.captions.CaptionStyle;
import app.captions.ReadingState;
import app.captions.StorageLocation2;
import app.permissions.BooleanHolder;
import app.reader.ReaderCallbacks;
import app.reader.TextOnImageFragment;
import app.util3.Permission;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.RecyclerView;

public final class ImagePickerHolder
        extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    public final ImagePickerAdapter adapter;
    public final ImageView imageView;

    public ImagePickerHolder(ImagePickerAdapter adapter, ImageView imageView) {
        super(imageView);
        this.adapter = adapter;
        this.imageView = imageView;
        // The holder is its own click listener, so each row view routes taps back to this holder.
        imageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        ImagePickerAdapter adaptor = this.adapter;
        if (adaptor.listener == null) return;

        //unhilight old position if any
        if (adaptor.selectedPosition >= 0) {
            RecyclerView p = adaptor.recyclerView;
            // A visible old row is cleared directly. An off-screen one is rebound through
            // notifyItemChanged, so onBindViewHolder clears it when it reappears.
            ImagePickerHolder old = (ImagePickerHolder) p.findViewHolderForAdapterPosition(adaptor.selectedPosition);
            if (old != null) {
                old.imageView.setBackground(null);
            } else {
                adaptor.notifyItemChanged((adaptor.selectedPosition));
            }
        }

        //update to this position and hilight it if not the default (keep)
        adaptor.selectedPosition = getAdapterPosition();
        if (adaptor.selectedPosition > 0) {
            view.setBackgroundColor(adaptor.highlightColor);
        }

        //call the listener's command
        ReaderCallbacks reader = adaptor.listener;
        int which = adaptor.selectedPosition;
        TextOnImageFragment captions = reader.reader;
        // Reset before both branches, so a previously loaded user image no longer counts once
        // another choice is made.
        captions.userImageLoaded = false;

        //load the appropriate background
        if (which == 0) {
            // the gallery selector option
            // fetch the background from the local gallery
            // using android's built-in photo picker
            final Context context = captions.getContext();
            if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(context)) {
                PickVisualMediaRequest request =
                        new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                .build();
                captions.photoPickerLauncher.launch(request);
            } else {
                //if the photo picker is not available, fallback to the external image load dialog
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    BooleanHolder permission = captions.createProgressDialog();

                    boolean granted;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        // Below Android 11 storage permission is requested. Android 11 and 12
                        // proceed without asking. The chooser opens only when the result is true.
                        granted = permission.ensurePermission(Permission.WRITE_EXTERNAL_STORAGE, 210);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        granted = permission.ensurePermission(Permission.READ_MEDIA_IMAGES, 210);
                    } else {
                        granted = true;
                    }

                    if (granted) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");

                        String jpeg = "image/jpeg";
                        String png = "image/png";
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{jpeg, png});

                        ComponentActivity activity = captions.getActivity();
                        // The result comes back through the activity under code 2000. A fragment
                        // with no activity launches nothing.
                        if (activity != null) {
                            activity.startActivityForResult(intent, 2000);
                        }
                    }
                }
            }
        } else {
            ReadingState state = (ReadingState) captions.imageAdapter.items.get(which - 1);
            CaptionStyle style = captions.style;
            StorageLocation2 location = StorageLocation2.ASSETS;
            String filename = state.path;

            // The asset path is stored in style.fontFamily, with source set to ASSETS.
            style.source = location;
            style.fontFamily = filename;

            captions.applyReadingState(state);
            // These flags are set before renderPreview, so the preview is drawn with the change
            // already marked.
            captions.backgroundChanged = true;
            captions.setModified(true);
            captions.renderPreview();
        }

    }
}
