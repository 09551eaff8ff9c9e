/*
 * Abstract type declaring one method that returns a Throwable.
 */
package L;

public abstract class a_2 {

  public abstract Throwable tryInternalFastPathGetFailure();

}
