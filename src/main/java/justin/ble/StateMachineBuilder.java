package justin.ble;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a state machine from an initial state and the transitions that leave it; nested
 * transitions know their source through {@link Transition#chain}.
 */
public final class StateMachineBuilder<C extends State> {
    private final Describable initial;
    private Transition[] roots = new Transition[0];

    private StateMachineBuilder(Describable initial) {
        this.initial = initial;
    }

    public static <C extends State> StateMachineBuilder<C> create(Describable initial) {
        return new StateMachineBuilder<>(initial);
    }

    public static On on(ProtocolEvent event) {
        return new On(event);
    }

    public StateMachineBuilder<C> withTransitions(Transition... roots) {
        // Replaces any roots given before instead of adding to them.
        this.roots = roots;
        return this;
    }

    public StateMachine<C> build(ActionHandler handler) {
        // Only the roots get their source here, and the initial state is the source of every root.
        for (Transition root : roots) {
            root.setStateFrom(initial);
        }
        // Takes whatever Transition.drainPending returns; a null result gives a machine with no
        // transitions.
        List<Transition> made = Transition.drainPending();
        return new StateMachine<>(initial, made != null ? made : new ArrayList<>(), handler);
    }

    /**
     * An event waiting for the state it leads to.
     */
    public static final class On {
        private final ProtocolEvent event;

        private On(ProtocolEvent event) {
            this.event = event;
        }

        public Transition to(Describable state) {
            return new Transition(event, state, false);
        }
    }
}
