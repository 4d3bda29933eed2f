/*
 * Interface for objects that a single reset call returns to a starting state.
 */
package core;

public interface Lifecycle {

    public void reset();
}
