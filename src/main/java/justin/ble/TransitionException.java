/*
 * Carries the state, event and State object involved in a failed transition; getSource casts the
 * stored State unchecked to whatever subtype the caller expects.
 */
package justin.ble;

public class TransitionException extends Exception {
    private Describable state;
    private ProtocolEvent event;
    private State source;

    public TransitionException(Describable state, ProtocolEvent event, Exception cause, String message, State source) {
        super(message, cause);
        this.state = state;
        this.event = event;
        this.source = source;
    }

    public ProtocolEvent getEvent() {
        return event;
    }

    public Describable getState() {
        return state;
    }

    public <C extends State> C getSource() {
        return (C) source;
    }
}
