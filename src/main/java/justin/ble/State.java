/*
 * Holds one participant of a state machine: its current state, the last event given to it and a
 * one-way completion flag. The fire and handle calls forward to the StateMachine set through
 * setMachine, so that must be set first or they throw a NullPointerException.
 */
package justin.ble;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public class State implements Serializable {
    private static volatile long sequence = 1L;
    private StateMachine machine;
    private Describable state;
    private ProtocolEvent currentEvent;
    private final AtomicBoolean completed = new AtomicBoolean(false);
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final CountDownLatch doneLatch = new CountDownLatch(1);
    /**
     * Joins the process-wide counter with the runtime class's simple name, so a State made while
     * the counter is 1 gets the id "1:State"; toString returns this id and hashCode hashes it.
     */
    private final String id = createId() + ":" + getClass().getSimpleName();

    public Describable getState() {
        return state;
    }

    protected void setMachine(StateMachine<? extends State> machine) {
        this.machine = machine;
    }

    void setEvent(ProtocolEvent event) {
        this.currentEvent = event;
    }

    public void setState(Describable currentState) {
        this.state = currentState;
    }

    public boolean hasEvent(ProtocolEvent event) {
        return currentEvent == event;
    }

    public boolean fire(ProtocolEvent event) {
        return machine.fire(event, this);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        State that = (State) other;
        return id == that.id;
    }

    protected String createId() {
        return Long.toString(sequence++);
    }

    /**
     * Sets the flag and counts the latch down from one; calling it again leaves both unchanged.
     */
    protected void complete() {
        completed.set(true);
        doneLatch.countDown();
    }

    public void handle(ProtocolEvent event) {
        machine.handle(event, this);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public boolean isCompleted() {
        return completed.get();
    }

    @Override
    public String toString() {
        return id;
    }
}
