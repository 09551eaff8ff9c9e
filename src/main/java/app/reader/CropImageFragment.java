/*
 * Shows an image decoded from the file path in the "filename" argument and lets the user position
 * a square crop box over it. On first use, drawOverlay decodes the file, shrinks it to at most
 * 1080px wide and centers the box. It then paints a copy of the image with the area outside the
 * box darkened and a white border around it. The gesture listeners created in onCreateView move
 * the crop fields and call drawOverlay again. Crop coordinates are in pixels of the displayed
 * bitmap, which is the scaled one when it exists.
 */
package app.reader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.GestureDetectorCompat;

public class CropImageFragment extends BaseReaderFragment {
    public GestureDetectorCompat gestureDetector;
    public ScaleGestureDetector scaleDetector;
    public Bitmap sourceBitmap;
    public Bitmap scaledBitmap;
    public Bitmap overlayBitmap;
    public String fileName;
    public ImageView imageView;
    /**
     * Starting crop box, replaced by computeCropRect once the file is decoded.
     */
    public int cropLeft = 0;
    public int cropTop = 0;
    public int cropWidth = 600;
    public int cropHeight = 600;
    /**
     * While true, the type-0 scroll handler ignores drags.
     */
    public boolean busy = false;

    public final void loadScaledBitmap() {
        Bitmap bitmap = this.sourceBitmap;
        // Only wider images are scaled; otherwise scaledBitmap stays null and callers fall back to
        // sourceBitmap. Multiplying before dividing keeps the aspect ratio, so 4000x3000 becomes
        // 1080x810.
        if (bitmap != null && bitmap.getWidth() > 1080) {
            int height = (this.sourceBitmap.getHeight() * 1080) / this.sourceBitmap.getWidth();
            this.scaledBitmap = Bitmap.createScaledBitmap(this.sourceBitmap, 1080, height, false);
        }
    }

    public final void computeCropRect(Bitmap bitmap) {
        if (bitmap != null) {
            // The square side is 90% of the shorter edge, and the box is centered. For 1080x810
            // the side is 729, left is (1080-729)/2 = 175 and top is (810-729)/2 = 40. A null
            // bitmap leaves the previous values.
            if (bitmap.getWidth() > bitmap.getHeight()) {
                int dimension = (int) (bitmap.getHeight() * 0.9d);
                this.cropHeight = dimension;
                this.cropWidth = dimension;
            } else {
                int dimension = (int) (bitmap.getWidth() * 0.9d);
                this.cropWidth = dimension;
                this.cropHeight = dimension;
            }
            this.cropLeft = (bitmap.getWidth() - this.cropWidth) / 2;
            this.cropTop = (bitmap.getHeight() - this.cropHeight) / 2;
        }
    }

    public final void drawOverlay() {
        Bitmap bitmap = this.scaledBitmap;
        if (bitmap == null) {
            bitmap = this.sourceBitmap;
        }
        // The file is decoded only when no bitmap is cached yet, and the crop box is reset only on
        // this path, so later redraws keep the user's position.
        if (bitmap == null) {
            this.sourceBitmap = BitmapFactory.decodeFile(this.fileName);
            if (this.sourceBitmap != null) {
                loadScaledBitmap();
                bitmap = this.scaledBitmap;
                if (bitmap == null) {
                    bitmap = this.sourceBitmap;
                }
            }
            computeCropRect(bitmap);
        }
        if (bitmap != null) {
            // The overlay is allocated once, at the base bitmap's size, and reused; each redraw
            // first paints the base image over it. A null config falls back to ARGB_8888 because
            // createBitmap needs one.
            if (this.overlayBitmap == null) {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                Bitmap.Config config = bitmap.getConfig();
                if (config == null) {
                    config = Bitmap.Config.ARGB_8888;
                }
                this.overlayBitmap = Bitmap.createBitmap(width, height, config);
            }
            Canvas canvas = new Canvas(this.overlayBitmap);
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
            // Darken everything outside the crop rectangle
            Paint paint = new Paint(1);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-16777216);
            paint.setAlpha(110);
            // The left and right strips span the full height, while the top and bottom strips
            // cover only the box's columns, so no area is darkened twice.
            canvas.drawRect(new Rect(0, 0, this.cropLeft, this.overlayBitmap.getHeight()), paint);
            canvas.drawRect(new Rect(this.cropLeft, 0, this.cropLeft + this.cropWidth, this.cropTop), paint);
            canvas.drawRect(new Rect(this.cropLeft, this.cropTop + this.cropHeight, this.cropLeft + this.cropWidth, this.overlayBitmap.getHeight()), paint);
            canvas.drawRect(new Rect(this.cropLeft + this.cropWidth, 0, this.overlayBitmap.getWidth(), this.overlayBitmap.getHeight()), paint);
            // White border around the crop rectangle
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(-1);
            // Dividing the 4dp width by the view-to-bitmap scale keeps the border about 4dp on
            // screen. A 1080px bitmap in a 540px view gives scale 0.5, so 8px at density 2 becomes
            // a 16px stroke.
            float scale = (float) this.imageView.getWidth() / this.overlayBitmap.getWidth();
            paint.setStrokeWidth((int) (dpToPx(4) / scale));
            canvas.drawRect(new Rect(this.cropLeft, this.cropTop, this.cropLeft + this.cropWidth, this.cropTop + this.cropHeight), paint);
        }
        this.imageView.setImageBitmap(this.overlayBitmap);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(2131558480, viewGroup, false);
        Bundle arguments = getArguments();
        if (arguments != null) {
            this.fileName = arguments.getString("filename");
        }
        ImageView imageView = (ImageView) inflate.findViewById(2131362152);
        this.imageView = imageView;
        imageView.setAdjustViewBounds(true);
        // GestureListener type 0 is the branch that moves the crop box on drags.
        this.imageView.setOnTouchListener(new MultiTouchListener(2, this));
        this.gestureDetector = new GestureDetectorCompat(this.imageView.getContext(), new GestureListener(0, this));
        this.scaleDetector = new ScaleGestureDetector(this.imageView.getContext(), new ZoomGestureListener(1, this));
        this.imageView.addOnLayoutChangeListener(new LayoutChangeListener(this, 4));
        return inflate;
    }

    @Override
    public final int getFragmentType() {
        return 76;
    }
}
