/*
 * An empty interface with no methods to implement.
 */
package action;

public interface StyleConfig {
}
