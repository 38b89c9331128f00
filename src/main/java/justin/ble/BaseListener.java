package justin.ble;

/**
 * Marks the callbacks a state machine calls.
 */
public interface BaseListener {
}
