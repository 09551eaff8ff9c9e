/*
 * A Runnable for deferred work on a ChapterFragment, with the job picked by an action code. Code 1
 * drives the quiz countdown. It re-posts the fragment's quizTimerTask every 100 ms while the
 * current, unlocked question on the quiz page still has time left. When time runs out it locks the
 * question, saves the score after the last question, and either speaks feedback or selects the
 * chosen answer and moves on. Codes 6 and 7 chain: 6 prepares the layout and posts a code-7 task,
 * which tells the menu pane listener that the page is displayed.
 */
package app.reader;

import android.os.Handler;

import com.bririvan.zh.tov.bible.AppApplication;

import app.annotations.AnnotationList;
import app.feed.TaggedCallback;
import app.main.BaseReaderActivity2;
import app.quiz.Quiz;
import app.quiz.QuizQuestion;
import app.ui3.MenuPaneListener;

public final class QuizTimerTask implements Runnable {
    public final int action;
    public final ChapterFragment target;

    public QuizTimerTask(final ChapterFragment fragment, final int action) {
        this.action = action;
        this.target = fragment;
    }

    @Override
    public void run() {
        switch (this.action) {

            case 0:
                // Only raises the flag; acting on it is left to the fragment.
                this.target.retryPending =  true;
                break;

            // Updates the quiz timer and locks the question once time runs out.
            case 1:
                final ChapterFragment targetFragment = this.target;
                final QuizQuestion currentQuestion = this.target.getCurrentQuizQuestion();

                // Each check must pass for the countdown to continue, or the timer stops. The
                // quizTimeLimit > 0 check also keeps the division below from dividing by zero.
                if (targetFragment.quizTimerActive && currentQuestion != null && !currentQuestion.locked && targetFragment.currentPage == targetFragment.quizPage && targetFragment.quizTimeLimit > 0) {
                    final long now = System.currentTimeMillis();
                    final long elapsed = now - targetFragment.quizStartTime;
                    // Example: with a 30000 ms limit started 12500 ms ago, remaining is 17500,
                    // seconds is 17.5, and integer division gives 41 percent. Once elapsed passes
                    // the limit, remaining clamps to 0 and the percentage caps at 100.
                    final long remaining = Math.max(0, targetFragment.quizTimeLimit - elapsed);

                    // Shows the percentage of time elapsed and the seconds remaining.
                    final double seconds = remaining / 1000.0;
                    final int percentageTimeElapsed = (int)Math.min(100, elapsed * 100 / targetFragment.quizTimeLimit);
                    // Sends the progress to the page script, for example as
                    // setQuizTimingProgress(41, 17.5).
                    targetFragment.runScript("setQuizTimingProgress(" + percentageTimeElapsed + ", " + seconds + ")");

                    if (elapsed >= targetFragment.quizTimeLimit) {
                        final Quiz quizCreater = targetFragment.getQuiz();

                        final QuizQuestion question = targetFragment.getCurrentQuizQuestion();
                        // Re-read and re-checked, so a question locked by another path in the
                        // meantime is not processed twice.
                        if (question != null && !question.locked) {
                            final long timeElapsed = targetFragment.getQuizTimeElapsed();
                            final long seconds2 = Math.max(0, timeElapsed);
                            // A timed-out question is locked and marked not visited before
                            // updateQuestionState is told false.
                            question.locked = true;
                            question.visited = false;

                            targetFragment.updateQuestionState(question, false);

                            final AnnotationList questions = quizCreater.questions;
                            final int index = questions.indexOf(question);
                            // The score is saved only when the timed-out question is the last one
                            // in the quiz. indexOf returns -1 for a question not in the list, so
                            // nothing is saved in that case.
                            if (index == questions.size() - 1) {
                                final AppApplication app = targetFragment.getAppApplication();
                                // The manager is created lazily on the application and reused on
                                // later saves.
                                if (app.miscHolder == null) {
                                    app.miscHolder = new MediaQuizManager(app, app.sharedState);
                                }

                                app.miscHolder.saveScore(targetFragment.getCurrentBook(), targetFragment.getCurrentDocument(), quizCreater.countCorrect());
                            }

                            // With quiz audio on, the rest of the flow continues from the
                            // TaggedCallback once feedback is spoken. Without audio it continues
                            // only if the question is still current.
                            if (targetFragment.getConfig().isQuizAudioEnabled()) {
                                final String prompt = targetFragment.getFeedbackText(false);
                                final TaggedCallback callback = new TaggedCallback(16, targetFragment, question, false);
                                targetFragment.speakText(prompt, callback);
                            } else if (question == targetFragment.getCurrentQuizQuestion()) {
                                final int lastSelectedChoice = question.findSelectedIndex();
                                final boolean requestStopTTS = true;
                                // A negative index means no choice was made, so no answer is
                                // selected.
                                if (lastSelectedChoice >= 0) {
                                    targetFragment.selectAnswer(lastSelectedChoice, requestStopTTS);
                                }

                                // The "auto-advance" setting decides between showing a next button
                                // and moving straight to the next question.
                                if (!targetFragment.getQuiz().settings.getBoolean("auto-advance")) {
                                    targetFragment.runScript("showNextButton()");
                                } else {
                                    targetFragment.goToNextQuestion();
                                }
                            }
                        }

                        // Time is up; stop the timer.
                        targetFragment.stopQuizTimer();
                    } else {
                        final Handler handler = targetFragment.handler;
                        // Re-posts the fragment's own quizTimerTask instance rather than this one,
                        // 100 ms later.
                        handler.postDelayed(targetFragment.quizTimerTask, 100);
                    }
                } else {
                    // The timer no longer applies; stop it.
                    targetFragment.stopQuizTimer();
                }
                break;

            case 2:
                // pendingPosition is read when the task runs, not when it is created.
                this.target.goToPosition(this.target.pendingPosition);
                break;

            case 3:
                this.target.reload();
                break;

            case 4:
                this.target.updatePageState();
                break;

            case 5:
                final AudioPlayerFragment audioFragment = ((BaseReaderActivity2)this.target.actionListener).getBookViewer();
                // The host may have no audio fragment at that moment, so the refresh is skipped.
                if (audioFragment != null) {
                    audioFragment.refreshControls();
                }
                break;

            case 6:
                this.target.prepareLayout();
                final Handler handler = this.target.handler;
                // Without a handler the follow-up step cannot be delayed, so the page-displayed
                // notice is sent immediately.
                if (handler != null) {
                    handler.postDelayed(new QuizTimerTask(this.target, 7), 100);
                } else {
                    final MenuPaneListener menuPaneListener = this.target.menuPaneListener;
                    if (menuPaneListener != null) {
                        ((BaseReaderActivity2)menuPaneListener).onPageDisplayed();
                    }
                }
                break;

            default: {
                // Covers code 7, which is posted by code 6, and any other code.
                final MenuPaneListener menuPaneListener = this.target.menuPaneListener;
                if (menuPaneListener != null) {
                    ((BaseReaderActivity2)menuPaneListener).onPageDisplayed();
                }
                break;
            }
        }
    }
}
