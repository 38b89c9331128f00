/*
 * Describes one edge of a state machine: an event, a target state and an internal flag, with the
 * source state set afterwards. Each new transition joins a per-thread pending list, which
 * drainPending returns and clears, so a builder collects what it made on its own thread. chain
 * sets this transition's target as the source of each transition passed in.
 */
package justin.ble;

import java.util.ArrayList;
import java.util.List;

public final class Transition {
    /**
     * Kept per thread so transitions built on different threads do not mix; null on a thread until
     * its first transition is made.
     */
    private static ThreadLocal<List<Transition>> pending = new ThreadLocal<>();
    private Describable stateFrom;
    private ProtocolEvent event;
    private Describable stateTo;
    private boolean isInternal;

    protected Transition(ProtocolEvent event, Describable stateTo, boolean isInternal) {
        this.event = event;
        this.stateTo = stateTo;
        this.isInternal = isInternal;
        register(this);
    }

    /**
     * Returns null when no transition was made on this thread since the last drain.
     */
    protected static List<Transition> drainPending() {
        List<Transition> list = pending.get();
        pending.remove();
        return list;
    }

    private static void register(Transition transition) {
        List<Transition> list = pending.get();
        if (list == null) {
            list = new ArrayList<>();
            pending.set(list);
        }
        list.add(transition);
    }

    public Transition chain(Transition... others) {
        for (Transition each : others) {
            each.setStateFrom(stateTo);
        }
        return this;
    }

    public Transition build() {
        return this;
    }

    public ProtocolEvent getEvent() {
        return event;
    }

    public Describable getStateFrom() {
        return stateFrom;
    }

    /**
     * Equality and hashCode use only the event and the source state, so two transitions leaving
     * the same state on the same event are equal whatever their targets.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || Transition.class != other.getClass()) {
            return false;
        }
        Transition that = (Transition) other;
        if (!event.equals(that.event)) {
            return false;
        }
        if (!stateFrom.equals(that.stateFrom)) {
            return false;
        }
        return true;
    }

    protected void setStateFrom(Describable foreign) {
        this.stateFrom = foreign;
    }

    public boolean isInternal() {
        return isInternal;
    }

    public Describable getStateTo() {
        return stateTo;
    }

    @Override
    public int hashCode() {
        return event.hashCode() * 31 + stateFrom.hashCode();
    }

    @Override
    public String toString() {
        return "Transition{" +
                "event=" + event +
                ", stateFrom=" + stateFrom +
                ", stateTo=" + stateTo +
                "}";
    }
}
