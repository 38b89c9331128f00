/*
 * Tests hook order and event refusal on a two-state machine over BleSession. connectedWithServices
 * moves it from IDLE to CONNECTED_WITH_SERVICES, and disconnect moves it back. The exit, event and
 * entry hooks each log the session's state at the moment they run.
 */
package justin.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {
    private final List<String> calls = new ArrayList<>();

    private StateMachine<BleSession> machine() {
        StateMachineBuilder<BleSession> builder = StateMachineBuilder.create(BleState.IDLE);
        // chain joins the two transitions into one set; the hooks are attached after build.
        return builder.withTransitions(
                StateMachineBuilder.on(ProcessEvent.connectedWithServices).to(BleState.CONNECTED_WITH_SERVICES)
                        .chain(StateMachineBuilder.on(ProcessEvent.disconnect).to(BleState.IDLE)))
                .build(new ActionHandler())
                .onStateExit(BleState.IDLE, s -> calls.add("exit " + s.getState()))
                .onEvent(ProcessEvent.connectedWithServices, s -> calls.add("event " + s.getState()))
                .onState(BleState.CONNECTED_WITH_SERVICES, s -> calls.add("enter " + s.getState()));
    }

    @Test
    public void transitionRunsExitThenEventInTheOldStateThenEntry() {
        BleSession session = new BleSession();
        machine().start(session);

        assertTrue(session.fire(ProcessEvent.connectedWithServices));

        // The event hook still sees IDLE, so it runs after the exit hook but before the state
        // changes and the entry hook runs.
        assertEquals(List.of("exit IDLE", "event IDLE", "enter CONNECTED_WITH_SERVICES"), calls);
        assertTrue(session.hasEvent(ProcessEvent.connectedWithServices));
        assertTrue(session.fire(ProcessEvent.disconnect));
        assertEquals(BleState.IDLE, session.getState());
    }

    @Test
    public void eventWithNoTransitionIsRefused() {
        BleSession session = new BleSession();
        machine().start(session);

        // disconnect has no transition from IDLE. fire returns false, handle throws, the state
        // stays IDLE and no hook runs.
        assertFalse(session.fire(ProcessEvent.disconnect));
        try {
            session.handle(ProcessEvent.disconnect);
            fail("no violation");
        } catch (EventViolationException expected) {
            assertEquals(BleState.IDLE, session.getState());
        }
        assertTrue(calls.isEmpty());
    }
}
