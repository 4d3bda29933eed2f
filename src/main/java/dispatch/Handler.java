package dispatch;

/** A handler that is given a message together with its command. */
public interface Handler
{
	/**
	 * Called with a message and the command it was dispatched under.
	 */
	public void handle( Object msg, Command command );
}
