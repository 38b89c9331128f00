package justin.ble;

/**
 * An event with no transition from the current state.
 */
public class EventViolationException extends RuntimeException {
    /**
     * Unchecked, so callers of StateMachine.handle need not declare it.
     */
    public EventViolationException(String message) {
        super(message);
    }
}
