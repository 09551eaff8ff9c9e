/*
 * Lets a bitmap transformation apply to animated GIFs. transform runs the wrapped transformation
 * on the GIF's first frame, then gives the GifDrawable both the transformation and the transformed
 * frame to use for its frames. The same resource comes back with its drawable updated in place.
 * Disk cache keys, equality and hash codes delegate to the wrapped transformation, so wrappers
 * around equal transformations match for caching.
 */
package app.image.transform;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.Preconditions;

import java.security.MessageDigest;

public final class TransformationWrapper implements Transformation {
	public final Transformation wrapped;
	public TransformationWrapper(Transformation wrapped) {
		Preconditions.checkNotNull(wrapped, "Argument must not be null");
		this.wrapped = wrapped;
	}
	@Override
	public void updateDiskCacheKey(MessageDigest messageDigest) {
		wrapped.updateDiskCacheKey(messageDigest);
	}
	@Override
	public Resource transform(Context context, Resource resource,
		int outWidth, int outHeight) {
		// GifDrawable -> Bitmap -> GifDrawable -> ...
		GifDrawable drawable = (GifDrawable) resource.get();
		BitmapPool pool = Glide.get(context).getBitmapPool();
		Bitmap firstFrame = drawable.getFirstFrame();
		BitmapResource bitmapResource = new BitmapResource(firstFrame, pool);
		Transformation wrapped = this.wrapped;
		Resource transformed = wrapped.transform(context, bitmapResource, outWidth, outHeight);
		// The temporary first-frame resource goes back to the pool only when the wrapped
		// transformation produced a new resource; if the input was returned, that bitmap is still
		// in use.
		if (!bitmapResource.equals(transformed)) {
			bitmapResource.recycle();
		}
		Bitmap checker = (Bitmap) transformed.get();
		drawable.setFrameTransformation(wrapped, checker);
		return resource;
	}
	@Override
	public boolean equals(Object o) {
		if (o instanceof TransformationWrapper) {
			TransformationWrapper other = (TransformationWrapper) o;
			return wrapped.equals(other.wrapped);
		}
		return false;
	}
	@Override
	public int hashCode() {
		int hash = wrapped.hashCode();
		return hash;
	}
}
