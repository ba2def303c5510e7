/*
 * Stand-in for the Sedona client library's component type (the library is not served by any
 * registry). The project only declares a variable of this type.
 */
package sedona.sox;

public class SoxComponent
{
}
