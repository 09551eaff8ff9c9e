package app.quiz;

import app.annotations.AnnotationList;
import app.captions.SettingsList;
import app.util3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/** Quiz model holding questions, settings and recorded scores. */
public final class Quiz {
    public final AnnotationList questions = new AnnotationList();
    public final AnnotationList results = new AnnotationList();
    public final SettingsList settings = new SettingsList();
    public final ArrayList pending = new ArrayList();
    public final ArrayList groups = new ArrayList();
    public final AnnotationList scores = new AnnotationList();
    public boolean shuffled = false;

    public Quiz() {
        // Initialize default settings.
        settings.setBoolean("shuffle-questions", false);
        settings.setBoolean("auto-advance", false);
        settings.setInt(2000, "auto-advance-delay");
        settings.setBoolean("introduction-page", false);
        settings.putValue("introduction-page-text", "");
        settings.setBoolean("question-time-limit", false);
        settings.setInt(30, "question-time-limit-seconds");
        settings.setBoolean("show-progress", true);
    }

    /** Returns the access type for this quiz, read from settings["access-type"].
     * Returns null if the value is missing or not recognized. */
    public AccessType getAccessType() {
        AccessType fallback = AccessType.AFTER;
        String raw = settings.getString("access-type", "default");
        if (raw != null) {
            // The lookup is exact and case-sensitive; values not in byValue give null.
            return (AccessType) AccessType.byValue.get(raw);
        }
        return null;
    }

    /** Counts the questions whose visited flag is set. */
    public int countCorrect() {
        int count = 0;
        Iterator it = questions.iterator();
        // Counts start from zero again after prepareQuestions, which clears visited.
        while (it.hasNext()) {if (((QuizQuestion) it.next()).visited) count++;}
        return count;
    }

    /** Returns the per-question time limit in seconds. Uses the "question-time-limit-seconds"
     * setting, defaulting to 30. */
    public int getTimeLimitSeconds() {
        int limit = settings.getIntOr(30, "question-time-limit-seconds");
        // Zero or negative settings also fall back to 30.
        return (limit > 0) ? limit : 30;
    }

    /** Prepares the quiz for presentation. Assigns count and order numbers, shuffles
     * questions if configured, shuffles answers and resets state. */
    public void prepareQuestions() {
        if (!questions.isEmpty()) {
            // Assign count numbers if not set.
            if (((QuizQuestion) questions.get(0)).count <= 0) {
                int n = 1;
                Iterator it = questions.iterator();
                while (it.hasNext()) {((QuizQuestion) it.next()).count = n++;}
            }
            // Shuffle questions if configured.
            if (settings.getBoolean("shuffle-questions")) {
                Collections.shuffle(questions);
            }
            // Assign order and shuffle answers.
            int order = 1;
            Iterator oit = questions.iterator();
            while (oit.hasNext()) {
                QuizQuestion q = (QuizQuestion) oit.next();
                // Order is the shown position; e.g. counts 3, 1, 2 after a shuffle get order 1, 2,
                // 3.
                q.order = order++;
                q.locked = false;
                q.visited = false;
                Math.max(0L, 0L);
                // Answer options are reshuffled on every call, even when question shuffling is
                // off.
                Collections.shuffle(q.items);
            }
        }
    }

    /** Returns true if all questions have been answered. */
    public boolean allAnswered() {
        int count = 0;
        Iterator it = questions.iterator();
        while (it.hasNext()) {if (((QuizQuestion) it.next()).locked) count++;}
        // An empty question list counts as all answered.
        return count == questions.size();
    }

    /** Returns true if the quiz has been passed based on recorded scores. Takes the highest
     * recorded score and checks it against the pass mark threshold. */
    public boolean isPassed() {
        // With no scores the quiz is never passed, even if a score of 0 would meet the pass mark.
        if (scores.isEmpty()) return false;
        // Starting at 0 means negative levels are treated as 0.
        int bestLevel = 0;
        Iterator it = scores.iterator();
        while (it.hasNext()) {
            int level = ((QuizLevel) it.next()).level;
            if (level > bestLevel) bestLevel = level;
        }
        return meetsPassMark(bestLevel);
    }

    /** Checks whether a raw score meets the pass mark threshold. Supports percentage strings
     * (e.g. "60%") and raw score values. Without a pass mark, half the questions are required. */
    public boolean meetsPassMark(int score) {
        if (StringUtils.isNotBlank(settings.getString("pass-mark", ""))) {
            String passMark = settings.getString("pass-mark", "");
            int value = StringUtils.parseFirstInt(passMark);
            if (passMark.endsWith("%")) {
                // Integer division rounds down: 7 questions at "60%" give 420 / 100 = 4.
                int passScore = questions.size() * value / 100;
                return score >= passScore;
            }
            return score >= value;
        }
        else {
            // Default: half of the questions.
            return score >= questions.size() / 2;
        }
    }

    /** Starts the quiz afresh when its page is opened: the questions are prepared again. */
    public void reset() {
        prepareQuestions();
    }
}
