/*
 * Shows a dialog listing the books that can fill one slot of a pane layout, and puts the tapped
 * book into that slot. onLayoutUpdated asks the reader session for candidate books for the
 * "layout-mode" and "layout-item-index" arguments, keeps them in items, and writes one HTML item
 * per book plus a small script. A tap navigates to an "I-<index>" link, which openLink turns back
 * into an item. It then dismisses the dialog and hands the book to the matching layout fragment.
 * The items list is shared by these two methods, so its order must not change between rendering
 * and the click.
 */
package app.books.export;

import app.reader.LayoutListener;
import app.feed.CallbackAdapter;
import app.feed.TextFormat;
import app.html.PaneMode;
import app.main.BaseReaderActivity;
import app.main.BaseReaderActivity2;
import app.main.DataManager;
import app.network.AppUtils;
import app.plan.PlanWriter;
import app.reader2.BookModel;
import app.reader2.ReaderSession;
import app.ui.BaseDialogFragment;
import app.util3.StringUtils;

import android.os.BaseBundle;
import android.view.Gravity;

import com.bririvan.zh.tov.bible.AppApplication;

import java.util.ArrayList;

public class LayoutListDialog extends BaseDialogFragment {

    public LayoutListener listener;
    /**
     * Session that supplies the candidate books and resolves the preselected book by name.
     */
    public ReaderSession layoutBook;
    /**
     * Books in the order they were written to the page; the index in a clicked link is a position
     * in this list.
     */
    public ArrayList<BookModel> items;

    @Override
    public final void onLayoutUpdated() {
        AppApplication app = getAppApplication();
        BookModel selectedBook = null;
        DataManager manager;
        if (app != null) {
            manager = app.getSpeechHelper();
        } else {
            manager = null;
        }

        PlanWriter writer = new PlanWriter(manager.library, 1);
        manager.setAssetBaseUrl(writer);
        CallbackAdapter callbackAdapter = new CallbackAdapter(18, this);
        writer.planId = callbackAdapter;
        ReaderSession library = layoutBook;
        // TWO_PANE is the default when the dialog has no arguments.
        PaneMode layoutMode = PaneMode.TWO_PANE;
        BaseBundle args = getArguments();
        if (args != null) {
            String modeKey = args.getString("layout-mode");
            layoutMode = PaneMode.fromKey(modeKey);
        }

        args = getArguments();
        int selectedIndex = 0;
        if (args != null) {
            // Slot index within the layout; 0 when there are no arguments.
            selectedIndex = args.getInt("layout-item-index");
        }

        ArrayList<BookModel> list1 = library.getLayoutBooks(layoutMode, selectedIndex);
        items = list1;

        BaseBundle bundle1 = getArguments();
        if (bundle1 != null) {
            String bookId = bundle1.getString("selected-book-collection");
            selectedBook = layoutBook.findBookByName(bookId);
        }

        writer.begin();
        writer.writeLayoutPage();
        writer.openBody("layout");
        writer.writeLine("<div id=\"layout\">");
        int idx = 0;
        int count = list1.size();
        // idx always equals i, so item ids and link indexes match positions in items. Every item
        // is written with the same flags; only the book compared against selectedBook differs.
        for (int i = 0; i < count; i = i + 1) {
            BookModel bookCollection2 = list1.get(i);
            boolean islayout = true;
            boolean selected = false;
            writer.writeLayoutItem(idx, bookCollection2, selectedBook, islayout, selected);
            idx = idx + 1;
        }

        TextFormat.writeLines(writer,
                "</div>",
                "<script>",
                "function onClickItem(e) {",
                "    var target = e.target;");
        // The clicked node may be a child of the item, so the loop climbs to the nearest ancestor
        // with a non-empty id and drops its two-character prefix, e.g. "bc3" gives index 3.
        TextFormat.writeLines(writer,
                "    while (target.id == '') { target = target.parentNode; }",
                "    index = target.id.substring(2);",
                "    els = document.getElementsByClassName('layout-item-block');",
                "");
        TextFormat.writeLines(writer,
                "    for (var i = 0; i < els.length; i++) {",
                "        isSelected = (i == index);",
                "        changeItem(i, isSelected);",
                "    }");
        // Highlighting is applied first and navigation waits 100 ms, so the selection is visible
        // before the dialog reacts to the link.
        TextFormat.writeLines(writer,
                "    window.setTimeout(function(){onItemSelected(index)}, 100);",
                "}",
                "",
                "function onItemSelected(index) {");
        // The 'I-' prefix is what openLink looks for; a link without it is ignored.
        TextFormat.writeLines(writer,
                "    window.location.href = 'I-' + index;",
                "}",
                "",
                "function changeItem(index, value) {");
        TextFormat.writeLines(writer,
                "    var el = document.getElementById('bc' + index)",
                "    if (value) {",
                "        el.className = 'layout-item-block layout-item-selected';",
                "    }");
        TextFormat.writeLines(writer,
                "    else {",
                "        el.className = 'layout-item-block';",
                "    }",
                "}");
        writer.writeLine("");
        writer.writeScript();
        writer.writeLine("</script>");
        writer.closeBody();
        writer.closeHtml();
        String html = writer.output.toString();
        webView.clear();
        webView.reset();
        webView.loadHtml(html);
    }

    @Override
    public final String getStyleSelector() {
        return "body.layout";
    }

    @Override
    public final int getGravity() {
        return Gravity.CENTER;
    }

    @Override
    public final void openLink(String href) {
        // Worked example: a tap on the fourth item loads a URL ending in "I-3". The last path
        // segment is "I-3", the digits "3" parse to 3, and items.get(3) is the book placed in the
        // slot.
        String lastSegment = StringUtils.lastPathSegment(href);
        if (lastSegment.startsWith("I-")) {
            String index = lastSegment.substring(2);
            int indexNumber = StringUtils.parseDigitsInt(index);
            BookModel book = items.get(indexNumber);
            // The dialog is dismissed before the slot is updated. Mode and slot index are read
            // again from the arguments, with the same defaults used when the list was built.
            dismiss();
            LayoutListener listener = this.listener;
            PaneMode layoutMode = PaneMode.TWO_PANE;
            BaseBundle bundle = getArguments();
            if (bundle != null) {
                String mode = bundle.getString("layout-mode");
                layoutMode = PaneMode.fromKey(mode);
            }
            bundle = getArguments();

            int index2 = bundle != null
                    ? bundle.getInt("layout-item-index")
                    : 0;

            LayoutTabsFragment tabsFragment = ((BaseReaderActivity2) listener).getLayoutFragment();
            if (tabsFragment != null) {
                LayoutPagerAdapter adapter = tabsFragment.pagerAdapter;
                BaseLayoutFragment fragment = null;
                // Only TWO_PANE and VERSE_BY_VERSE have a target fragment; for any other mode
                // fragment stays null and no slot is set.
                switch (layoutMode) {
                    case TWO_PANE:
                        fragment = adapter.twoPaneFragment;
                        break;

                    case VERSE_BY_VERSE:
                        fragment = adapter.verseByVerseFragment;
                        break;
                }
                if (fragment != null) {
                    fragment.setSlot(index2, book);
                }

                LayoutListener activityListener = tabsFragment.listener;
                // Rebuilds the host activity's options menu so it is recreated after the slot
                // change.
                if (activityListener != null) {
                    ((BaseReaderActivity) activityListener).supportInvalidateOptionsMenu();
                }
            }
        }
    }

    @Override
    public final int getDialogHeight() {
        // Multiplying before dividing keeps integer precision: an available height of 1000 px
        // gives 70000 / 100 = 700.
        return 70 * AppUtils.getAvailableHeight(getActivity()) / 100;
    }

    @Override
    public final int getDialogWidth() {
        int width = AppUtils.getAvailableWidth(getActivity());
        // 95% of the available width, truncated: 1080 px gives 1026.0, returned as 1026.
        return (int) (0.95 * (double) width);
    }
}
