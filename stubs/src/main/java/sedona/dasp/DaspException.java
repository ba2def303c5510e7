/*
 * Stand-in for the Sedona client library's DASP error (the library is not served by any
 * registry). An error from the device carries its code, written after the text.
 */
package sedona.dasp;

public class DaspException extends Exception
{
  public DaspException(String msg) { super(msg); }

  public DaspException(String msg, int errorCode)
  {
    super(msg + "  (err=0x" + Integer.toHexString(errorCode) + ")");
    this.errorCode = errorCode;
  }

  public int errorCode = -1;
}
