/*
 * Evaluates arithmetic strings through ExpressionParser and checks each result to within 1e-9, or
 * checks that bad input throws.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The calculator lock's arithmetic: precedence, grouping, functions and errors. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExpressionParserTest {

    private static double eval(String text) {
        ExpressionParser parser = new ExpressionParser(text);
        // The parser needs nextChar called once before parseExpression, as eval does for every
        // case.
        parser.nextChar();
        return parser.parseExpression();
    }

    @Test
    public void precedenceAndGrouping() {
        assertEquals(14.0, eval("2 + 3 * 4"), 1e-9);
        assertEquals(20.0, eval("(2 + 3) * 4"), 1e-9);
        // Powers group to the right, so 2^3^2 is 2^9 = 512, not (2^3)^2 = 64. A leading minus
        // binds looser than the power, so -2^2 is -(2^2) = -4.
        assertEquals(512.0, eval("2^3^2"), 1e-9);
        assertEquals(-4.0, eval("-2^2"), 1e-9);
        assertEquals(2.5, eval("10 / 4"), 1e-9);
    }

    @Test
    public void functionsTakeDegrees() {
        // sin 30 gives 0.5 only in degrees. A function takes its argument with or without
        // parentheses.
        assertEquals(0.5, eval("sin 30"), 1e-9);
        assertEquals(3.0, eval("sqrt(9)"), 1e-9);
    }

    @Test
    public void unknownInputFails() {
        // An unknown function name and an unknown character both throw a RuntimeException.
        assertThrows(RuntimeException.class, () -> eval("foo(2)"));
        assertThrows(RuntimeException.class, () -> eval("2 + #"));
    }
}
