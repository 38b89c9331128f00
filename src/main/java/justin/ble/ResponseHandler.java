/*
 * Listener that receives a protocol event, its source and target descriptions, and the typed
 * session state.
 */
package justin.ble;

public interface ResponseHandler<C extends State> extends BaseListener {
    void handleResponse(ProtocolEvent event, Describable from, Describable to, C context);
}
