/*
 * Abstract game screen built entirely in code, whose subclasses supply the board view, which must
 * also implement GameControls, and the label and description of the up key. onCreateView assembles
 * a score bar, the board, and a controls column with one up key over a left, down and right row.
 * It then hands them to updateLayout, which places them side by side in landscape or stacked in
 * portrait. Key presses go to KeyClickListener, and held repeat keys post RepeatPressRunnable on
 * the shared main-thread handler. onResume and onPause start and stop the player and clear pending
 * repeats, and onDestroyView drops every view reference so the next onCreateView rebuilds from
 * scratch.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import app.arcade.GameControls;
import app.feed.CallbackAdapter;
import app.util3.Translator;

public abstract class GameFragment extends BaseNavigationFragment {
    /**
     * Main-looper handler on which key auto-repeat runnables are posted; onPause clears it, which
     * ends any repeat in progress.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public LinearLayout arrowControls;
    public LinearLayout bottomLayout;
    public View boardView;
    public GameControls player;
    public LinearLayout rootLayout;
    public LinearLayout sideLayout;
    public TextView scoreView;
    public View scoreBar;
    /**
     * built and landscape record the arrangement last produced by updateLayout, and rebuilding
     * blocks nested calls while the view tree is being rearranged.
     */
    public boolean built;
    public boolean landscape;
    public boolean rebuilding;
    public LinearLayout topControls;
    public TextView levelView;
    public int level;
    public GameListener listener;

    /**
     * Removes a view from whichever ViewGroup holds it, so it can be added to a new parent;
     * ViewGroup.addView throws IllegalStateException for a child that still has a parent.
     */
    public static void detachFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup parentView = (ViewGroup) parent;
            parentView.removeView(view);
        }
    }

    /**
     * Creates one game key with text, colours, a state background and a touch listener, then adds
     * it to the row with an equal weight share.
     */
    public final void addKeyButton(LinearLayout targetLayout, String text, char key, String contentDescriptionHint) {
        Button button = new Button(requireContext());
        button.setText(text);
        button.setTextSize(2, (float) 36);
        button.setTextColor(Color.rgb(238, 244, 247));
        button.setPadding(0, 0, 0, 0);
        button.setGravity(17);
        button.setIncludeFontPadding(false);
        // Zero minimum sizes let the layout weight alone decide the key's width instead of the
        // theme's default button size.
        button.setMinWidth(0);
        button.setMinHeight(0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(0);

        StateListDrawable background = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so the pressed entry must come
        // before the empty state set, which matches every state.
        background.addState(new int[]{android.R.attr.state_pressed}, createKeyBackground(Color.rgb(70, 84, 99), Color.rgb(122, 144, 164)));
        background.addState(new int[0], createKeyBackground(Color.rgb(43, 51, 61), Color.rgb(78, 93, 108)));
        button.setBackground(background);
        ViewCompat.setElevation(button, (float) dpToPx(2));

        button.setContentDescription(Translator.INSTANCE.translate(contentDescriptionHint));
        button.setOnClickListener(new KeyClickListener(this, key));
        // Subclasses opt keys into auto-repeat through isRepeatKey; other keys use
        // ButtonPressListener, which clicks once on touch-down.
        if (isRepeatKey(key)) {
            button.setOnTouchListener(new TouchRepeatListener(this, button, key));
        } else {
            button.setOnTouchListener(new ButtonPressListener(this, button));
        }

        // Width 0 with weight 1 makes keys in the same row split it equally; the 68dp height plus
        // 4dp top and bottom margins fills the 76dp rows built in onCreateView.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dpToPx(68), 1.0f);
        int margin = dpToPx(4);
        params.setMargins(margin, margin, margin, margin);
        targetLayout.addView(button, params);
    }

    public final GradientDrawable createKeyBackground(int fillColor, int strokeColor) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius((float) dpToPx(18));
        background.setColor(fillColor);
        background.setStroke(dpToPx(1), strokeColor);
        return background;
    }

    /**
     * Lays out the left view across the remaining width, a 1dp by 32dp divider, and the right view
     * at its own size, all centred vertically on a rounded dark background.
     */
    public LinearLayout createScoreBar(Context context, TextView leftView, TextView rightView) {
        LinearLayout scoreBarLayout = new LinearLayout(context);
        scoreBarLayout.setOrientation(LinearLayout.HORIZONTAL);
        scoreBarLayout.setGravity(16);

        GradientDrawable barBackground = new GradientDrawable();
        barBackground.setColor(Color.rgb(31, 37, 45));
        barBackground.setCornerRadius((float) dpToPx(16));
        barBackground.setStroke(dpToPx(1), Color.rgb(57, 67, 79));
        scoreBarLayout.setBackground(barBackground);

        leftView.setBackgroundColor(Color.TRANSPARENT);
        leftView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        scoreBarLayout.addView(leftView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

        View separator = new View(context);
        separator.setBackgroundColor(Color.rgb(57, 67, 79));
        scoreBarLayout.addView(separator, new LinearLayout.LayoutParams(dpToPx(1), dpToPx(32)));
        scoreBarLayout.addView(rightView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return scoreBarLayout;
    }

    public abstract View createBoardView(Context context, CallbackAdapter listener);

    public abstract String getUpDescriptionKey();

    public abstract String getUpLabel();

    /**
     * Default of false means no key repeats unless a subclass overrides this.
     */
    public boolean isRepeatKey(char key) {
        return false;
    }

    /**
     * Empty hook that subclasses may override to react to board and score changes.
     */
    public void onBoardUpdated(int score, boolean[][] board) {}

    /**
     * Recomputes the control and side-column widths on each call, but rebuilds the view tree only
     * on the first call after the views are created or when orientation flips. It returns at once
     * while a rebuild is in progress, before rootLayout exists, or for a zero-sized screen.
     */
    public final void updateLayout(int screenWidth, int screenHeight) {
        if (rebuilding || rootLayout == null || screenWidth <= 0 || screenHeight <= 0) {
            return;
        }

        boolean isLandscape = screenWidth > screenHeight;
        // Side column is 36% of the width, held between 220dp and 360dp and never more than half
        // the screen; e.g. 1920 px wide at density 3 gives round(691.2) = 691, within 660..1080
        // and under 960, so 691.
        int preferredSideWidth = Math.round(screenWidth * 0.36f);
        int minSideWidth = dpToPx(220);
        int maxSideWidth = dpToPx(360);
        int sideWidth = Math.min(Math.max(minSideWidth, preferredSideWidth), maxSideWidth);
        sideWidth = Math.min(sideWidth, screenWidth / 2);

        int controlMaxWidth = dpToPx(360);
        int horizontalPadding = dpToPx(16);
        // Controls get the side column width in landscape or the full width in portrait, less
        // 16dp, floored at 0 and capped at 360dp; continuing the example, 691 − 48 = 643 px.
        int availableContentWidth = isLandscape ? sideWidth : screenWidth;
        int controlWidth = Math.max(0, availableContentWidth - horizontalPadding);
        controlWidth = Math.min(controlMaxWidth, controlWidth);

        if (topControls != null) {
            LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams) topControls.getLayoutParams();
            if (topParams != null) {
                topParams.width = controlWidth;
                topControls.setLayoutParams(topParams);
            }
        }
        if (arrowControls != null) {
            LinearLayout.LayoutParams arrowParams = (LinearLayout.LayoutParams) arrowControls.getLayoutParams();
            if (arrowParams != null) {
                arrowParams.width = controlWidth;
                arrowControls.setLayoutParams(arrowParams);
            }
        }

        // Same orientation as the last build: only the side column width may need updating, which
        // avoids removing and re-adding every view on each layout change.
        if (built && this.landscape == isLandscape) {
            if (isLandscape && sideLayout != null) {
                LinearLayout.LayoutParams sideParams = (LinearLayout.LayoutParams) sideLayout.getLayoutParams();
                if (sideParams != null && sideParams.width != sideWidth) {
                    sideParams.width = sideWidth;
                    sideLayout.setLayoutParams(sideParams);
                }
            }
            return;
        }

        // Orientation changed or first build: landscape puts the board beside a side column, portrait stacks everything.
        rebuilding = true;
        // The finally block clears rebuilding even if a step throws, so later calls are not locked
        // out.
        try {
            // Views may still sit inside sideLayout from a previous landscape build, which
            // rootLayout.removeAllViews() would not reach, so each is detached from its own parent
            // first.
            detachFromParent(scoreBar);
            detachFromParent(boardView);
            detachFromParent(bottomLayout);
            rootLayout.removeAllViews();

            if (sideLayout == null) {
                sideLayout = new LinearLayout(requireContext());
                sideLayout.setOrientation(LinearLayout.VERTICAL);
                sideLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            } else {
                sideLayout.removeAllViews();
            }

            int margin = dpToPx(16);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            LinearLayout.LayoutParams scoreBarParams = new LinearLayout.LayoutParams(-1, -2);
            scoreBarParams.setMargins(margin, margin, margin, 0);

            if (isLandscape) {
                rootLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams boardParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
                rootLayout.addView(boardView, boardParams);
                sideLayout.addView(scoreBar, scoreBarParams);
                View spacerTop = new View(requireContext());
                // Two spacers of equal weight above and below the controls centre them vertically
                // in the side column.
                sideLayout.addView(spacerTop, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                sideLayout.addView(bottomLayout, new LinearLayout.LayoutParams(-1, -2));
                View spacerBottom = new View(requireContext());
                sideLayout.addView(spacerBottom, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                LinearLayout.LayoutParams sideParams = new LinearLayout.LayoutParams(sideWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                rootLayout.addView(sideLayout, sideParams);
            } else {
                rootLayout.setOrientation(LinearLayout.VERTICAL);
                rootLayout.addView(scoreBar, scoreBarParams);
                // Zero height with weight 1 gives the board whatever height the score bar and
                // controls leave.
                LinearLayout.LayoutParams boardParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
                rootLayout.addView(boardView, boardParams);
                rootLayout.addView(bottomLayout, new LinearLayout.LayoutParams(-1, -2));
            }

            this.landscape = isLandscape;
            built = true;
            // Asks for insets again because bottomLayout has just been re-parented and its inset
            // padding listener must run again.
            ViewCompat.requestApplyInsets(bottomLayout);
        } finally {
            rebuilding = false;
        }
    }

    /**
     * Does nothing before levelView exists; otherwise it stores the level and shows its translated
     * text.
     */
    public final void setLevel(int newLevel) {
        if (levelView == null) {
            return;
        }

        // The pop animation runs only on a rise from a positive level, so the first setLevel(1)
        // with level at 0, and any equal or lower level, update silently.
        boolean levelChanged = level > 0 && newLevel > level;
        level = newLevel;
        levelView.setText(Translator.INSTANCE.format("Game_Level", newLevel));

        if (levelChanged) {
            // Cancelling the running animation first lets a quick second level-up restart from the
            // enlarged, faded state.
            levelView.animate().cancel();
            levelView.setScaleX(1.14f);
            levelView.setScaleY(1.14f);
            levelView.setAlpha(0.65f);
            levelView.animate().scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(420L).start();
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // If the host activity does not implement GameListener, listener stays null.
        if (context instanceof GameListener) {
            listener = (GameListener) context;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();

        LinearLayout rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(Color.rgb(24, 26, 32));

        scoreView = new TextView(context);
        scoreView.setGravity(Gravity.CENTER);
        scoreView.setTextColor(-1);
        scoreView.setTextSize(2, (float) 18);
        scoreView.setPadding(dpToPx(16), dpToPx(8), dpToPx(16), dpToPx(8));

        GradientDrawable scoreBackground = new GradientDrawable();
        scoreBackground.setColor(Color.rgb(31, 37, 45));
        scoreBackground.setCornerRadius((float) dpToPx(16));
        scoreBackground.setStroke(dpToPx(1), Color.rgb(57, 67, 79));
        scoreView.setBackground(scoreBackground);

        if (scoreView != null) {
            scoreView.setText(Translator.INSTANCE.format("Game_Score", 0));
        }

        levelView = new TextView(context);
        levelView.setGravity(Gravity.CENTER);
        levelView.setTextColor(Color.rgb(218, 227, 233));
        levelView.setTextSize(2, (float) 15);
        levelView.setTypeface(Typeface.DEFAULT_BOLD);
        levelView.setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(8));
        // Must follow creation of levelView, because setLevel ignores the call while levelView is
        // null.
        setLevel(1);

        scoreBar = createScoreBar(context, scoreView, levelView);

        View boardView = createBoardView(context, new CallbackAdapter(2, this));
        // The cast throws ClassCastException if a subclass's board view does not implement
        // GameControls.
        player = (GameControls) boardView;
        this.boardView = boardView;

        LinearLayout controlsLayout = new LinearLayout(context);
        bottomLayout = controlsLayout;
        controlsLayout.setOrientation(LinearLayout.VERTICAL);
        controlsLayout.setGravity(Gravity.CENTER);
        int basePadding = dpToPx(8);
        controlsLayout.setPadding(basePadding, basePadding, basePadding, basePadding);
        ViewCompat.setOnApplyWindowInsetsListener(controlsLayout, new InsetsPaddingListener(basePadding, 1));

        LinearLayout upRow = new LinearLayout(context);
        topControls = upRow;
        upRow.setGravity(Gravity.CENTER);
        // Forced left-to-right direction keeps the left, down and right order from being mirrored
        // in right-to-left locales.
        ViewCompat.setLayoutDirection(upRow, ViewCompat.LAYOUT_DIRECTION_LTR);
        // Weight-1 spacers on both sides of the weight-1 up key centre it at one third of the row
        // width, matching the width of each arrow key.
        upRow.addView(new View(requireContext()), new LinearLayout.LayoutParams(0, -1, 1.0f));
        addKeyButton(upRow, getUpLabel(), 'U', getUpDescriptionKey());
        upRow.addView(new View(requireContext()), new LinearLayout.LayoutParams(0, -1, 1.0f));

        // Starting width is the screen width minus 16dp, capped at 360dp; updateLayout replaces it
        // with the computed control width.
        int upRowWidth = Math.min(getResources().getDisplayMetrics().widthPixels - dpToPx(16), dpToPx(360));
        controlsLayout.addView(upRow, new LinearLayout.LayoutParams(upRowWidth, dpToPx(76)));

        LinearLayout arrowRow = new LinearLayout(context);
        arrowControls = arrowRow;
        arrowRow.setGravity(Gravity.CENTER);
        ViewCompat.setLayoutDirection(arrowRow, ViewCompat.LAYOUT_DIRECTION_LTR);
        addKeyButton(arrowRow, "←", 'L', "Game_Left");
        addKeyButton(arrowRow, "↓", 'D', "Game_Down");
        addKeyButton(arrowRow, "→", 'R', "Game_Right");

        int arrowRowWidth = Math.min(getResources().getDisplayMetrics().widthPixels - dpToPx(16), dpToPx(360));
        controlsLayout.addView(arrowRow, new LinearLayout.LayoutParams(arrowRowWidth, dpToPx(76)));

        // rootLayout is assigned before updateLayout runs, since updateLayout returns early while
        // it is null.
        rootLayout = rootView;
        updateLayout(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        rootView.addOnLayoutChangeListener(new LayoutChangeListener(1, this));

        ViewCompat.setOnApplyWindowInsetsListener(rootView, new MediaExtractorsFactory(3));
        ViewCompat.requestApplyInsets(controlsLayout);
        ViewCompat.requestApplyInsets(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Resetting built forces a full rebuild for the next view, and resetting level to 0 keeps
        // its first setLevel from animating.
        player = null;
        scoreView = null;
        levelView = null;
        rootLayout = null;
        sideLayout = null;
        bottomLayout = null;
        topControls = null;
        arrowControls = null;
        scoreBar = null;
        boardView = null;
        built = false;
        level = 0;
        super.onDestroyView();
    }

    @Override
    public final void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public final void onPause() {
        // Dropping every pending callback stops key auto-repeat before the player itself is
        // stopped.
        handler.removeCallbacksAndMessages(null);
        GameControls playerView = player;
        if (playerView != null) {
            playerView.stop();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        GameControls playerView = player;
        if (playerView != null) {
            playerView.start();
        }
    }
}
