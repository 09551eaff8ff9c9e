/*
 * A final IOException subclass built only from a message; it adds nothing else.
 */
package app.errors;

import java.io.IOException;

public final class DataException extends IOException
{
  public DataException(String message)
  {
    super(message);
  }

}
