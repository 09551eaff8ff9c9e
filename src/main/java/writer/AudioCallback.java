package writer;

import com.bumptech.glide.load.Key;

/**
 * Told when an engine resource is no longer in use, so it can go back to the memory cache.
 */
public interface AudioCallback {
    void onResourceReleased(Key key, EngineResource resource);
}
