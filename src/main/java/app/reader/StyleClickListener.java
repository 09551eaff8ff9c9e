/*
 * Applies one caption change per button press, chosen by action code, then refreshes the button
 * states and the preview. Codes 0–2 set the text effect to none, shadow or glow. Codes 3 and 4
 * change the selected word's case. Codes 5–8 toggle custom position, overlay, bold and italic.
 * Code 9 aligns text left, 10 centers it, and any other code aligns it right.
 */
package app.reader;

import android.view.View;

import app.captions.Alignment;
import app.captions.CaptionStyle;
import app.captions.TextEffect;

public final class StyleClickListener implements View.OnClickListener {
    public final int action;
    public final TextOnImageFragment reader;

    public StyleClickListener(final TextOnImageFragment ui, final int action) {
        this.action = action;
        this.reader = ui;
    }

    @Override
    public void onClick(final View view) {
        switch (this.action) {
            // The three effect codes replace one another, so only one effect is active at a time.
            case 0:
                final CaptionStyle style0 = this.reader.style;
                style0.effect = TextEffect.NONE;
                this.reader.updateButtonStates();
                this.reader.renderPreview();
                break;

            case 1:
                final CaptionStyle style1 = this.reader.style;
                style1.effect = TextEffect.SHADOW;
                this.reader.updateButtonStates();
                this.reader.renderPreview();
                break;

            case 2:
                final CaptionStyle style2 = this.reader.style;
                style2.effect = TextEffect.GLOW;
                this.reader.updateButtonStates();
                this.reader.renderPreview();
                break;

            case 3:
                // Codes 3 and 4 (upper and lower case buttons) change the case of the selected
                // word; changeWordCase refreshes the preview itself.
                TextOnImageFragment.changeWordCase(this.reader, true);
                break;

            case 4:
                TextOnImageFragment.changeWordCase(this.reader, false);
                break;

            case 5:
                final CaptionStyle style3 = this.reader.style;
                // Toggles flip the current value, so the same button switches the option on and
                // off.
                style3.customPosition = !style3.customPosition;
                this.reader.updateButtonStates();
                this.reader.renderPreview();
                break;

            case 6:
                final CaptionStyle style4 = this.reader.style;
                style4.overlay = !style4.overlay;
                this.reader.updateButtonStates();
                this.reader.renderPreview();
                break;

            case 7:
                this.reader.style.bold = !this.reader.style.bold;
                this.reader.updateButtonStates();
                this.reader.renderPreview();
                break;

            case 8:
                this.reader.style.italic = !this.reader.style.italic;
                this.reader.updateButtonStates();
                this.reader.renderPreview();
                break;

            case 9:
                this.reader.style.horizontalAlignment = Alignment.LEFT;
                this.reader.updateButtonStates();
                this.reader.renderPreview();
                break;

            case 10:
                this.reader.style.horizontalAlignment = Alignment.CENTER;
                this.reader.updateButtonStates();
                this.reader.renderPreview();
                break;

            default:
                // Covers code 11 and any unknown code.
                this.reader.style.horizontalAlignment = Alignment.RIGHT;
                this.reader.updateButtonStates();
                this.reader.renderPreview();
        }
    }
}
