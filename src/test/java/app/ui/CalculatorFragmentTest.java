/*
 * Drives the calculator fragment inside a bare FragmentActivity by clicking its key views. It then
 * reads the live result, the expression and the flags justEvaluated and hasError. Each test gets a
 * fresh fragment from the @Before method, committed with commitNow so its view exists before the
 * first press.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.bririvan.zh.tov.bible.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The calculator lock's screen: expressions typed on its keys are computed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalculatorFragmentTest {

    private CalculatorFragment fragment;

    @Before
    public void showCalculator() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new CalculatorFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    /**
     * Looks each key up in the fragment's view and clicks the keys in the given order, so the
     * order of ids is the order typed.
     */
    private void press(int... ids) {
        for (int id : ids) {
            View key = fragment.requireView().findViewById(id);
            key.performClick();
        }
    }

    @Test
    public void computesAnExpressionTypedOnTheKeys() {
        // Once laid out, the calculator is laid out again after a key, but not on every frame.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // A one-element array lets the lambda count layouts, since a local captured by a lambda
        // must be effectively final.
        int[] layouts = {0};
        fragment.panel.addOnLayoutChangeListener((view, l, t, r, b, oldL, oldT, oldR, oldB) -> layouts[0]++);
        press(R.id.calculator_digit_1, R.id.calculator_digit_2, R.id.calculator_add, R.id.calculator_digit_3,
                R.id.calculator_multiply, R.id.calculator_digit_4);
        // The result is shown live while typing, with multiplication before addition.
        assertEquals("24", fragment.resultView.getText().toString());
        // Running up to 100 main-looper tasks gives a relayout loop room to show itself. Fewer
        // than 5 layouts means the panel is not relaid out on every frame.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(String.valueOf(layouts[0]), layouts[0] < 5);

        press(R.id.calculator_equals);
        // Equals replaces the expression with its result: 12 + 3 × 4 = 12 + 12 = 24.
        assertEquals("24", fragment.getExpression());
        assertTrue(fragment.justEvaluated);
    }

    @Test
    public void equalsAgainRepeatsTheLastOperation() {
        press(R.id.calculator_digit_2, R.id.calculator_add, R.id.calculator_digit_3, R.id.calculator_equals);
        assertEquals("5", fragment.getExpression());

        // A second equals applies the last operation again to the result: 5 + 3 = 8.
        press(R.id.calculator_equals);
        assertEquals("8", fragment.getExpression());
    }

    @Test
    public void divisionByZeroShowsAnErrorAndKeepsTheExpression() {
        press(R.id.calculator_digit_7, R.id.calculator_divide, R.id.calculator_digit_0, R.id.calculator_equals);
        // Division by zero sets hasError and leaves justEvaluated false. The expression keeps what
        // was typed: seven, the divide key's sign, and zero.
        assertTrue(fragment.hasError);
        assertFalse(fragment.justEvaluated);
        assertEquals("7\u00f70", fragment.getExpression());
    }
}
