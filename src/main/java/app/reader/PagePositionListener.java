/*
 * Records the page index a pager last selected in the activity's extras map under this listener's
 * key, so the position can be read back later. The scroll callbacks do nothing. No index is stored
 * when the activity is null or the key is blank.
 */
package app.reader;

import androidx.viewpager.widget.ViewPager;

import app.main.BaseReaderActivity2;
import app.util3.StringUtils;

public final class PagePositionListener implements ViewPager.OnPageChangeListener {

  public final BaseReaderActivity2 pagerState;
  public final String key;

  public PagePositionListener(BaseReaderActivity2 pagerState, String pagerKey) {
    this.pagerState = pagerState;
    this.key = pagerKey;
  }

  @Override
  public void onPageScrolled(int offset, float offsetRatio, int offsetPixels) {
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  @Override
  public void onPageSelected(int index) {
    BaseReaderActivity2 state = pagerState;
    if (state != null) {
      String pagerKey = key;
      if (StringUtils.isNotBlank(pagerKey)) {
        state.extras.put(pagerKey, index);
      }
    }
  }
}
