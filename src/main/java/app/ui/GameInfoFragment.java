package app.ui;

import android.content.Context;
import android.view.View;

import app.arcade.TetrisView;
import app.feed.CallbackAdapter;
import app.util3.Translator;

/**
 * The falling-blocks game: the up key rotates the piece, and left, right and down repeat while held.
 */
public class GameInfoFragment extends GameFragment {

    @Override
    public final String getUpDescriptionKey() {
        return "Game_Up";
    }

    @Override
    public final String getUpLabel() {
        // The label is a clockwise arrow, since the up key rotates the piece.
        return "\u21bb";
    }

    @Override
    public final boolean isRepeatKey(char key) {
        return key == 'L' || key == 'R' || key == 'D';
    }

    @Override
    public final int getExtraBottomPadding() {
        return 12;
    }

    @Override
    public final View createBoardView(Context context, CallbackAdapter callbacks) {
        final Translator translator = Translator.INSTANCE;
        return new TetrisView(context, callbacks,
                translator.translate("Game_Over"),
                translator.translate("Game_Restart"),
                translator.translate("Game_Score"));
    }
}
