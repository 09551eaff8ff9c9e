package app.ui;

/**
 * Implemented by the activity that hosts CalculatorFragment; the fragment casts it to BaseActivity.
 */
public interface CalculatorListener {
}
