/*
 * Enum whose single constant is Function.
 */
package routing;

/** The kinds of call a dispatch.Command.Call can describe. */
public enum CallType
{
    Function
}
