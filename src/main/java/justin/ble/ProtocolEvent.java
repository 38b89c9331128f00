package justin.ble;

/**
 * Marks the enums whose values drive a state machine.
 */
public interface ProtocolEvent {
}
