/*
 * Reacts to seek bar moves from a chapter popup. Kind 0 reports the progress as a page and shows
 * it as an integer in the title. Any other kind reports it as hidden and shows it scaled in the
 * subtitle.
 */
package app.popup;

import app.reader.popup.ChapterPopup;
import app.ui5.SeekBar;
import app.ui5.SeekListener;

import java.util.Locale;

public final class SeekBarListener implements SeekListener {
    public final int kind;
    public final ChapterPopup host;

    public SeekBarListener(ChapterPopup outerReference, int kind_) {
        kind = kind_;
        host = outerReference;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress) {
        switch (kind){
            case 0:
                host.listener.onPageLoaded(progress);
                host.titleView.setText(Integer.toString(progress));
                break;
            default:
                host.listener.onPageHidden(progress);
                // Progress is shown in hundredths with two decimals and US formatting, so 125
                // displays as 1.25 whatever the device locale.
                String text = String.format( Locale.US,"%.2f", (double) progress/100);
                host.subtitleView.setText(text);
        }
    }
}
