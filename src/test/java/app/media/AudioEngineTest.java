package app.media;

import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A page's audio file that the assets don't hold is refused and nothing is queued, so that
 * ChapterFragment.playAudio goes on to the name as given (the read-along tests play shipped audio).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioEngineTest {

    @Test
    public void anAssetThatIsMissingIsRefused() {
        Context context = RuntimeEnvironment.getApplication();
        AudioEngine engine = new AudioEngine(context);
        assertFalse(engine.load(context.getAssets(), "audio/no-such-file.mp3"));
        assertFalse(engine.isReady());
        engine.release();
    }
}
