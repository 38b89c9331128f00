/*
 * Notified with a transition error and the state the machine moves to next.
 */
package justin.ble;

public interface StatusListener<C extends State> extends BaseListener {
    void onStatus(TransitionException error, C nextState);
}
