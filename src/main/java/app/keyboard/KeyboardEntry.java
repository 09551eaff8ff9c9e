package app.keyboard;

import java.util.HashMap;

/**
 * One key of a configured keyboard, kept like KeyboardMap as a raw map of its attributes
 * (such as "kbId" for the keyboard it belongs to).
 */
public class KeyboardEntry extends HashMap {
}
