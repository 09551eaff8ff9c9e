/*
 * Lists the storage location constants. The static block registers each under its lowercase string
 * in BY_VALUE, so "assets" yields ASSETS and unknown strings yield null.
 */
package app.captions;

import java.util.EnumSet;
import java.util.HashMap;

public enum StorageLocation
{
    DEDICATED("dedicated"),
    CONTAINER("container"),
    ASSETS("assets");

    private StorageLocation( String value ) {
        this.value = value; }

    public static final HashMap<String,StorageLocation> BY_VALUE = new HashMap<String,StorageLocation>();
    public final String value;

    static {
        for ( StorageLocation s : EnumSet.allOf( StorageLocation.class ))
            BY_VALUE.put( s.value, s );
    }
}
