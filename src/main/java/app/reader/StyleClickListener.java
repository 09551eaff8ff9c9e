package app.reader;

import android.view.View;

import app.captions.Alignment;
import app.captions.CaptionStyle;
import app.captions.TextEffect;

/**
 * One listener class for all caption-style buttons, with the action code choosing the change.
 * Every style change updates the buttons first and then refreshes the preview.
 */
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
            case 0:
                final CaptionStyle style0 = this.reader.captionStyle;
                style0.effect = TextEffect.NONE;
                this.reader.updateStyleButtons();
                this.reader.refreshPreview();
                break;

            case 1:
                final CaptionStyle style1 = this.reader.captionStyle;
                style1.effect = TextEffect.SHADOW;
                this.reader.updateStyleButtons();
                this.reader.refreshPreview();
                break;

            case 2:
                final CaptionStyle style2 = this.reader.captionStyle;
                style2.effect = TextEffect.GLOW;
                this.reader.updateStyleButtons();
                this.reader.refreshPreview();
                break;

            case 3:
                // Codes 3 and 4 show or hide the style panel. They change no style and do not
                // refresh the preview.
                TextOnImageFragment.showStylePanel(this.reader, true);
                break;

            case 4:
                TextOnImageFragment.showStylePanel(this.reader, false);
                break;

            case 5:
                final CaptionStyle style3 = this.reader.captionStyle;
                // Codes 5 to 8 toggle their flag, so a second click undoes the first.
                style3.customPosition = !style3.customPosition;
                this.reader.updateStyleButtons();
                this.reader.refreshPreview();
                break;

            case 6:
                final CaptionStyle style4 = this.reader.captionStyle;
                style4.overlay = !style4.overlay;
                this.reader.updateStyleButtons();
                this.reader.refreshPreview();
                break;

            case 7:
                this.reader.captionStyle.bold = !this.reader.captionStyle.bold;
                this.reader.updateStyleButtons();
                this.reader.refreshPreview();
                break;

            case 8:
                this.reader.captionStyle.italic = !this.reader.captionStyle.italic;
                this.reader.updateStyleButtons();
                this.reader.refreshPreview();
                break;

            case 9:
                this.reader.captionStyle.horizontalAlignment = Alignment.LEFT;
                this.reader.updateStyleButtons();
                this.reader.refreshPreview();
                break;

            case 10:
                this.reader.captionStyle.horizontalAlignment = Alignment.CENTER;
                this.reader.updateStyleButtons();
                this.reader.refreshPreview();
                break;

            // Any code above 10 sets right alignment, so an unknown code still changes the
            // alignment.
            default:
                this.reader.captionStyle.horizontalAlignment = Alignment.RIGHT;
                this.reader.updateStyleButtons();
                this.reader.refreshPreview();
        }
    }
}
