/*
 * Stand-in for the Sedona client library's Value type (the library is not served by any
 * registry). Only what this project calls: a property or action value shown as text.
 */
package sedona;

public abstract class Value
{
  /** The value as the device sends it on the wire. */
  public abstract String encodeString();

  public String toString() { return encodeString(); }
}
