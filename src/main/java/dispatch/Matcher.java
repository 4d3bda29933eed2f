package dispatch;

/** A constraint that decides whether a message matches a command. */
public interface Matcher
{
    /** True if the message matches the given Command constraint. */
    public boolean matches( Object msg, Command context );
}
