/*
 * Stand-in for the Sedona client library's string value (the library is not served by any
 * registry).
 */
package sedona;

public class Str extends Value
{
  public static Str make(String val) { return new Str(val); }

  private Str(String val) { this.val = val; }

  public String encodeString() { return val; }

  public final String val;
}
