/*
 * Game view contract: apply a move character, start ticking, stop ticking.
 */
package app.arcade;

public interface GameControls {
    void move(char c);

    void start();

    void stop();
}
