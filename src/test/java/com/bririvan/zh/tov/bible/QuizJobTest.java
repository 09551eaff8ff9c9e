package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.quiz.Quiz;
import app.quiz.QuizLevel;
import app.reader.ChapterFragment;
import app.reader.ContentsFragment;

/** The quiz book opened from the contents page. */
@RunWith(RobolectricTestRunner.class)
public class QuizJobTest {

    static String page(ChapterFragment quiz) {
        return ReadJobsTest.html(quiz.webView);
    }

    /** Whether the contents page shows an item (the quiz is the only lockable one) with the lock. */
    static boolean locked(ContentsFragment contents) {
        return ReadJobsTest.html(contents.webView).contains(" contents-item-locked\" id=\"I-");
    }

    /** Taps the answer showing the text (the answers come in a shuffled order). */
    static void answer(ChapterFragment quiz, String text) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("selectQuizAnswer\\((\\d+)\\)\">" + text + "<").matcher(page(quiz));
        assertTrue(text, m.find());
        ReadJobsTest.click(quiz.webView, "Q-ANSWER-" + m.group(1));
    }

    @Test
    public void unlocksTheQuizAnswersItSeesTheScoreTriesAgainAndKeepsItAfterARestart() throws InterruptedException {
        AppMainActivity main = AppStartTest.startApp();
        ContentsFragment start = (ContentsFragment) AppStartTest.currentPage(main);
        assertTrue(locked(start));
        ContentsLinks.clickItem(start, "Bible Quiz");
        ChapterFragment quiz = ReadJobsTest.shownChapter(main);
        // The quiz is locked by a code: the keypad shows until the right code is typed.
        assertTrue(page(quiz).contains("id=\"input-box\""));
        ReadJobsTest.click(quiz.webView, "Q-UNLOCK-9999");
        assertTrue(page(quiz).contains("id=\"input-box\""));
        ReadJobsTest.click(quiz.webView, "Q-UNLOCK-1234");
        assertTrue(page(quiz).contains("What did God create in the beginning?"));

        // Right, wrong, right, right; the next button moves on after each answer.
        for (String answer : new String[] {"The heavens and the earth", "Trees", "The seventh day", "Cana"}) {
            answer(quiz, answer);
            ReadJobsTest.click(quiz.webView, "Q-NEXT");
        }
        String score = page(quiz);
        assertTrue(score, score.contains("Score: 3 / 4"));
        assertTrue(score.contains("Excellent!") == false && score.contains("Good work!"));

        Cursor rows = quiz.getAppApplication().miscHolder.getDatabase().rawQuery("SELECT book, action, score FROM quiz", null);
        assertTrue(rows.moveToFirst());
        assertEquals("U", rows.getString(1));
        assertTrue(rows.moveToNext());
        assertEquals("QZ1", rows.getString(0));
        assertEquals("S", rows.getString(1));
        assertEquals(3, rows.getInt(2));
        rows.close();

        ReadJobsTest.click(quiz.webView, "Q-TRY-AGAIN");
        assertTrue(page(quiz).contains("What did God create in the beginning?"));
        assertTrue(page(quiz).contains("1 / 4"));
        // The new run's score, under its label, starts again from 0.
        assertTrue(page(quiz).contains(">Score</span><span class=\"quiz-header-score-value\" id=\"quiz-header-score\">0<"));

        // Back on the contents page the quiz shows no lock.
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(locked((ContentsFragment) AppStartTest.top(main)));

        // After a restart (a new application on the same files) the unlock and the score are read
        // back from the quiz table: no lock, no keypad, and the quiz counts as passed.
        AppMainActivity again = AppStartTest.restartApp();
        ContentsFragment contents = (ContentsFragment) AppStartTest.currentPage(again);
        assertFalse(locked(contents));
        ContentsLinks.clickItem(contents, "Bible Quiz");
        ChapterFragment quizAgain = ReadJobsTest.shownChapter(again);
        assertTrue(page(quizAgain).contains("What did God create in the beginning?"));
        Quiz kept = quizAgain.getCurrentDocument().getLayoutCache();
        assertEquals(3, ((QuizLevel) kept.scores.get(0)).level);
        assertTrue(kept.isPassed());
    }
}
