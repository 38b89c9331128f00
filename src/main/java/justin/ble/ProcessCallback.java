package justin.ble;

/**
 * Callback for process results.
 *
 * @param <C> State where the protocol is
 */
public interface ProcessCallback<C extends State> extends BaseListener {
    /**
     * @param protocolState The state of the protocol.
     */
    void onResult(C protocolState);
}
