/*
 * Table-driven state machine: start places a context in the initial state, then fire or handle
 * look up the first transition matching the event and the current state and run the exit, event
 * and entry callbacks around the move. The context carries the machine, its current state and the
 * last event fired.
 */
package justin.ble;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Moves a context between states on events, calling the callbacks registered for them.
 */
public final class StateMachine<C extends State> {
    private final Describable initial;
    private final List<Transition> transitions;
    private final ActionHandler handler;
    /**
     * One callback per key: registering again for the same state or event replaces the earlier
     * one.
     */
    private final Map<Describable, ProcessCallback<C>> stateCallbacks = new HashMap<>();
    private final Map<Describable, ProcessCallback<C>> exitCallbacks = new HashMap<>();
    private final Map<ProtocolEvent, ProcessCallback<C>> eventCallbacks = new HashMap<>();

    StateMachine(Describable initial, List<Transition> transitions, ActionHandler handler) {
        this.initial = initial;
        this.transitions = transitions;
        this.handler = handler;
    }

    /**
     * The callback runs on entering the state, after the context already holds its new state and
     * event.
     */
    public StateMachine<C> onState(Describable state, ProcessCallback<C> callback) {
        stateCallbacks.put(state, callback);
        return this;
    }

    public StateMachine<C> onStateExit(Describable state, ProcessCallback<C> callback) {
        exitCallbacks.put(state, callback);
        return this;
    }

    public StateMachine<C> onEvent(ProtocolEvent event, ProcessCallback<C> callback) {
        eventCallbacks.put(event, callback);
        return this;
    }

    /**
     * Must come before fire; it does not run the initial state's entry callback.
     */
    public void start(C context) {
        context.setMachine(this);
        context.setState(initial);
        context.setEvent(null);
    }

    /**
     * Returns false when no transition leaves the context's state on this event.
     */
    public boolean fire(ProtocolEvent event, C context) {
        Describable from = context.getState();
        Transition match = null;
        // The first match in list order wins, and states and events are compared by identity, so
        // they must be the same instances the transitions were built with.
        for (Transition transition : transitions) {
            if (transition.getEvent() == event && transition.getStateFrom() == from) {
                match = transition;
                break;
            }
        }
        if (match == null) {
            return false;
        }
        // Order matters: the old state's exit callback and the event callback both see the context
        // still in the old state; only then are the event and state set, the move logged, and the
        // new state's entry callback run.
        notify(exitCallbacks.get(from), context);
        notify(eventCallbacks.get(event), context);
        Describable to = match.getStateTo();
        context.setEvent(event);
        context.setState(to);
        handler.handleResponse(event, from, to, context);
        notify(stateCallbacks.get(to), context);
        return true;
    }

    /**
     * Like fire, but an unmatched event throws EventViolationException instead of returning false.
     */
    public void handle(ProtocolEvent event, C context) {
        if (!fire(event, context)) {
            throw new EventViolationException("No transition on " + event + " from " + context.getState());
        }
    }

    private void notify(ProcessCallback<C> callback, C context) {
        if (callback != null) {
            callback.onResult(context);
        }
    }
}
