/*
 * Runs an on-screen calculator whose expression lives only in the text of expressionView. Button
 * clicks, long presses, the key listener and paste call edit methods that build a new string and
 * hand it to setExpression. setExpression shows the string and can ask computeResult for a live
 * preview in resultView; hasError marks when that view holds a message instead of a number.
 * evaluate replaces the expression with the result and sets justEvaluated, so the next digit
 * starts fresh, while repeatOperator and repeatOperand let a second equals repeat the last step.
 * The expression and these fields survive recreation through the saved-state bundle.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import com.bririvan.zh.tov.bible.R;

import app.captions.UserPageStyles;
import app.feed.TextFormat;
import app.ui4.ActivityModeTask;
import app.ui4.BaseActivity;
import app.util3.Clock;
import app.util3.StringUtils;
import app.util3.Translator;

public class CalculatorFragment extends BaseNavigationFragment {
  /**
   * Keys under which onSaveInstanceState writes state and onCreateView reads it back, so both must
   * use the same strings.
   */
  private static final String KEY_EXPRESSION = "calculator_expression";
  private static final String KEY_JUST_EVALUATED = "calculator_just_evaluated";
  private static final String KEY_REPEAT_OPERATOR = "calculator_repeat_operator";
  private static final String KEY_REPEAT_OPERAND = "calculator_repeat_operand";

  /**
   * Fill, pressed fill and stroke colours for each button style, chosen by styleButton;
   * createButtonDrawable also derives the pressed outline from the stroke.
   */
  private static final int NORMAL_BUTTON_COLOR = Color.rgb(43, 51, 61);
  private static final int NORMAL_BUTTON_PRESSED_COLOR = Color.rgb(70, 84, 99);
  private static final int NORMAL_BUTTON_STROKE_COLOR = Color.rgb(78, 93, 108);
  private static final int OPERATOR_BUTTON_COLOR = Color.rgb(38, 78, 94);
  private static final int OPERATOR_BUTTON_PRESSED_COLOR = Color.rgb(52, 102, 122);
  private static final int OPERATOR_BUTTON_STROKE_COLOR = Color.rgb(73, 125, 145);
  private static final int FUNCTION_BUTTON_COLOR = Color.rgb(64, 59, 62);
  private static final int FUNCTION_BUTTON_PRESSED_COLOR = Color.rgb(91, 75, 78);
  private static final int FUNCTION_BUTTON_STROKE_COLOR = Color.rgb(111, 88, 91);
  private static final int EQUAL_BUTTON_COLOR = Color.rgb(31, 130, 116);
  private static final int EQUAL_BUTTON_PRESSED_COLOR = Color.rgb(42, 158, 140);
  private static final int EQUAL_BUTTON_STROKE_COLOR = Color.rgb(76, 177, 158);
  private static final int BUTTON_TEXT_COLOR = Color.rgb(238, 244, 247);

  /**
   * Set in onCreateView and nulled in onDestroyView, so code that can run after the view is gone
   * must check for null, as getExpression, clearError and the scroll posts do.
   */
  public LinearLayout panel;
  public View card;
  public LinearLayout keypad;
  public HorizontalScrollView expressionScroll;
  public HorizontalScrollView resultScroll;
  public TextView expressionView;
  public TextView resultView;
  public CalculatorListener listener;

  /**
   * Built from the default locale in onCreateView; decimalSeparator is the character the keypad
   * inserts and the one passed to the Clock parsing calls.
   */
  public DecimalFormat decimalFormat;
  public char decimalSeparator;
  /**
   * justEvaluated is true right after evaluate shows a result, so appendInput and appendDecimal
   * then start a new expression. hasError is set by showError2 and cleared by clearError; while it
   * is set, copyResult refuses and evaluate does not take the result.
   */
  public boolean justEvaluated;
  public boolean hasError;
  /**
   * Empty strings mean there is nothing to repeat; evaluate fills them, and most edits clear them
   * through resetRepeat.
   */
  public String repeatOperator = "";
  public String repeatOperand = "";

  @Nullable
  @Override
  public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_calculator, container, false);

    // Keeps the locale separator for input but forces an ASCII zero and minus for output, so
    // formatNumber can swap a leading '-' for the keypad minus. The pattern keeps at least one
    // integer digit and up to eight fraction digits, and with grouping off 1234.5 prints as 1234
    // followed by the separator and 5.
    DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
    decimalSeparator = symbols.getDecimalSeparator();
    symbols.setZeroDigit('0');
    symbols.setMinusSign('-');
    decimalFormat = new DecimalFormat("#0.########", symbols);
    decimalFormat.setGroupingUsed(false);

    panel = view.findViewById(R.id.calculator_panel);
    panel.setBackgroundColor(Color.rgb(24, 26, 32));
    card = view.findViewById(R.id.calculator_card);
    card.setBackground(createRoundedDrawable(Color.rgb(31, 37, 45), Color.rgb(57, 67, 79), 20));
    ViewCompat.setElevation(card, dpToPx(2));
    // The card and keypad follow the window's layout direction, while the two text lines below are
    // forced left to right so expressions read the same in right-to-left locales.
    ViewCompat.setLayoutDirection(card, getActivity().getWindow().getDecorView().getLayoutDirection());

    expressionView = view.findViewById(R.id.calculator_expression);
    expressionView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    expressionView.setTextColor(Color.WHITE);
    expressionView.setText("");
    expressionView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    // Long presses are told apart by code: 0 for the expression, 1 for the result, 2 for backspace
    // and 3 for clear.
    expressionView.setOnLongClickListener(new LongClickListener(this, 0));
    expressionScroll = view.findViewById(R.id.calculator_expression_scroll);
    resultView = view.findViewById(R.id.calculator_result);
    resultView.setTextColor(Color.rgb(174, 190, 201));
    resultView.setText("");
    resultView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    resultView.setOnLongClickListener(new LongClickListener(this, 1));
    resultScroll = view.findViewById(R.id.calculator_result_scroll);

    ImageButton backspaceButton = view.findViewById(R.id.calculator_backspace);
    backspaceButton.setBackground(createButtonDrawable(Color.rgb(43, 51, 61), Color.rgb(70, 84, 99), Color.rgb(78, 93, 108)));
    ImageViewCompat.setImageTintList(backspaceButton, ColorStateList.valueOf(Color.rgb(238, 244, 247)));
    ViewCompat.setElevation(backspaceButton, dpToPx(2));
    backspaceButton.setContentDescription(Translator.INSTANCE.translate("Calculator_Backspace"));
    // Click actions are told apart by code: 0 equals, 1 digits, 2 operators, 3 backspace, 4
    // decimal, 5 clear, 6 sign and 7 percent.
    backspaceButton.setOnClickListener(new ActionClickListener(this, 3));
    backspaceButton.setOnLongClickListener(new LongClickListener(this, 2));

    keypad = view.findViewById(R.id.calculator_keypad);
    ViewCompat.setLayoutDirection(keypad, getActivity().getWindow().getDecorView().getLayoutDirection());

    bindDigitButton(R.id.calculator_digit_0);
    bindDigitButton(R.id.calculator_digit_1);
    bindDigitButton(R.id.calculator_digit_2);
    bindDigitButton(R.id.calculator_digit_3);
    bindDigitButton(R.id.calculator_digit_4);
    bindDigitButton(R.id.calculator_digit_5);
    bindDigitButton(R.id.calculator_digit_6);
    bindDigitButton(R.id.calculator_digit_7);
    bindDigitButton(R.id.calculator_digit_8);
    bindDigitButton(R.id.calculator_digit_9);

    // Multiply, divide and minus use the Unicode signs; pasteExpression maps ASCII input onto
    // these same characters, and applyOperator compares against the Unicode minus.
    bindOperatorButton(R.id.calculator_multiply, "\u00d7", "Calculator_Multiply");
    bindOperatorButton(R.id.calculator_divide, "\u00f7", "Calculator_Divide");
    bindOperatorButton(R.id.calculator_add, "+", "Calculator_Add");
    bindOperatorButton(R.id.calculator_subtract, "\u2212", "Calculator_Subtract");

    Button decimalButton = view.findViewById(R.id.calculator_decimal);
    styleButton(decimalButton, 0);
    // The key shows the locale separator, the same character appendDecimal inserts.
    decimalButton.setText(String.valueOf(decimalSeparator));
    decimalButton.setContentDescription(Translator.INSTANCE.translate("Calculator_Decimal"));
    decimalButton.setOnClickListener(new ActionClickListener(this, 4));

    Button clearButton = view.findViewById(R.id.calculator_clear);
    clearButton.setText("C");
    styleButton(clearButton, 1);
    clearButton.setContentDescription(Translator.INSTANCE.translate("Calculator_Clear"));
    clearButton.setOnClickListener(new ActionClickListener(this, 5));
    clearButton.setOnLongClickListener(new LongClickListener(this, 3));

    Button signButton = view.findViewById(R.id.calculator_plus_minus);
    signButton.setText("±");
    styleButton(signButton, 1);
    signButton.setContentDescription(Translator.INSTANCE.translate("Calculator_Change_Sign"));
    signButton.setOnClickListener(new ActionClickListener(this, 6));

    Button percentButton = view.findViewById(R.id.calculator_percent);
    percentButton.setText("%");
    styleButton(percentButton, 1);
    percentButton.setContentDescription(Translator.INSTANCE.translate("Calculator_Percent"));
    percentButton.setOnClickListener(new ActionClickListener(this, 7));

    Button equalsButton = view.findViewById(R.id.calculator_equals);
    equalsButton.setText("=");
    styleButton(equalsButton, 3);
    equalsButton.setContentDescription(Translator.INSTANCE.translate("Calculator_Equals"));
    equalsButton.setOnClickListener(new ActionClickListener(this, 0));

    panel.addOnLayoutChangeListener(new LayoutChangeListener(0, this));
    int horizontalPadding = dpToPx(8);
    ViewCompat.setOnApplyWindowInsetsListener(panel, new InsetsPaddingListener(horizontalPadding, 0));
    // requestApplyInsets makes the insets listener run now instead of waiting for the next inset
    // change.
    ViewCompat.requestApplyInsets(panel);

    // A focusable root can hold focus, so its key listener can receive key events; onResume later
    // requests focus on the panel.
    view.setFocusableInTouchMode(true);
    view.setOnKeyListener(new CalculatorKeyListener(this));

    // With no saved state the calculator starts empty. Restoring uses setExpression without live
    // evaluation, so the result line stays blank until the next edit, while the restored repeat
    // fields still let a second equals repeat.
    String expression = "";
    if (savedInstanceState != null) {
      expression = savedInstanceState.getString(KEY_EXPRESSION, "");
      justEvaluated = savedInstanceState.getBoolean(KEY_JUST_EVALUATED, false);
      repeatOperator = savedInstanceState.getString(KEY_REPEAT_OPERATOR, "");
      repeatOperand = savedInstanceState.getString(KEY_REPEAT_OPERAND, "");
    }

    setExpression(expression, false);
    view.post(new ViewTask(view, 0));
    return view;
  }

  @Override
  public final int getExtraBottomPadding() {
    return 5;
  }

  @Override
  public final void onAttach(@NonNull Context context) {
    super.onAttach(context);

    // The listener is set only when the host implements CalculatorListener; evaluate later casts
    // this same object to BaseActivity.
    if (context instanceof CalculatorListener) {
      listener = (CalculatorListener) context;
    }
  }

  @Override
  public final void onResume() {
    super.onResume();

    if (null != panel) {
      panel.requestFocus();
    }
  }

  @Override
  public final void onDestroyView() {
    panel = null;
    card = null;
    keypad = null;
    expressionScroll = null;
    resultScroll = null;
    expressionView = null;
    resultView = null;
    super.onDestroyView();
  }

  @Override
  public final void onDetach() {
    listener = null;
    super.onDetach();
  }

  @Override
  public final void onSaveInstanceState(@NonNull Bundle outState) {
    // getExpression returns an empty string once the views are gone, so state saved after
    // onDestroyView holds an empty expression.
    outState.putString(KEY_EXPRESSION, getExpression());
    outState.putBoolean(KEY_JUST_EVALUATED, justEvaluated);
    outState.putString(KEY_REPEAT_OPERATOR, repeatOperator);
    outState.putString(KEY_REPEAT_OPERAND, repeatOperand);
    super.onSaveInstanceState(outState);
  }

  public final void bindDigitButton(int buttonId) {
    // Needs panel to be set already, which onCreateView does before it binds any button. The key
    // label is taken from the button's tag, which must be a String.
    Button button = panel.findViewById(buttonId);
    button.setText((String) button.getTag());
    styleButton(button, 0);
    button.setOnClickListener(new ActionClickListener(this, 1));
  }

  public final void bindOperatorButton(int buttonId, @NonNull String symbol, @NonNull String contentKey) {
    Button button = panel.findViewById(buttonId);
    button.setText(symbol);
    button.setContentDescription(Translator.INSTANCE.translate(contentKey));
    styleButton(button, 2);
    button.setOnClickListener(new ActionClickListener(this, 2));
  }

  /**
   * Styles a keypad button: 0 for digits, 1 for functions, 2 for operators and 3 for equals.
   */
  public final void styleButton(@NonNull Button button, int style) {
    int baseColor;
    int pressedColor;
    int strokeColor;

    if (style == 2) {
      baseColor = OPERATOR_BUTTON_COLOR;
      pressedColor = OPERATOR_BUTTON_PRESSED_COLOR;
      strokeColor = OPERATOR_BUTTON_STROKE_COLOR;
    } else if (style == 3) {
      baseColor = EQUAL_BUTTON_COLOR;
      pressedColor = EQUAL_BUTTON_PRESSED_COLOR;
      strokeColor = EQUAL_BUTTON_STROKE_COLOR;
    } else if (style == 1) {
      baseColor = FUNCTION_BUTTON_COLOR;
      pressedColor = FUNCTION_BUTTON_PRESSED_COLOR;
      strokeColor = FUNCTION_BUTTON_STROKE_COLOR;
    } else {
      baseColor = NORMAL_BUTTON_COLOR;
      pressedColor = NORMAL_BUTTON_PRESSED_COLOR;
      strokeColor = NORMAL_BUTTON_STROKE_COLOR;
    }

    button.setTextColor(BUTTON_TEXT_COLOR);
    // Digits use normal weight and every other style bold; any style number other than 1, 2 or 3
    // gets the digit colours.
    button.setTypeface(Typeface.DEFAULT, style == 0 ? Typeface.NORMAL : Typeface.BOLD);
    button.setGravity(Gravity.CENTER);
    button.setIncludeFontPadding(false);
    // Padding and minimum widths are zeroed so the layout alone sets the width, while the height
    // stays at least 48 dp.
    button.setPadding(0, 0, 0, 0);
    button.setMinWidth(0);
    button.setMinHeight(dpToPx(48));
    button.setMinimumWidth(0);
    button.setMinimumHeight(dpToPx(48));
    button.setAllCaps(false);
    button.setBackground(createButtonDrawable(baseColor, pressedColor, strokeColor));
    ViewCompat.setElevation(button, dpToPx(2));
  }

  @NonNull
  public final StateListDrawable createButtonDrawable(int normalColor, int pressedColor, int strokeColor) {
    StateListDrawable drawable = new StateListDrawable();
    // The pressed outline is the stroke colour lightened by 24 per channel and capped at 255, so a
    // stroke of rgb(78, 93, 108) becomes rgb(102, 117, 132).
    int rippleColor = Color.rgb(Math.min(255, Color.red(strokeColor) + 24), Math.min(255, Color.green(strokeColor) + 24), Math.min(255, Color.blue(strokeColor) + 24));
    // The pressed state is added first because StateListDrawable uses the first matching entry,
    // and the empty state set matches every state.
    drawable.addState(new int[]{ android.R.attr.state_pressed }, createRoundedDrawable(pressedColor, rippleColor, 18));
    drawable.addState(new int[]{}, createRoundedDrawable(normalColor, strokeColor, 18));
    return drawable;
  }

  @NonNull
  public final GradientDrawable createRoundedDrawable(int color, int strokeColor, int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setShape(GradientDrawable.RECTANGLE);
    drawable.setColor(color);
    drawable.setStroke(dpToPx(1), strokeColor);
    drawable.setCornerRadius(dpToPx(radiusDp));
    return drawable;
  }

  public final void appendDecimal() {
    // After a result, a separator starts a new number instead of extending the result.
    String expression = justEvaluated ? "" : getExpression();
    justEvaluated = false;
    resetRepeat();
    char separator = decimalSeparator;
    if (null == expression) {
      expression = "";
    }

    // Only one decimal separator is allowed in the number being typed.
    String lastNumber = expression.substring(Clock.startOfLastNumber(expression));
    // Checking '.' as well as the locale separator keeps a number that already holds a dot from
    // getting a second separator in comma locales.
    if (lastNumber.indexOf(separator) < 0 && lastNumber.indexOf('.') < 0) {
      // A separator typed where the last number is blank or just the minus sign gets a leading
      // zero, giving "0," or "−0," in a comma locale.
      if (StringUtils.isBlank(lastNumber) || "\u2212".equals(lastNumber)) {
        expression = expression.concat("0");
      }
      expression = expression + separator;
    }
    setExpression(expression, true);
  }

  public final void appendInput(@NonNull String input) {
    // Input is appended unchecked, so callers decide which text may arrive here.
    String expression = justEvaluated ? "" : getExpression();
    justEvaluated = false;
    resetRepeat();
    setExpression(expression + input, true);
  }

  public final void applyOperator(@NonNull String operator) {
    // Unlike digits, an operator after a result continues from that result, which evaluate left in
    // the expression view.
    justEvaluated = false;
    resetRepeat();
    String expression = getExpression();
    if (null == expression) {
      expression = "";
    }

    if (StringUtils.isBlank(expression)) {
      // Only a minus sign may start an expression.
      if ("\u2212".equals(operator)) {
        expression = "\u2212";
      }
    } else if (!Clock.endsWithOperator(expression)) {
      expression = TextFormat.concat(expression, operator);
    } else if ("\u2212".equals(operator) && !expression.endsWith("\u2212")) {
      expression = TextFormat.concat(expression, operator);
    } else {
      // Replace the trailing operators with the new one.
      while (Clock.endsWithOperator(expression)) {
        expression = expression.substring(0, expression.length() - 1);
      }
      // If stripping left nothing, as with a lone "−", only a minus may start again.
      if (StringUtils.isNotBlank(expression)) {
        expression = TextFormat.concat(expression, operator);
      } else if ("\u2212".equals(operator)) {
        expression = "\u2212";
      }
    }
    setExpression(expression, true);
  }

  public final void applyFunction() {
    String expression = getExpression();
    if (StringUtils.isBlank(expression) || Clock.endsWithOperator(expression)) {
      return;
    }

    // Evaluates the whole expression and swaps the last number for the formatted value, keeping
    // the text before it. An infinite or NaN value leaves the expression unchanged without a
    // message; only a thrown RuntimeException shows an error.
    int numberStart = Clock.startOfLastNumber(expression);
    try {
      double value = Clock.evaluate(decimalSeparator, expression);
      if (!Double.isInfinite(value) && !Double.isNaN(value)) {
        justEvaluated = false;
        resetRepeat();
        setExpression(expression.substring(0, numberStart) + formatNumber(value), true);
      }
    } catch (RuntimeException ignored) {
      showError2("Calculator_Invalid_Expression");
    }
  }

  public final void clearEntry() {
    justEvaluated = false;
    resetRepeat();
    String expression = getExpression();
    // Removes only the number being typed: the text is cut back to the index that
    // Clock.startOfLastNumber returns, or cleared when that index is 0, and a blank expression or
    // a trailing operator clears everything.
    if (StringUtils.isBlank(expression) || Clock.endsWithOperator(expression)) {
      setExpression("", true);
      return;
    }

    int numberStart = Clock.startOfLastNumber(expression);
    setExpression(numberStart > 0 ? expression.substring(0, numberStart) : "", true);
  }

  public final void backspace() {
    String expression = getExpression();
    justEvaluated = false;
    resetRepeat();
    // Drops the last character; when nothing is left to delete, it only empties the result line,
    // which may be holding an error message.
    if (StringUtils.isNotBlank(expression)) {
      setExpression(expression.substring(0, expression.length() - 1), true);
    } else {
      clearError();
    }
  }

  /**
   * Evaluates the expression. Pressing equals again right after a result repeats the last operator
   * and operand.
   */
  public final void evaluate() {
    // An expression matching the stored calculator code is reported to the activity.
    String code = getExpression();
    char separator = decimalSeparator;
    // The code is compared with the separator turned into '.', so one stored code matches in both
    // dot and comma locales. The check runs before evaluation and whether or not the expression
    // computes.
    if (separator != '.') {
      code = code.replace(separator, '.');
    }
    if (StringUtils.isNotBlank(code)) {
      CalculatorListener currentListener = listener;
      if (null != currentListener) {
        // The listener must be a BaseActivity for this cast. A match sets securityUnlocked and
        // posts ActivityModeTask on the main looper 400 ms later.
        BaseActivity activity = (BaseActivity) currentListener;
        UserPageStyles pageStyles = activity.getSession().accessSettings;
        if (null != pageStyles && pageStyles.host.getString("calc-code", "").equals(code)) {
          activity.securityUnlocked = true;
          new Handler(Looper.getMainLooper()).postDelayed(new ActivityModeTask(activity, 0), 400L);
        }
      }
    }

    String expression = getExpression();

    // A second equals with both repeat values stored appends them to the shown result: after "2+3"
    // gives 5, pressing again computes "5+3" and shows 8.
    if (this.justEvaluated && StringUtils.isNotBlank(this.repeatOperator) && StringUtils.isNotBlank(this.repeatOperand)) {
      expression = androidx.concurrent.futures.a_2.n(expression).append(this.repeatOperator).append(this.repeatOperand).toString();
    } else {
      Pair<String, String> repeat = null;
      // Otherwise the single character at the last operator index becomes the operator and
      // everything after it the operand. A trailing operator, an operator in the last position or
      // none found clears both.
      if (StringUtils.isNotBlank(expression) && !Clock.endsWithOperator(expression)) {
        int operatorIndex = Clock.findOperatorIndex(expression.length() - 1, expression);
        if (operatorIndex >= 0 && operatorIndex < expression.length() - 1) {
          repeat = new Pair<>(expression.substring(operatorIndex, operatorIndex + 1), expression.substring(operatorIndex + 1));
        }
      }
      if (null != repeat) {
        this.repeatOperator = repeat.first;
        this.repeatOperand = repeat.second;
      } else {
        resetRepeat();
      }
    }

    String result = computeResult(expression, true);

    // Only a non-blank result with no error replaces the expression, and it is set straight on the
    // view so no live preview runs; clearError then empties the result line. On failure the
    // expression stays and computeResult's message remains.
    if (StringUtils.isNotBlank(result) && !this.hasError) {
      this.justEvaluated = true;
      expressionView.setText(result);
      if (null != expressionScroll) {
        expressionScroll.post(new ScrollRunnable(this, 0));
      }
      clearError();
      // The running animation is cancelled first, so a quick second press restarts from the dimmed
      // state.
      expressionView.animate().cancel();
      expressionView.setAlpha(0.65f);
      expressionView.setScaleX(0.98f);
      expressionView.setScaleY(0.98f);
      expressionView.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(180).start();
    }
  }

  public final String computeResult(@Nullable String source, boolean showErrors) {
    clearError();

    String result = "";
    String expression = (null != source) ? source : "";
    // Trailing operators are stripped first, and only text that still contains an operator is
    // computed. "7+" becomes "7", which previews nothing and reaches the error check at the end.
    while (Clock.endsWithOperator(expression)) {
      expression = expression.substring(0, expression.length() - 1);
    }

    if (!StringUtils.isBlank(expression) && StringUtils.isNotBlank(expression) && Clock.findOperatorIndex(expression.length() - 1, expression) >= 0) {
      try {
        double value = Clock.parseNumber(Clock.normalize(decimalSeparator, expression));
        // An infinite value is reported as division by zero and NaN as an invalid expression. Both
        // messages appear even during live preview, because showErrors is not consulted here.
        if (Double.isInfinite(value)) {
          showError2("Calculator_Divide_By_Zero");
          return "";
        }
        if (Double.isNaN(value)) {
          showError2("Calculator_Invalid_Expression");
          return "";
        }

        result = formatNumber(value);
        resultView.setText(result);
        resultView.setContentDescription(Translator.INSTANCE.format("Calculator_Result", new Object[]{ result }));
        if (null != resultScroll) {
          resultScroll.post(new ScrollRunnable(this, 1));
        }
        return result;
      } catch (RuntimeException ignored) {
        // Parse failures stay silent while typing, so a half-written expression does not flash an
        // error; only evaluate passes showErrors as true.
        if (showErrors) {
          showError2("Calculator_Invalid_Expression");
        }
        return result;
      }
    }

    // This is reached when nothing is left to compute. The error appears only if the original text
    // ended in an operator, as with "7+" or a lone "−".
    if (showErrors && StringUtils.isNotBlank(source) && Clock.endsWithOperator(source)) {
      showError2("Calculator_Invalid_Expression");
    }

    return "";
  }

  public final boolean pasteExpression() {
    ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
    // Only the first clip item is used, coerced to text; an empty clipboard returns false without
    // showing an error.
    if (null == clipboard || !clipboard.hasPrimaryClip() || null == clipboard.getPrimaryClip() || clipboard.getPrimaryClip().getItemCount() <= 0) {
      return false;
    }

    CharSequence clipText = clipboard.getPrimaryClip().getItemAt(0).coerceToText(requireContext());
    String pastedText = (null != clipText) ? clipText.toString() : "";
    char separator = decimalSeparator;
    String expression;

    if (StringUtils.isNotBlank(pastedText)) {
      // Map the pasted characters onto the keypad symbols; any other character rejects the paste.
      StringBuilder builder = new StringBuilder();
      boolean valid = true;
      for (int index = 0; index < pastedText.length(); index++) {
        char character = pastedText.charAt(index);
        if (Character.isWhitespace(character)) {
          continue;
        }
        // Only ASCII digits count as digits, so digits from other scripts reject the paste.
        if (character >= '0' && character <= '9') {
          builder.append(character);
        } else if (character == '.' || character == ',' || character == '\u066b') {
          builder.append(separator);
        } else if (character == '+') {
          builder.append(character);
        } else if (character == '-' || character == '\u2212') {
          builder.append("\u2212");
        } else if (character == '*' || character == '\u00d7') {
          builder.append("\u00d7");
        } else if (character == '/' || character == '\u00f7') {
          builder.append("\u00f7");
        } else {
          valid = false;
          break;
        }
      }
      expression = builder.toString();

      // The mapped text must end in a number and parse through Clock, or the paste is refused with
      // an error: "3*" maps to "3×" and is rejected.
      if (valid && StringUtils.isNotBlank(expression) && !Clock.endsWithOperator(expression)) {
        try {
          Clock.parseNumber(Clock.normalize(separator, expression));
        } catch (RuntimeException ignored) {
          expression = null;
        }
      } else {
        expression = null;
      }
    } else {
      expression = null;
    }

    // An accepted paste replaces the whole expression rather than appending to it.
    if (null != expression) {
      justEvaluated = false;
      resetRepeat();
      setExpression(expression, true);
      return true;
    }

    showError2("Calculator_Invalid_Expression");
    return false;
  }

  public final boolean copyResult() {
    // Nothing is copied while an error message or a blank line is showing; true is returned only
    // once the clip has been set.
    if (null == resultView || hasError || StringUtils.isBlank(resultView.getText().toString())) {
      return false;
    }

    ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
    if (null != clipboard) {
      clipboard.setPrimaryClip(ClipData.newPlainText(Translator.INSTANCE.translate("Calculator_Result_Label"), resultView.getText()));
      showError(Translator.INSTANCE.translate("Text_Copied"));
      return true;
    }

    return false;
  }

  /**
   * Edit paths end here. liveEvaluate recomputes the preview, and false only clears it.
   */
  public final void setExpression(@NonNull String expression, boolean liveEvaluate) {
    expressionView.setText(expression);
    if (null != expressionScroll) {
      expressionScroll.post(new ScrollRunnable(this, 0));
    }
    if (liveEvaluate) {
      computeResult(expression, false);
    } else {
      clearError();
    }
  }

  public final void clearError() {
    hasError = false;
    if (null != resultView) {
      resultView.setText("");
      // Restores the normal colour, which showError2 replaces with a red tone.
      resultView.setTextColor(Color.rgb(174, 190, 201));
      resultView.setContentDescription(null);
    }
  }

  public final void showError2(@NonNull String messageKey) {
    // resultView is used without a null check here, so this must run while the view exists.
    hasError = true;
    String message = Translator.INSTANCE.translate(messageKey);
    resultView.setText(message);
    resultView.setTextColor(Color.rgb(239, 153, 146));
    resultView.setContentDescription(message);
    if (null != resultScroll) {
      resultScroll.post(new ScrollRunnable(this, 1));
    }
  }

  public final String getExpression() {
    return null == expressionView ? "" : expressionView.getText().toString();
  }

  public final String formatNumber(double value) {
    // Magnitudes under 0.000000005 become 0 because the eight-digit pattern would round them to
    // zero and could print "-0"; −0.000000004 therefore shows "0".
    double normalized = (Math.abs(value) < 0.000000005d) ? 0.0d : value;
    String text = decimalFormat.format(normalized);
    // The keypad minus replaces the ASCII one, so a formatted result can be edited and evaluated
    // again as an expression.
    if (text.startsWith("-")) {
      text = "\u2212" + text.substring(1);
    }
    return text;
  }

  public final void resetRepeat() {
    this.repeatOperator = "";
    this.repeatOperand = "";
  }
}
