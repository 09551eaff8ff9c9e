/*
 * Evaluates arithmetic text to a double by recursive descent. parseExpression handles + and -,
 * parseTerm handles * and /, and parseFactor handles signs, parentheses, numbers, lowercase
 * functions and ^. The cursor pos and the current character ch are shared and are advanced by
 * nextChar and eat. A String parser starts at pos -1, so nextChar must be called once before
 * parseExpression.
 */
package app.util;

import java.io.Serializable;

// Recursive descent expression parser
public final class ExpressionParser {
  public final Serializable source;
  public int pos;
  public int ch;

  public ExpressionParser(String str) {
    source = str;
    pos = -1;
  }

  /**
   * Skips spaces before comparing, so spaces between tokens are ignored; the character is consumed
   * only on a match.
   */
  public boolean eat(int charToEat) {
    while (ch == ' ') {
      nextChar();
    }
    if (ch == charToEat) {
      nextChar();
      return true;
    }
    return false;
  }

  public void nextChar() {
    int next = ++pos;
    // -1 marks end of input and matches no token.
    ch = next < ((String) source).length() ? ((String) source).charAt(pos) : -1;
  }

  public double parseExpression() {
    double x = parseTerm();
    // Looping instead of recursing keeps + and - left-associative: 8 - 3 - 2 is 3.
    for (; ; ) {
      if (eat('+')) {
        x += parseTerm();
      } else if (eat('-')) {
        x -= parseTerm();
      } else {
        return x;
      }
    }
  }

  public double parseFactor() {
    String str = (String) source;
    if (eat('+')) {
      return parseFactor();
    }
    if (eat('-')) {
      return -parseFactor();
    }
    double x;
    // Taken after the sign checks have skipped spaces, so it points at the first digit or letter.
    int startPos = pos;
    if (eat('(')) {
      x = parseExpression();
      eat(')');
    } else if ((ch >= '0' && ch <= '9') || ch == '.') {
      while ((ch >= '0' && ch <= '9') || ch == '.') {
        nextChar();
      }
      // Digits and dots are gathered without checking their form, so Double.parseDouble decides
      // validity; 1.2.3 throws NumberFormatException.
      x = Double.parseDouble(str.substring(startPos, pos));
    } else if (ch >= 'a' && ch <= 'z') {
      while (ch >= 'a' && ch <= 'z') {
        nextChar();
      }
      String func = str.substring(startPos, pos);
      // A function's argument is one factor, so sqrt 16 and sqrt(16) both give 4; the
      // trigonometric functions take degrees, so sin 90 is 1.
      x = parseFactor();
      if (func.equals("sqrt")) {
        x = Math.sqrt(x);
      } else if (func.equals("sin")) {
        x = Math.sin(Math.toRadians(x));
      } else if (func.equals("cos")) {
        x = Math.cos(Math.toRadians(x));
      } else if (func.equals("tan")) {
        x = Math.tan(Math.toRadians(x));
      } else {
        throw new RuntimeException("Unknown function: " + func);
      }
    } else {
      throw new RuntimeException("Unexpected: " + (char) ch);
    }

    if (eat('^')) {
      // The exponent is itself a factor, making ^ right-associative: 2^3^2 is 2^9 = 512. A leading
      // minus applies after it, so -2^2 is -4.
      x = Math.pow(x, parseFactor());
    }

    return x;
  }

  public ExpressionParser(final byte[] array, final int pos, final int ch) {
    this.source = array;
    this.pos = pos;
    this.ch = ch;
  }

  public double parseTerm() {
    double x = parseFactor();
    for (; ; ) {
      if (eat('*')) {
        x *= parseFactor();
      } else if (eat('/')) {
        x /= parseFactor();
      } else {
        return x;
      }
    }
  }

}
