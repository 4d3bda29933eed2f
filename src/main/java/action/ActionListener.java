/*
 * A callback that receives a page's UI data together with the action request to handle.
 */
package action;

public interface ActionListener {

    public void onAction(Object uiData, ActionRequest request);
}
