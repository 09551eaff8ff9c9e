package com.bririvan.zh.tov.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.reader.ChapterFragment;
import app.reader.ContentsFragment;

/** J16: the quiz book opened from the contents page. */
@RunWith(RobolectricTestRunner.class)
public class QuizJobTest {

    static String page(ChapterFragment quiz) {
        return ReadJobsTest.html(quiz.webView);
    }

    /** Taps the answer showing the text (the answers come in a shuffled order). */
    static void answer(ChapterFragment quiz, String text) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("selectQuizAnswer\\((\\d+)\\)\">" + text + "<").matcher(page(quiz));
        assertTrue(text, m.find());
        ReadJobsTest.click(quiz.webView, "Q-ANSWER-" + m.group(1));
    }

    @Test
    public void unlocksTheQuizAnswersItSeesTheScoreAndTriesAgain() throws InterruptedException {
        AppMainActivity main = AppStartTest.startApp();
        ContentsLinks.clickItem((ContentsFragment) AppStartTest.currentPage(main), "Bible Quiz");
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
        assertTrue(score.contains("3 / 4"));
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
    }
}
