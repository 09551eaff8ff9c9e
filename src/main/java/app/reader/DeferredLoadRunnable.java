/*
 * Runnable that makes a question index active on a ChapterFragment and then shows the given
 * question with its answer.
 */
package app.reader;

import app.quiz.Answer;
import app.quiz.QuizQuestion;

/** Activates a question index and then shows the question with its answer. */
public final class DeferredLoadRunnable implements Runnable {

    public final ChapterFragment chapterFragment;
    public final Answer retry;
    public final QuizQuestion loader;
    public final int position;

    public DeferredLoadRunnable(ChapterFragment chapterFragment, int position, QuizQuestion loader, Answer retry) {
        this.chapterFragment = chapterFragment;
        this.position = position;
        this.loader = loader;
        this.retry = retry;
    }

    @Override
    public void run() {
        // The index is activated before showQuestion runs, so the question is shown with that
        // position already active.
        this.chapterFragment.setActiveQuestion(this.position, true);
        this.chapterFragment.showQuestion(this.loader, this.retry);
    }
}
