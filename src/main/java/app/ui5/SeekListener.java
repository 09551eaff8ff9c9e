/*
 * Callback through which a SeekBar reports a new progress value.
 */
package app.ui5;

public interface SeekListener {
    void onProgressChanged(SeekBar seekBar, int progress);
}
