/*
 * Supplies a GameFragment screen with a fixed description key, an arrow label, 12 extra bottom
 * padding and a SnakeView board that receives the callbacks and the texts for the Game_Over,
 * Game_Restart and Game_Score keys.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import app.arcade.SnakeView;
import app.feed.CallbackAdapter;
import app.util3.Translator;

public class GameUpScreen extends GameFragment {

    @Override
    public final String getUpDescriptionKey() {
        return "Game_Up";
    }

    @Override
    public final String getUpLabel() {
        return "\u2191";
    }

    @Override
    public final int getExtraBottomPadding() {
        return 12;
    }

    @Override
    public final View createBoardView(Context context, CallbackAdapter callbacks) {
        // The texts are translated on each createBoardView call, so a new board gets the
        // Translator's current strings.
        final Translator translator = Translator.INSTANCE;
        return new SnakeView(context, callbacks,
                translator.translate("Game_Over"),
                translator.translate("Game_Restart"),
                translator.translate("Game_Score"));
    }
}
