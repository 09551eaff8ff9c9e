package androidx.window.layout;

import android.net.ConnectivityManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The app's own small helpers (outlined by the shrinker into this library package).
 */
public final class a_2 {

    private a_2() {}

    /** Registers callback for changes of the default network. */
    public static void u(ConnectivityManager manager, ConnectivityManager.NetworkCallback callback) {
        manager.registerDefaultNetworkCallback(callback);
    }

    /** The natural order of strings (the tie-break order of language codes). */
    public static Comparator<String> l() {
        return Comparator.naturalOrder();
    }

    /** Sorts list in place by comparator; a list of fewer than two elements is left alone. */
    public static void y(List list, Comparator comparator) {
        if (list.size() > 1) {
            Collections.sort(list, comparator);
        }
    }
}
