/*
 * Array adapter that shows each menu item as text styled by the ui.menu font selector. activity
 * and appState are set after construction and must be non-null before the first getView, which
 * inflates rows with the activity's inflater.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.main.BaseReaderActivity2;
import app.reader2.ReaderSession;
import app.ui4.FontUtils;

public final class MenuAdapter
   extends ArrayAdapter {
   public BaseReaderActivity2 activity;
   public ReaderSession appState;

   public MenuAdapter(Context context, int resource, Object[] items) {
      super(context, resource, items);
   }

   @Override
   public final View getView(int position, View view, ViewGroup parent) {
      final ReaderSession appState = this.appState;
      final BaseReaderActivity2 activity = this.activity;

      if (view == null) {
         view = activity.getLayoutInflater().inflate(2131558606, parent, false);
      }
      TextView textView = view.findViewById(2131362528);
      FontUtils.applySelectorStyle(appState, textView, "ui.menu", FontUtils.INSTANCE.typefaceForSelector(appState, activity, "ui.menu"));
      // Items must be CharSequence values, or the cast throws ClassCastException.
      textView.setText((CharSequence) this.getItem(position));
      return view;
   }
}
