/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package calradex.storage;

public class NotFoundException extends Exception
{
  public NotFoundException(String msg)
  {
    super(msg);
  }
}
