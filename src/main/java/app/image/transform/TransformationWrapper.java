package app.image.transform;

import android.content.Context;
import android.graphics.Bitmap;

import app.bitmap.BitmapPool;
import app.load.MessageRunnable;
import app.render.BitmapResource;
import app.util.Preconditions;

import java.security.MessageDigest;

import writer.Completable;

/**
 * Applies a bitmap transformation to a GIF frame. Cache keys, equality and hashing all follow the
 * wrapped transformation, so equal wrappers count as the same transformation.
 */
public final class TransformationWrapper implements MessageRunnable {
	public final MessageRunnable wrapped;
	public TransformationWrapper(MessageRunnable wrapped) {
		Preconditions.checkNotNull(wrapped, "Argument must not be null");
		this.wrapped = wrapped;
	}
	@Override
	public void updateDiskCacheKey(MessageDigest messageDigest) {
		wrapped.updateDiskCacheKey(messageDigest);
	}
	@Override
	public Completable transform(Context context, Completable resource,
		int outWidth, int outHeight) {
		// GifDrawable -> Bitmap -> GifDrawable -> ...
		GifDrawable drawable = (GifDrawable) resource.get();
		BitmapPool pool = com.bumptech.glide.b.a(context).b;
		Bitmap firstFrame = drawable.source.frame.bitmap;
		BitmapResource bitmapResource = new BitmapResource(firstFrame, pool);
		MessageRunnable wrapped = this.wrapped;
		Completable transformed = wrapped.transform(context, bitmapResource, outWidth, outHeight);
		// The temporary resource is recycled only when the transformation returned a different
		// one. Recycling the result would free the bitmap that is stored next.
		if (!bitmapResource.equals(transformed)) {
			bitmapResource.recycle();
		}
		Bitmap checker = (Bitmap) transformed.get();
		drawable.source.frame.replaceTransformed(wrapped, checker);
		// The same drawable is returned; the transformed bitmap lives on its frame.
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
