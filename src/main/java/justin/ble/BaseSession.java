/*
 * Base for session state. It holds the last BLE error and makes each subclass define reset to
 * clear its own state.
 */
package justin.ble;

import errors.BleException;

public abstract class BaseSession extends State {
    public BleException lastError;

    public abstract void reset();

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
