/*
 * Listener that receives a description and the typed session state.
 */
package justin.ble;

public interface ResponseListener<C extends State> extends BaseListener {
    void onResponse(Describable describable, C context);
}
