/*
 * Custom view that draws a row of gray bars whose heights are percentages in bars. The heights
 * start as a random walk, and AnimationTask changes them every 50 ms while the view is active.
 * setActive(true) starts a daemon Timer running AnimationTask with kind 0, and setActive(false)
 * cancels and drops that timer. onDraw scales each bar to the view height and tapers the ends of
 * the row.
 */
package app.ui3;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.Random;
import java.util.Timer;

/** Shows a row of bars whose heights are animated at random. */
public final class BarGraphView extends View {
  public boolean active = false;
  public final Paint barPaint;
  public Timer timer;

  /**
   * bars is allocated from this value when the field initializers run; each loop here reads the
   * count through getBarCount.
   */
  public int barCount = 40;

  /** each one is a percentage of the height of the view, range [0..100] */
  public final int[] bars = new int[getBarCount()];

  public BarGraphView(FragmentActivity context) {
    super(context);
    Random r = new Random();
    for (int i = 0; i < getBarCount(); ++i) {
      // Initial random walk from 0: each bar copies its left neighbour or moves up or down by 0 to
      // 29, clamped to 0–100. For example, prev 20 moving up 15 gives 35.
      int prev = (i > 0 ? bars[i - 1] : 0);
      switch (r.nextInt(3)) {
        case 0: bars[i] = prev; break; // same
        case 1: // jump up
          bars[i] = prev + r.nextInt(30);
          if (bars[i] > 100) bars[i] = 100;
          break;
        case 2: // jump down
          bars[i] = prev - r.nextInt(30);
          if (bars[i] < 0) bars[i] = 0;
          break;
      }
    }

    barPaint = new Paint();
    barPaint.setColor(Color.GRAY);
  }

  public int getBarCount() { return barCount; }

  @Override public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Width uses integer division, and each bar fills 80% of its slot. For example, w=400 and n=40
    // give slots of 10 px and bars 8 px wide.
    int h = getHeight(), w = getWidth(), n = getBarCount(),
        barWidth = w / n, drawnWidth = (int) (barWidth * 0.8);

    for (int i = 0; i < n; ++i) {
      int barLeft = i * barWidth, barHeight = bars[i] * h / 100;

        // Tapers both ends. With n=40, bars 0–4 are scaled by 1/10 to 5/10, and bars 36–39 by 4/10
        // down to 1/10.
        if (i <= n / 10) {
            barHeight = (int) ((i + 1) * barHeight / 10.0);
        } else if (i >= n * 0.9) {
            barHeight = (int) ((n - i) * barHeight / 10.0);
        }

        canvas.drawRect(barLeft, h - barHeight,
                barLeft + drawnWidth,
                h, barPaint);
    }
  }

  public void setActive(boolean isActive) {
    // Returning early on no change keeps a second timer from being created while one is running.
    if (active == isActive)
      return;

    active = isActive;
    if (isActive) {
      // A daemon timer, so it won't keep the process alive; the first frame comes after 50 ms and
      // then every 50 ms.
      timer = new Timer(true);
      timer.schedule(new AnimationTask(this, 0), 50, 50);
    } else if (timer != null) {
      timer.cancel();
      timer.purge();
      timer = null;
    }
  }

    public void setBarColor(int color) {
        barPaint.setColor(color);
    }

  public void setBarCount(int barCount) {
    this.barCount = barCount;
  }

}
