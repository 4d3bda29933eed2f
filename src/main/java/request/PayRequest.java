/*
 * Public class with no fields or methods.
 */
package request;

public class PayRequest {
}
