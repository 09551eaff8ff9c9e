/*
 * Transforms each ViewPager page according to its position relative to the current page, where 0
 * is the page in view and -1 or 1 is one page off to either side. The effect is chosen by
 * pageMode. pageMode must be set before paging, because the switch reads it for every page; a
 * style not handled by the switch leaves pages untouched.
 */
package app.ui5;

import app.captions.TransitionType;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Creates a transformer for ViewPager paging that fades and rotates pages or slides them.
 */
public final class ViewPagerTransformer implements ViewPager.PageTransformer {

    public TransitionType pageMode;

    public ViewPagerTransformer() {
    }

    @Override
    public void transformPage(View view, float position) {
        switch (pageMode) {
            case FADE:
                // FADE hides pages one page or more away. A page in between is shifted back by its
                // own offset so it stays in place, and its alpha falls with distance; for example,
                // position 0.25 gives alpha 0.75.
                if (position <= -1.0F || position >= 1.0F) {
                    view.setTranslationX(position * (float) view.getWidth());
                    view.setAlpha(0.0F);
                } else if (position == 0.0F) {
                    view.setTranslationX(position * (float) view.getWidth());
                    view.setAlpha(1.0F);
                } else {
                    view.setTranslationX(view.getWidth() * -position);
                    view.setAlpha(1.0F - Math.abs(position));
                }
                break;
            case FLOW:
                // FLOW rotates the page around its vertical axis by -30 degrees per page of
                // offset; for example, position 0.5 gives -15.
                float MAX_ROTATION = -30.0F;
                view.setRotationY(position * MAX_ROTATION);
                break;
            case DEPTH:
                float scaleFactor;
                float alphaFactor;
                // DEPTH changes only the page coming in from the right: it is held in place,
                // scaled toward 0.75 and faded. For example, position 0.5 gives scale 0.875 and
                // alpha 0.5.
                float translateFactor = position > 0.0F && position < 1.0F ? -position * (float) view.getWidth() : 0.0F;
                if (position > 0.0F && position < 1.0F) {
                    scaleFactor = 0.75F + (1.0F - Math.abs(position)) * 0.25F;
                    alphaFactor = 1.0F - position;
                } else {
                    scaleFactor = 1.0F;
                    alphaFactor = 1.0F;
                }
                view.setAlpha(alphaFactor);
                view.setTranslationX(translateFactor);
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
                break;
            case ZOOM:
                if (position >= -1.0F && position <= 1.0F) {
                    // ZOOM shrinks nearby pages to no less than 0.85 and maps that scale onto
                    // alpha 0.5..1, dividing by the 0.15 span from 0.85 to 1. For example,
                    // position 0.1 gives scale 0.9 and alpha about 0.667.
                    scaleFactor = Math.max(0.85F, 1.0F - Math.abs(position));
                    alphaFactor = 0.5F + (scaleFactor - 0.85F) / 0.14999998F * 0.5F;
                    float vMargin = (float) view.getHeight() * (1.0F - scaleFactor) / 2.0F;
                    float hMargin = (float) view.getWidth() * (1.0F - scaleFactor) / 2.0F;
                    // The shift pulls a shrunk page toward the center from whichever side it is
                    // on, by its horizontal margin minus half its vertical margin.
                    if (position < 0.0F) {
                        translateFactor = hMargin - vMargin / 2.0F;
                    } else {
                        translateFactor = -hMargin + vMargin / 2.0F;
                    }
                } else {
                    scaleFactor = 1.0F;
                    alphaFactor = 1.0F;
                    translateFactor = 0.0F;
                }
                view.setAlpha(alphaFactor);
                view.setTranslationX(translateFactor);
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
                break;
            case SLIDE_OVER:
                if (position < 0.0F && position > -1.0F) {
                    // SLIDE_OVER changes only the page leaving to the left: it is held in place by
                    // translating it by -width * position, while it scales down toward 0.85 and
                    // fades no lower than 0.35. For example, position -0.5 gives scale 0.925 and
                    // alpha 0.5.
                    scaleFactor = Math.abs(Math.abs(position) - 1.0F) * 0.14999998F + 0.85F;
                    alphaFactor = Math.max(0.35F, 1.0F - Math.abs(position));
                    translateFactor = 0.0F;
                    if (-view.getWidth() * position > -view.getWidth()) {
                        translateFactor = -view.getWidth() * position;
                    }
                } else {
                    scaleFactor = 1.0F;
                    alphaFactor = 1.0F;
                    translateFactor = 0.0F;
                }
                view.setAlpha(alphaFactor);
                view.setTranslationX(translateFactor);
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
                break;
        }
    }
}
