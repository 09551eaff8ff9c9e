/*
 * Immutable pair of ints, both set once by the constructor.
 */
package app.html;

public final class IntPair
{
   public final int first, second;

   public IntPair(int first, int second)
   {
      this.first = first;
      this.second = second;
   }
}
