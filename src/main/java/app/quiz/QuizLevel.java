/*
 * Holds a single integer level, fixed once by the constructor.
 */
package app.quiz;

final public class QuizLevel {

    public final int level;

    public QuizLevel(int level) {
        this.level = level;
    }
}
