/*
 * Handles a click on a calculator key by running the CalculatorFragment operation chosen by the
 * actionType fixed at construction. Every branch first gives haptic feedback on the clicked view
 * and then calls the fragment. The sign-toggle branch instead rewrites the fragment's expression
 * text itself and stores it back.
 */
package app.ui;

import android.view.View;
import android.widget.Button;

import app.feed.TextFormat;
import app.util3.Clock;

public final class ActionClickListener implements View.OnClickListener
{
    public final CalculatorFragment target;

    /**
     * Selects the branch in onClick: 0 evaluate, 1 append the tag text, 2 apply the button label
     * as an operator, 3 backspace, 4 decimal point, 5 clear entry, 6 toggle sign; any other value
     * calls applyFunction.
     */
    public final int actionType;

    public ActionClickListener(CalculatorFragment target, int actionType)
    {
        this.actionType = actionType;
        this.target = target;
    }

    @Override
    public final void onClick(View v)
    {
        switch (this.actionType)
        {
            case 0:
            {
                CalculatorFragment fragment = this.target;
                // getClass() dereferences target, so a null target fails with a
                // NullPointerException before any feedback is given.
                fragment.getClass();

                v.performHapticFeedback(3);
                fragment.evaluate();
                return;
            }

            case 1:
            {
                CalculatorFragment fragment = this.target;
                fragment.getClass();

                v.performHapticFeedback(3);
                // The key's tag must hold a String; that text is what gets appended.
                Object obj = v.getTag();
                fragment.appendInput((String)obj);
                return;
            }

            case 2:
            {
                CalculatorFragment fragment = this.target;
                fragment.getClass();

                v.performHapticFeedback(3);
                // The clicked view must be a Button, and its visible label is passed on as the
                // operator.
                String obj = ((Button)v).getText().toString();
                fragment.applyOperator(obj);
                return;
            }

            case 3:
            {
                CalculatorFragment fragment = this.target;
                fragment.getClass();

                v.performHapticFeedback(3);
                fragment.backspace();
                return;
            }

            case 4:
            {
                CalculatorFragment fragment = this.target;
                fragment.getClass();

                v.performHapticFeedback(3);
                fragment.appendDecimal();
                return;
            }

            case 5:
            {
                CalculatorFragment fragment = this.target;
                fragment.getClass();

                v.performHapticFeedback(3);
                fragment.clearEntry();
                return;
            }

            case 6:
            {
                CalculatorFragment fragment = this.target;
                fragment.getClass();

                v.performHapticFeedback(3);
                // The just-evaluated flag and the repeat state are cleared before the expression
                // is edited.
                fragment.justEvaluated = false;
                fragment.resetRepeat();

                var expr = fragment.getExpression();
                // A null expression is treated as empty, so the toggle then inserts a lone minus
                // sign.
                var exp = (expr != null) ? expr : "";
                int length = exp.length();
                int index = Clock.findOperatorIndex(exp);

                // Toggle the minus sign in front of the current operand
                var result = "";
                // If the text from the operand index starts with the Unicode minus sign U+2212,
                // that one character is removed; otherwise it is inserted at that index. For
                // example, if the index for "7×3" is 2, the result is "7×−3", and a second press
                // gives "7×3" again.
                if ((index < length) && exp.substring(index).startsWith("\u2212"))
                {
                    String head = exp.substring(0, index);
                    String tail = exp.substring(index + 1);
                    result = TextFormat.concat(head, tail);
                }
                else
                {
                    String head = exp.substring(0, index);
                    String tail = exp.substring(index);
                    result = TextFormat.concat(head, "\u2212", tail);
                }

                // The toggled text replaces the whole expression.
                fragment.setExpression(result, true);
                return;
            }

            default:
            {
                CalculatorFragment fragment = this.target;
                fragment.getClass();

                v.performHapticFeedback(3);
                fragment.applyFunction();
            }
        }
    }
}
