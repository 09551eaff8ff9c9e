package app.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.util3.Permission;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and requests runtime permissions for an activity. A request code names what the
 * permission is for; the activity's onRequestPermissionsResult gets the same code back.
 */
public final class BooleanHolder {
    public final Activity activity;

    public BooleanHolder(Activity activity) {
        this.activity = activity;
    }

    public static boolean hasPermission(Context context, Permission permission) {
        return ContextCompat.checkSelfPermission(context, permission.permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The runtime permissions that a request code needs on this device: 0 and 220 post
     * notifications (Android 13 on); 204, 205, 206 and 209 write to shared storage (before
     * Android 10).
     */
    public static List<Permission> permissionsFor(int requestCode) {
        List<Permission> list = new ArrayList<>();
        switch (requestCode) {
            case 0:
            case 220:
                if (Build.VERSION.SDK_INT >= 33) list.add(Permission.POST_NOTIFICATIONS);
                break;
            case 204:
            case 205:
            case 206:
            case 209:
                if (Build.VERSION.SDK_INT < 29) list.add(Permission.WRITE_EXTERNAL_STORAGE);
                break;
            default:
                break;
        }
        return list;
    }

    /** True when the permission is granted; otherwise it is requested and false returned. */
    public boolean ensurePermission(Permission permission, int requestCode) {
        if (hasPermission(activity, permission)) return true;
        ActivityCompat.requestPermissions(activity, new String[]{permission.permissionName}, requestCode);
        return false;
    }

    /**
     * True when every permission the request code needs is granted; otherwise the missing ones
     * are requested and false returned.
     */
    public boolean request(int requestCode) {
        List<String> missing = new ArrayList<>();
        for (Permission permission : permissionsFor(requestCode)) {
            if (!hasPermission(activity, permission)) missing.add(permission.permissionName);
        }
        if (missing.isEmpty()) return true;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * The check made before saving or sharing an image (codes 204 and 205). It answers as request
     * does: true when every permission the code needs is granted; otherwise the missing ones are
     * asked for, false is returned, and the activity runs the action again from onPermissionGranted.
     */
    public boolean check(int requestCode) {
        return request(requestCode);
    }

    /**
     * Called before an export while the network is available (codes 206 and 209). The request
     * codes are runtime-permission codes and the app keeps no count of exports, so nothing is used
     * up: it answers as request does and is false while a permission is still missing.
     */
    public boolean consume(int requestCode) {
        return request(requestCode);
    }

    /**
     * Asked before audio is looked up on the device's own storage (request code 201 for the
     * reader's player): true when it can be read now. Otherwise the read permission is requested
     * with the code (the activity starts the audio again from onPermissionGranted) and false is
     * returned. Audio in the app's assets, its own files or on the network needs nothing; kind 502
     * is a search of the shared media store, which needs the permission whatever the source.
     */
    public boolean ensureAvailable(app.reader2.ReaderSession session, app.captions.ResourceEntry source, int requestCode, int kind) {
        boolean onDevice = kind == 502 || (source != null && source.type == app.captions.ResourceType.FOLDER);
        if (!onDevice) {
            return true;
        }
        Permission permission = Build.VERSION.SDK_INT >= 33 ? Permission.READ_MEDIA_AUDIO : Permission.READ_EXTERNAL_STORAGE;
        return ensurePermission(permission, requestCode);
    }
}
