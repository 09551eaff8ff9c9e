/*
 * Acts on the final URL of a loaded page: tel: links open the phone dialer, and any other URL is
 * handed to openUrl.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

public class LinkFragment extends WebPageFragment {
  @Override
  public void onPageLoaded(@NonNull String finalUrl) {
    // Nothing is opened once the fragment is no longer attached to an activity.
    if (null == getActivity()) {
      return;
    }

    // The scheme check ignores case, so "TEL:" also dials. ACTION_DIAL only fills in the number;
    // the user still places the call.
    if (finalUrl.toLowerCase().startsWith("tel:")) {
      Activity activity = getActivity();
      if (activity != null) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(finalUrl));
        try {
          activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          // No dialer is installed (a tablet, for one); the link is not followed.
        }
        return;
      }
    } else {
      openUrl(finalUrl);
    }
  }

  @Override
  public final int getExtraBottomPadding() {
    return 1;
  }
}
