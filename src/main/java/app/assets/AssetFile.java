package app.assets;

/**
 * A document shipped in the app's assets: its file name (fileOnDisk) and its path within the
 * assets (assetPath).
 */
public final class AssetFile {
    public String fileOnDisk;
    public String assetPath;
}
