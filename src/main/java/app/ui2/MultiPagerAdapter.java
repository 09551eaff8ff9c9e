/*
 * A PagerAdapter whose kind selects the page type. Kind 0 shows the scrollView of each
 * PlanTabHolder, titled by translating its title. Any other kind adds each LayoutHolder's
 * container to the pager and has no title. items must be set, holding the matching element type,
 * before the pager asks for the count.
 */
package app.ui2;

import app.reader.popup.PlanTabHolder;
import app.util3.Translator;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public final class MultiPagerAdapter
        extends PagerAdapter {

    /**
     * 0 selects PlanTabHolder pages, and any other value selects LayoutHolder pages.
     */
    public final int kind;
    public ArrayList<?> items;

    public MultiPagerAdapter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        switch (kind) {
        case 0:
            // A page object is its own view, so identity comparison is enough.
            return view == (View)object;
        default:
            return view == (View)object;
        }
    }

    @Override
    public int getCount() {
        switch (kind) {
        case 0:
            return items.size();
        default:
            return items.size();
        }
    }

    @Override
    public void destroyItem(
            @NonNull ViewGroup container,
            int position,
            @NonNull Object object) {
        switch (kind) {
        case 0:
            container.removeView((View)object);
            break;
        default:
            container.removeView((View)object);
            break;
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(
            @NonNull ViewGroup container,
            int position) {
        switch (kind) {
        case 0: {
            PlanTabHolder item = (PlanTabHolder)items.get(position);
            // Only the other branch adds its view to the container in this method. Here the scroll
            // view is just returned.
            return item.scrollView;
        }
        default: {
            LayoutHolder holder = (LayoutHolder)items.get(position);
            LinearLayout result = holder.container;
            container.addView(result);
            return result;
        }
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (kind) {
        case 0: {
            PlanTabHolder item = (PlanTabHolder)items.get(position);
            String title = item.title;
            Translator t = Translator.INSTANCE;
            // The holder's title is used as a translation key.
            return t.translate(title);
        }
        default: {
            return "";
        }
        }
    }

}
