/*
 * Builds image-load options. Each setter writes a field and sets a bit in flags marking it as
 * explicitly set. apply then copies only the marked fields from another instance and ORs in its
 * flags. When autoCloneEnabled is true, every setter and apply works on a fresh clone and returns
 * it. checkLocked throws when locked is set. equals and hashCode use the same ten fields.
 */
package request;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DrawableTransformation;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.util.CachedHashCodeArrayMap;
import com.bumptech.glide.util.Preconditions;

import app.image.transform.TransformationWrapper;
import app.keys.EmptySignature;
import app.util.HashUtil;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.Transformation;

public abstract class RequestOptions implements Cloneable {
    public boolean autoCloneEnabled;
    public int flags;
    public boolean locked;
    public Class resourceClass = Object.class;
    public boolean transformationRequired;
    public boolean onlyRetrieveFromCache = false;
    public DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.AUTOMATIC;
    public Priority priority = Priority.NORMAL;
    public boolean memoryCacheable = true;
    public int overrideHeight = -1;
    public int overrideWidth = -1;
    /**
     * The default signature is EmptySignature.b; apply copies a signature only when bit 1024 is
     * set.
     */
    public Key signature = EmptySignature.b;
    public Options options = new Options();
    public CachedHashCodeArrayMap transformations = new CachedHashCodeArrayMap();
    public boolean noTransform = true;

    /**
     * Tests whether any bit of the mask i2 is set in i.
     */
    public static boolean isSet(int i, int i2) {
        return (i & i2) != 0;
    }

    /**
     * The bits map to fields: 4 disk strategy, 8 priority, 256 memory caching, 512 both override
     * sizes, 1024 signature, 2048 transformations, 4096 resource class, 131072
     * transformationRequired, 1048576 onlyRetrieveFromCache.
     */
    public RequestOptions apply(RequestOptions requestOptions) {
        if (this.autoCloneEnabled) {
            return clone().apply(requestOptions);
        }
        if (isSet(requestOptions.flags, 1048576)) {
            this.onlyRetrieveFromCache = requestOptions.onlyRetrieveFromCache;
        }
        if (isSet(requestOptions.flags, 4)) {
            this.diskCacheStrategy = requestOptions.diskCacheStrategy;
        }
        if (isSet(requestOptions.flags, 8)) {
            this.priority = requestOptions.priority;
        }
        // Bits 16/32, 64/128 and 8192/16384 form pairs. When the source sets one bit of a pair,
        // the other is cleared here, so the source's choice wins after the OR. For example, this
        // has 32 and the source has 16, so the result has 16 only.
        if (isSet(requestOptions.flags, 16)) {
            this.flags &= ~0x20;
        }
        if (isSet(requestOptions.flags, 32)) {
            this.flags &= ~0x10;
        }
        if (isSet(requestOptions.flags, 64)) {
            this.flags &= ~0x80;
        }
        if (isSet(requestOptions.flags, 128)) {
            this.flags &= ~0x40;
        }
        if (isSet(requestOptions.flags, 256)) {
            this.memoryCacheable = requestOptions.memoryCacheable;
        }
        if (isSet(requestOptions.flags, 512)) {
            this.overrideHeight = requestOptions.overrideHeight;
            this.overrideWidth = requestOptions.overrideWidth;
        }
        if (isSet(requestOptions.flags, 1024)) {
            this.signature = requestOptions.signature;
        }
        if (isSet(requestOptions.flags, 4096)) {
            this.resourceClass = requestOptions.resourceClass;
        }
        if (isSet(requestOptions.flags, 8192)) {
            this.flags &= -16385;
        }
        if (isSet(requestOptions.flags, 16384)) {
            this.flags &= -8193;
        }
        if (isSet(requestOptions.flags, 131072)) {
            this.transformationRequired = requestOptions.transformationRequired;
        }
        if (isSet(requestOptions.flags, 2048)) {
            // putAll merges the maps: transformations for classes the source lacks remain.
            this.transformations.putAll((SimpleArrayMap) requestOptions.transformations);
            this.noTransform = requestOptions.noTransform;
        }
        // The flags are merged only after the fields, and the options are merged unconditionally,
        // whether or not any bit is set.
        this.flags = requestOptions.flags | this.flags;
        this.options.putAll(requestOptions.options);
        checkLocked();
        return this;
    }

    public RequestOptions clone() {
        try {
            // Object.clone copies the fields shallowly. New maps then give the clone its own
            // options and transformations, and clearing locked and autoCloneEnabled makes the
            // clone editable.
            RequestOptions requestOptions = (RequestOptions) super.clone();
            Options options = new Options();
            requestOptions.options = options;
            options.putAll(this.options);
            CachedHashCodeArrayMap transformMap = new CachedHashCodeArrayMap();
            requestOptions.transformations = transformMap;
            transformMap.putAll((SimpleArrayMap) this.transformations);
            requestOptions.locked = false;
            requestOptions.autoCloneEnabled = false;
            return requestOptions;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The setters follow the same pattern: delegate to a clone when auto-clone is on, otherwise
     * write the field, set its bit and check the lock.
     */
    public final RequestOptions diskCacheStrategy(DiskCacheStrategy imageOptions) {
        if (this.autoCloneEnabled) {
            return clone().diskCacheStrategy(imageOptions);
        }
        this.diskCacheStrategy = imageOptions;
        this.flags |= 4;
        checkLocked();
        return this;
    }

    public boolean equals(Object obj) {
        if (obj instanceof RequestOptions) {
            return isEquivalentTo((RequestOptions) obj);
        }
        return false;
    }

    public final RequestOptions override(int i, int i2) {
        if (this.autoCloneEnabled) {
            return clone().override(i, i2);
        }
        this.overrideWidth = i;
        this.overrideHeight = i2;
        this.flags |= 512;
        checkLocked();
        return this;
    }

    public final RequestOptions resourceClass(Class cls) {
        if (this.autoCloneEnabled) {
            return clone().resourceClass(cls);
        }
        this.resourceClass = cls;
        this.flags |= 4096;
        checkLocked();
        return this;
    }

    public final RequestOptions signature(Key key) {
        if (this.autoCloneEnabled) {
            return clone().signature(key);
        }
        this.signature = key;
        this.flags |= 1024;
        checkLocked();
        return this;
    }

    public final RequestOptions skipMemoryCache() {
        if (this.autoCloneEnabled) {
            return clone().skipMemoryCache();
        }
        this.memoryCacheable = false;
        this.flags |= 256;
        checkLocked();
        return this;
    }

    public final RequestOptions transform(Transformation imageTransform) {
        if (this.autoCloneEnabled) {
            return clone().transform(imageTransform);
        }
        // One transformation is registered for Bitmap, for Drawable and BitmapDrawable (wrapped in
        // DrawableTransformation with true), and for GifDrawable (wrapped in
        // TransformationWrapper).
        DrawableTransformation drawableTransformation = new DrawableTransformation(imageTransform, true);
        transform(Bitmap.class, imageTransform);
        transform(Drawable.class, drawableTransformation);
        transform(BitmapDrawable.class, drawableTransformation);
        transform(GifDrawable.class, new TransformationWrapper(imageTransform));
        checkLocked();
        return this;
    }

    public final RequestOptions transform(Class cls, Transformation imageTransform) {
        if (this.autoCloneEnabled) {
            return clone().transform(cls, imageTransform);
        }
        // A null transformation fails here, before the map or any flag changes.
        Preconditions.checkNotNull(imageTransform);
        this.transformations.put(cls, imageTransform);
        // 67584 sets bit 2048 (transformations) plus bit 65536; bit 131072 then marks
        // transformationRequired.
        this.flags |= 67584;
        this.noTransform = false;
        this.flags |= 131072;
        this.transformationRequired = true;
        checkLocked();
        return this;
    }

    public final RequestOptions lowPriority() {
        if (this.autoCloneEnabled) {
            return clone().lowPriority();
        }
        this.priority = Priority.LOW;
        this.flags |= 8;
        checkLocked();
        return this;
    }

    public final RequestOptions onlyRetrieveFromCache() {
        if (this.autoCloneEnabled) {
            return clone().onlyRetrieveFromCache();
        }
        this.onlyRetrieveFromCache = true;
        this.flags |= 1048576;
        checkLocked();
        return this;
    }

    public final boolean isEquivalentTo(RequestOptions requestOptions) {
        // Float.compare(1.0f, 1.0f) is always 0, so equality rests only on the ten listed fields.
        // flags, noTransform and onlyRetrieveFromCache are not compared.
        if (Float.compare(1.0f, 1.0f) == 0) {
            char[] cArr = HashUtil.scratch;
            if (this.memoryCacheable == requestOptions.memoryCacheable && this.overrideHeight == requestOptions.overrideHeight && this.overrideWidth == requestOptions.overrideWidth && this.transformationRequired == requestOptions.transformationRequired && this.diskCacheStrategy.equals(requestOptions.diskCacheStrategy) && this.priority == requestOptions.priority && this.options.equals(requestOptions.options) && this.transformations.equals(requestOptions.transformations) && this.resourceClass.equals(requestOptions.resourceClass) && this.signature.equals(requestOptions.signature)) {
                return true;
            }
        }
        return false;
    }

    public int hashCode() {
        char[] cArr = HashUtil.scratch;
        // Folds constants and the same ten fields compared in isEquivalentTo into the hash,
        // starting from 17, so equivalent instances hash alike whenever their field hashes agree.
        return HashUtil.hashObject(HashUtil.hashObject(HashUtil.hashObject(HashUtil.hashObject(HashUtil.hashObject(HashUtil.hashObject(HashUtil.hashObject(HashUtil.hashInt(0, HashUtil.hashInt(0, HashUtil.hashInt(1, HashUtil.hashInt(this.transformationRequired ? 1 : 0, HashUtil.hashInt(this.overrideWidth, HashUtil.hashInt(this.overrideHeight, HashUtil.hashInt(this.memoryCacheable ? 1 : 0, HashUtil.hashObject(HashUtil.hashInt(0, HashUtil.hashObject(HashUtil.hashInt(0, HashUtil.hashObject(HashUtil.hashInt(0, HashUtil.hashInt(Float.floatToIntBits(1.0f), 17)), null)), null)), null)))))))), this.diskCacheStrategy), this.priority), this.options), this.transformations), this.resourceClass), this.signature), null);
    }

    /**
     * Throws IllegalStateException when locked is set; every setter and apply call it after
     * writing their fields.
     */
    public final void checkLocked() {
        if (!this.locked) {
        } else {
            throw new IllegalStateException("You cannot modify locked T, consider clone()");
        }
    }
}
