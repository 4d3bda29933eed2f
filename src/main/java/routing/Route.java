package routing;

/** A route that a dispatch.Command is bound to. */
public interface Route
{
}
