/*
 * Orders two kinds of values depending on type, with retrofit holding the context each one needs.
 * Type 0 sorts activity menu items by the index menuItemToIndex gives them. Any other type sorts
 * font family keys by display name, using the font list reached through a FontListAdapter's
 * session.
 */
package app.main;

import android.view.MenuItem;

import java.util.Comparator;

import app.fonts.FontFace;
import app.fonts.FontFaceList;
import app.reader2.ReaderSession;
import app.ui5.FontListAdapter;

public final class OrderingComparator implements Comparator {

    public final Object retrofit;
    public final int type;

    public OrderingComparator(int appStorage, Object userInfoService) {
        this.type = appStorage;
        this.retrofit = userInfoService;
    }

    @Override
    public int compare(Object o1, Object o2) {
        switch (this.type) {
            case 0:
                MenuItem menuItem1 = (MenuItem) o1;
                MenuItem menuItem2 = (MenuItem) o2;
                BaseReaderActivity2 activity = (BaseReaderActivity2) this.retrofit;
                int index1 = BaseReaderActivity2.menuItemToIndex(activity, menuItem1);
                int index2 = BaseReaderActivity2.menuItemToIndex(activity, menuItem2);
                // Order is ascending by index: indices 2 and 5 give -1, and equal indices give 0.
                if (index1 > index2) {
                    return 1;
                }
                if (index2 > index1) {
                    return -1;
                }
                return 0;
            default:
                String fontKey1 = (String) o1;
                String fontKey2 = (String) o2;
                FontFaceList fontFaceList = ((ReaderSession) ((FontListAdapter) this.retrofit).appDefinition).readerSettings.speechSettings;
                FontFace workingFont1 = fontFaceList.findByFamily(fontKey1);
                FontFace workingFont2 = fontFaceList.findByFamily(fontKey2);
                String displayText1 = workingFont1 != null ? workingFont1.getDisplayName() : fontKey1;
                String displayText2 = workingFont2 != null ? workingFont2.getDisplayName() : fontKey2;
                // A key with no matching face is compared by the raw key. String.compareTo is
                // case-sensitive, so "Zeta" sorts before "alpha".
                return displayText1.compareTo(displayText2);
        }
    }
}
