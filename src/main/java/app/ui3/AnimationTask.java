/*
 * Timer task that advances one animation frame, either for a BarGraphView when kind is 0 or for a
 * PlaybackButton for any other kind. It changes that view's public fields on the timer thread,
 * then posts a GameTask to the main looper. BarGraphView.setActive schedules it every 50 ms with
 * kind 0, and when the graph is found inactive the task cancels the graph's timer itself.
 */
package app.ui3;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import app.arcade.GameTask;
import app.media.AudioState;
import app.ui5.PlaybackButton;

/** Runs an animation on a view. */
public final class AnimationTask extends TimerTask {
  public final View view;
  public final int kind;

  public AnimationTask(View view, int kind) {
    super();
    this.kind = kind;
    this.view = view;
  }

  @Override public void run() {
    switch (kind) {
      case 0:
        // For kind 0 the view must be a BarGraphView, and for other kinds a PlaybackButton, or the
        // cast throws.
        BarGraphView barGraph = (BarGraphView)view;
        if (barGraph.active) {
          Random r = new Random();
          for (int i = 0; i < barGraph.getBarCount(); ++i) {
            // prev is the left neighbour already updated on this tick, so each bar is held within
            // 30 of it. For example, with prev 50 and a bar at 95, the bar becomes 80.
            int prev = (i > 0 ? barGraph.bars[i - 1] : 0);
            switch (r.nextInt(3)) {
              case 0: break; // same
              case 1:
                // jump up
                barGraph.bars[i] += r.nextInt(10);
                break;
              case 2:
                // jump down
                barGraph.bars[i] -= r.nextInt(10);
                break;
            }
            if (Math.abs(prev - barGraph.bars[i]) > 30) {
              barGraph.bars[i] = prev > barGraph.bars[i] ? prev - 30 : prev + 30;
            }
            // The clamp runs after the neighbour limit, so a bar pushed to -4 ends at 0 and one at
            // 108 ends at 100.
            barGraph.bars[i] = Math.min(100, Math.max(0, barGraph.bars[i]));
          }

          new Handler(Looper.getMainLooper())
                  .post(new GameTask(2, barGraph));
        } else {
          // Stops the timer that runs this task once the graph is inactive.
          Timer timer = barGraph.timer;
          if (timer != null) {
            timer.cancel();
          }
        }
        break;
      default:
        PlaybackButton button = (PlaybackButton) view;
        // While preparing, the sweep grows 5 per tick until it passes 300, then shrinks until
        // below 10, and animating flips at each end. startAngle advances 5 per tick while growing
        // and 10 while shrinking, and wraps back after passing 360.
        if (button.audioState == AudioState.PREPARING) {
          if (button.animating) {
            button.sweepAngle += 5;
            if (button.sweepAngle > 300)
              button.animating = false;
          } else {
            button.sweepAngle -= 5;
            if (button.sweepAngle < 10)
              button.animating = true;
          }
          button.startAngle += 5;
          if (!button.animating) {
            button.startAngle += 5;
          }

          if (button.startAngle > 360) {
            button.startAngle -= 360;
          }
        }
        // arcOffset passes 360 after 73 ticks from 0 (365), then resets to 0 and toggles
        // showSecondaryArc.
        if (button.outerCircle && button.audioState == AudioState.PLAYING) {
          button.arcOffset += 5;
          if (button.arcOffset > 360) {
            button.arcOffset = 0;
            button.showSecondaryArc = !button.showSecondaryArc;
          }
        }

        // Posted on every tick for button kinds, whatever the audio state.
        new Handler(Looper.getMainLooper())
                .post(new GameTask(9, this));
    }
  }
}
