package dispatch;

import routing.CallType;
import routing.Route;

/** A description of a message that was given to the router. */
public interface Command
{
	public Call bind( Route route );

    public Enum getStatus();

    public String describe( String indent );

	public final static class Call {

		/** The type element for the command context */
		private CallType type;

		/** The name of the command that was bound. */
		private String name;

		/** Arguments set through setArgs. */
		private Object[] args;

		/**
		 * args stays null until setArgs is called.
		 */
		public Call( CallType type, String name ) {
			this.type = type;
			this.name = name;
		}

		/** Returns the call type. */
		public CallType getType() {
			return this.type;
		}

		/** Returns the name given in the constructor. */
		public String getName() {
			return this.name;
		}

		/** Returns the arguments set through setArgs. */
		public Object[] getArgs() {
			return this.args;
		}

		/** Stores the arguments and marks the call as a function call. */
		public void setArgs( Object[] args ) {
			// Any type given to the constructor is replaced by Function.
			this.type = CallType.Function;
			this.args = args;
		}
	}
}
